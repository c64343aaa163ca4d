/*
 * Runs a four-digit PIN screen that has its own number pad. The screen either sets a password,
 * which is entered twice and compared, or, when launched with the "isPasswordValid" extra, checks
 * the stored password before opening the main screen. Key presses build the string digitnum and
 * copy it one digit per box. Once four digits are in, a delayed inputComplete sends the entry to
 * the two-entry setup path or to processPasswordValid. PasswordManager keeps the stored password
 * and the saved on/off and verified flags, and the toggle button's tag carries the current on/off
 * state between clicks. After each finished entry, digitnum is emptied and reset clears the boxes,
 * so the next entry starts at the first box.
 */
package com.talrezo.dailydata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordSettingActivity extends BaseActivity {

	/**
	 * Obtained in onCreate before initView runs; toggleSoftKeyboard uses it from a timer thread.
	 */
	InputMethodManager imm;
	private EditText[] editTexts;
	int editTextIndex=0;
	/**
	 * Counts finished first entries in setup mode: 0 means the next full entry is the first one, 1
	 * means it is the confirmation.
	 */
	int inputNums=0;
	/**
	 * True sends a full entry down the setup path in inputComplete, false sends it to the login
	 * check; initView sets it true, and onCreate sets it false only in login mode.
	 */
	boolean isInputTwice=true;
	boolean isLogin=false;
	PasswordManager passwordManager;
	/**
	 * Holds the first setup entry until the confirmation arrives, and is emptied after every
	 * confirmation, matched or not.
	 */
	StringBuffer bufferPassword=new StringBuffer();
	private TextView hintTextMessage;
	private TextView topTextTitle,tglHint,forgetPwd;
	private Button sevenButton,sixButton,twoButton,threeButton,nineButton;
	private Button fiveButton,eightButton,fourButton,zeroButton;
	private Button oneButton,okButton,tglOffOn;
	private ImageButton deleteButton;
	private ImageView topLeftBack;
	private LinearLayout layoutOp;
	private View keyboardView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag = "PasswordSettingAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_setting);
		 imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE); // 得到InputMethodManager的实例
		 passwordManager=new PasswordManager(this);
		// initView runs before the intent is read, so its setup-mode defaults (hint text,
		// isInputTwice true) are already set and are then overridden below for login mode.
		initView();
		//检查是否需要验证。

		Intent intent=getIntent();
		if (intent!=null){
			// A missing extra reads as false, which leaves the screen in setup mode.
			boolean isPasswordValid=intent.getBooleanExtra("isPasswordValid", false);
			if(isPasswordValid==true){
				isLogin=true;
				isInputTwice=false;
				hintTextMessage.setText(R.string.set_password_login_welcome_message);
			}
		}
		// Login mode hides the header bar with its back buttons and the on/off row; the
		// forget-password link stays visible only in this mode.
		if(isLogin==true){
			topView.setVisibility(View.GONE);
			layoutOp.setVisibility(View.INVISIBLE);
		}else{
			forgetPwd.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Runs the input-method call 300 ms later on a java.util.Timer thread; isToggle true toggles
	 * the system soft keyboard, false hides it through the box's window token.
	 */
	public void toggleSoftKeyboard(final int indexEdit,final boolean isToggle) {
    	editTexts[indexEdit].setFocusable(true);
    	Timer timer=new Timer();
    	TimerTask task=new TimerTask(){

			@Override
			public void run() {
				if(isToggle){
		    		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		    	}else{
		    		imm.hideSoftInputFromWindow(editTexts[indexEdit].getWindowToken(), 0);
		    	}
			}
    		
    	};
    	timer.schedule(task, 300);
    }
	private View topView;
	public void initView(){
		topView=findViewById(R.id.topView);
		hintTextMessage=(TextView)findViewById(R.id.textViewMessage);
		topTextTitle=(TextView)findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.set_password_manager);
		forgetPwd=(TextView)findViewById(R.id.forgetPwd);
		// Confirming the dialog clears both saved flags and the user, then opens the main screen,
		// which is the same outcome as a fifth wrong attempt.
		forgetPwd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(PasswordSettingActivity.this);
		        builder.setMessage(R.string.set_password_forget_info_message);
		        builder.setTitle(R.string.set_password_forget_info_titile);
		        builder.setPositiveButton(R.string.title_sure, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                passwordManager.savePasswordState(false);
		                passwordManager.saveOffOnState(false);
		                UserManager userManager=new UserManager();
		                userManager.clearUser();
		                startDataActivity(NewMainActivity.class);
		    			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		    			finishDataActivity();
		    			digitnum="";
		    			reset();
		            }
		        });
		        builder.setNegativeButton(R.string.title_cancle, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		        builder.create().show();
				
			}
			
		});
		tglHint=(TextView)findViewById(R.id.textViewMessage2);
		
		layoutOp=(LinearLayout)findViewById(R.id.pwd_op);
		// 设置back button的OnClickListener
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			
		});
		//background click
		findViewById(R.id.topLeftBackView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		tglOffOn=(Button)findViewById(R.id.pwd_button);
		tglOffOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the Boolean set in every branch of initView; false means the password
				// is off, so a click switches it on and shows the keypad.
				boolean tag=(Boolean) v.getTag();
				if(tag==false){
					//开关处于关闭状态，点击后所以需要将之切换至开
					toggleOnClicked();
					((Button)v).setBackgroundResource(R.drawable.butn_open);
					tglHint.setText(R.string.set_password_hint_off);
				}else{
					//开关处于开启状态，
					toggleOffClicked();
					((Button)v).setBackgroundResource(R.drawable.butn_close);
					tglHint.setText(R.string.set_password_hint_on);
				}
				// The flipped state is written back to the view tag and saved, which keeps the
				// button and PasswordManager in step for the next click or launch.
				tag=!tag;
				v.setTag(tag);
				passwordManager.saveOffOnState(tag);
			}

		});
		// There is one box per digit, so digit i of digitnum is shown in editTexts[i]; the array
		// size matches length.
		editTexts=new EditText[4];
		editTexts[0]=(EditText)findViewById(R.id.editText1);
		editTexts[1]=(EditText)findViewById(R.id.editText2);
		editTexts[2]=(EditText)findViewById(R.id.editText3);
		editTexts[3]=(EditText)findViewById(R.id.editText4);
		for(int i=0;i<editTexts.length;i++){
			// These boxes can't take focus, so tapping them doesn't raise the system keyboard and
			// digits come only from the on-screen pad.
			editTexts[i].setFocusable(false);
		}
		
		initKeyboardView();
		//首先检查是否有密码，如有，检查是否开启密码，如开启，显示虚拟键盘，开关状态为开
		if(passwordManager.isExits()){
			if(passwordManager.getOffOnState()==true){
				hintTextMessage.setText(R.string.set_password_first_set_success);
				keyboardView.setVisibility(View.VISIBLE);
				tglOffOn.setTag(true);
				tglOffOn.setBackgroundResource(R.drawable.butn_open);
				tglHint.setText(R.string.set_password_hint_off);
				isInputTwice=true;
			}else{
				hintTextMessage.setText(R.string.set_password_off_hint_message);
				//不显示虚拟键盘
				tglOffOn.setTag(false);
				tglOffOn.setBackgroundResource(R.drawable.butn_close);
				tglHint.setText(R.string.set_password_hint_on);
				keyboardView.setVisibility(View.INVISIBLE);
			}
		}else{
			hintTextMessage.setText("");
			tglOffOn.setBackgroundResource(R.drawable.butn_open);
			tglOffOn.setTag(true);
			tglHint.setText(R.string.set_password_hint_off);
			passwordManager.saveOffOnState(true);
			//将虚拟键盘显示
			keyboardView.setVisibility(View.VISIBLE);
			isInputTwice=true;
		}
	}
	public void initKeyboardView(){
		keyboardView=findViewById(R.id.keyboard_view);
		deleteButton=(ImageButton)findViewById(R.id.pwd_delete);
		oneButton=(Button)findViewById(R.id.pwd_one);
		twoButton=(Button)findViewById(R.id.pwd_two);
		threeButton=(Button)findViewById(R.id.pwd_three);
		fourButton=(Button)findViewById(R.id.pwd_four);
		fiveButton=(Button)findViewById(R.id.pwd_five);
		sixButton=(Button)findViewById(R.id.pwd_six);
		sevenButton=(Button)findViewById(R.id.pwd_seven);
		eightButton=(Button)findViewById(R.id.pwd_eight);
		nineButton=(Button)findViewById(R.id.pwd_nine);
		zeroButton=(Button)findViewById(R.id.pwd_zero);
		// One listener serves all ten digit keys and the delete key, and branches on the clicked
		// view id.
		MyNumberListener numberListener=new MyNumberListener();
		oneButton.setOnClickListener(numberListener);
		twoButton.setOnClickListener(numberListener);
		threeButton.setOnClickListener(numberListener);
		fourButton.setOnClickListener(numberListener);
		fiveButton.setOnClickListener(numberListener);
		sixButton.setOnClickListener(numberListener);
		sevenButton.setOnClickListener(numberListener);
		eightButton.setOnClickListener(numberListener);
		nineButton.setOnClickListener(numberListener);
		zeroButton.setOnClickListener(numberListener);
		deleteButton.setOnClickListener(numberListener);
	}
	public void toggleOffClicked(){
		hintTextMessage.setText(R.string.set_password_off_hint_message);
		//隐藏键盘
		keyboardView.setVisibility(View.INVISIBLE);
	}
	public void toggleOnClicked(){
		// isExits is checked on each switch-on, so the hint depends on whether a password has
		// already been saved.
		boolean isFirstSet=!passwordManager.isExits();
		if(isFirstSet==true){
			//首次设置
			hintTextMessage.setText(R.string.set_password_first_hint_message);
		}else{
			//二次设置
			hintTextMessage.setText(R.string.set_password_off_to_on_hint_message);
		}
		isInputTwice=true;
		//显示键盘
		keyboardView.setVisibility(View.VISIBLE);
	}
	public void inputPasswordComplete2(){
		
	}
	/**
	 * Clears only the boxes; callers also empty digitnum, otherwise the next key press would
	 * redraw the old digits.
	 */
	public void reset(){
		for(int i=0;i<editTexts.length;i++){
			editTexts[i].setText("");
		}
		editTextIndex=0;
	}
	public void setEditEnable(boolean isEnable){

		for(int i=0;i<editTexts.length;i++){
		}
	}
	/**
	 * Visits all four boxes and schedules a keyboard toggle for each empty one; the result is true
	 * only when every box has text, which normally holds because inputComplete runs only after
	 * four digits fill the boxes.
	 */
	public boolean checkEditInput(){
		boolean isValid=true;
		for(int i=0;i!=editTexts.length;i++){
			if(editTexts[i].getText()==null||editTexts[i].getText().toString().length()==0){
				//如果此处为空，均认为是错误
				isValid=false;
				toggleSoftKeyboard(i, true);
			}
		}
		return isValid;
	}
	/**
	 * Counts login attempts for the life of this activity; only processPasswordValid increases it.
	 */
	private int passwordNumber=0;
	public void processPasswordValid(){
		// Example: after a third wrong entry passwordNumber is 3, so the message shows 5-3=2 tries
		// left; a fifth wrong entry clears the saved flags and the user and leaves for the main
		// screen.
		passwordNumber++;
		if(passwordManager.comparePassword(digitnum)==true){
			passwordManager.savePasswordState(true);
			startDataActivity(NewMainActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finishDataActivity();
		}else{
			if(passwordNumber<5){
				//密码出错
				passwordManager.savePasswordState(false);
				hintTextMessage.setText(String.format(getString(R.string.set_password_login_fail_hint_message),5-passwordNumber));
			}else if(passwordNumber==5){
				toast(R.string.set_password_login_to_home_activity_hint_message);
				passwordManager.savePasswordState(false);
				passwordManager.saveOffOnState(false);
				UserManager userManager=new UserManager();
				userManager.clearUser();
				startDataActivity(NewMainActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finishDataActivity();
			}
			digitnum="";
			reset();
		}
	}
	public void inputComplete(){
		boolean isInputOk=checkEditInput();
		if(isInputOk==false){
			//密码校验错误，需要先进性输入校验。
			super.toast("输入有误");
		}else{
			DataLog.debug("digitnum:"+digitnum);
			// The login check uses digitnum, while the setup path below reads the text of the
			// boxes.
			if(isInputTwice==false){
				//此处进行密码用户输入判断,
				//是否还有次数继续验证。
				processPasswordValid();				
			}else{
				//此处进行首次密码输入确认判断
				if(inputNums==1){
					//进行密码校验。检查和第一次输入的密码是否一致
					//第二次输入密码
					//将第二次输入的密码存入到StringBuffer
					StringBuffer secondEntry=new StringBuffer();
					// The second entry is built fresh from the boxes; both strings are four single
					// digits long, so finding the first entry in it means the two are equal.
					savePasswordToBuffer(secondEntry);
					int index=secondEntry.indexOf(bufferPassword.toString());
					if(index==-1){
						//两次输入密码不一致。
						hintTextMessage.setText(R.string.set_password_first_set_error);
						DataLog.debug("again Password not patch");
					}else{
						// The password is stored only here, after two matching entries, which is
						// when isExits starts returning true.
						passwordManager.savePassword(bufferPassword.toString());
						hintTextMessage.setText(R.string.set_password_first_set_success);
						DataLog.debug("again Password ok");
						MobclickAgent.onEvent(Director.getApplicationContext(), "set_password");
					}
					//将标志位重置
					isInputTwice=true;
					//再重置输入次数
					inputNums=0;
					//将密码buffer清除
					bufferPassword.delete(0, bufferPassword.length());
					digitnum="";
					reset();
				}else{
					//首次输入密码
					savePasswordToBuffer(bufferPassword);
					inputNums++;
					hintTextMessage.setText(R.string.set_password_first_again_password_message);
					digitnum="";
					reset();
				}
			}
		}
	}
	/**
	 * Appends and never clears, so the caller must pass an empty buffer.
	 */
	public void savePasswordToBuffer(StringBuffer stringBuffer){
		for(int i=0;i<editTexts.length;i++){
			stringBuffer.append(editTexts[i].getText().toString());
		}
	}
	/**
	 * Holds the digits typed so far, from none up to length.
	 */
	private String digitnum="";
	private int length=4;
	private class MyNumberListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int viewId=v.getId();
			switch (viewId) {
			case R.id.pwd_one:
				// Once four digits are in, further digit keys return early, so no redraw happens
				// and no second inputComplete is queued; string concatenation appends the digit,
				// e.g. "12"+3 gives "123".
				if(digitnum.length()!=length){
					digitnum=digitnum+1;
				}else{
					return;
				}
				break;
			case R.id.pwd_two:
				if(digitnum.length()!=length){
					digitnum=digitnum+2;
				}else{
					return;
				}
				break;
			case R.id.pwd_three:
				if(digitnum.length()!=length){
					digitnum=digitnum+3;
				}else{
					return;
				}
				break;
			case R.id.pwd_four:
				if(digitnum.length()!=length){
					digitnum=digitnum+4;
				}else{
					return;
				}
				break;
			case R.id.pwd_five:
				if(digitnum.length()!=length){
					digitnum=digitnum+5;
				}else{
					return;
				}
				break;
			case R.id.pwd_six:
				if(digitnum.length()!=length){
					digitnum=digitnum+6;
				}else{
					return;
				}
				break;
			case R.id.pwd_seven:
				if(digitnum.length()!=length){
					digitnum=digitnum+7;
				}else{
					return;
				}
				break;
			case R.id.pwd_eight:
				if(digitnum.length()!=length){
					digitnum=digitnum+8;
				}else{
					return;
				}
				break;
			case R.id.pwd_nine:
				if(digitnum.length()!=length){
					digitnum=digitnum+9;
				}else{
					return;
				}
				break;
			case R.id.pwd_zero:
				if(digitnum.length()!=length){
					digitnum=digitnum+0;
				}else{
					return;
				}
				break;
			case R.id.pwd_delete:
				// All boxes are blanked before the last digit is dropped, because the redraw below
				// only fills boxes up to the new length; e.g. "123" becomes "12" and box 3 stays
				// empty.
				for(int i=0;i!=editTexts.length;i++){
					editTexts[i].setText("");
				}
				DataLog.debug("digitnum:"+digitnum.length());
				if(digitnum.length()>0){
					digitnum=digitnum.substring(0, digitnum.length()-1);
				}
				break;
			default:
				break;
			}
			DataLog.debug("digitnum:"+digitnum);
			// Writes digit i into box i for each typed digit; boxes past digitnum's length keep
			// their current text.
			for(int i=0;i!=digitnum.length();i++){
				editTexts[i].setText(String.valueOf(digitnum.charAt(i)));
			}
			// The fourth digit schedules inputComplete 300 ms later on mainHandler, so the last
			// box shows its digit before checking starts.
			if(digitnum.length()==length){
				//输入满4位后延时300毫秒完成输入
				mainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						inputComplete();
					}
				}, 300);
			}
		}
		
	}
	/**
	 * Logs each key code and returns false, so the event is not consumed and normal handling
	 * continues.
	 */
	View.OnKeyListener key=new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			DataLog.debug("keycode:"+keyCode);
			return false;
		}
	};
	/**
	 * Only afterTextChanged does anything; it logs the new text.
	 */
	TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			DataLog.debug("afterTextChanged...:"+s.toString());
		}
	};
}
