/*
 * Shows a notice screen for a Dplus account that cannot be used, with the kind of notice chosen by
 * an integer type in the starting intent, plus a back arrow and a logout button in the top bar.
 * Both buttons end this screen and clear the shared current user's username. Logout also empties
 * the token, persists it and reopens the login screen.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.utils.DataLog;

public class DplusLoginExtra extends BaseActivity {

	/**
	 * Intent key for the notice kind: 0 means the account has expired, 1 means the daily log quota
	 * was exceeded.
	 */
	public final static String KEY_EXTRA_TYPE = "extra_type";

	/**
	 * Intent key for the quota shown with type 1, in ten-thousand log entries per day.
	 */
	public final static String KEY_EXTRA_COUNT = "extra_count";

	private ImageView mImageView;

	private TextView mTextView;

	private Context mContext;

	private TextView topTextTitle;
	private Button btnLogout;
	private ImageView topLeftBack;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		setContentView(R.layout.activity_login_extra);

		mImageView = (ImageView) findViewById(R.id.login_extra_imageview);
		mTextView = (TextView) findViewById(R.id.login_extra_textview);


		Intent mIntent = getIntent();
		if (mIntent == null) {
			finish();
			return;
		}
		// A missing type reads as -1 and closes the screen at once. Any other value besides 0 and
		// 1 leaves the image and text as the layout sets them.
		int type = mIntent.getIntExtra(KEY_EXTRA_TYPE, -1);
		if (type == -1) {
			finish();
			return;
		}

		if (type == 0) {
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.login_extra_data));
			mTextView.setText("您的账户已过期,暂无法使用U-Dplus服务,请联系商务开通正式账号或续费");
		} else if (type == 1) {
			// A missing count shows as 0; a count of 50, for example, reads as a quota of 50 万条
			// per day.
			int count = mIntent.getIntExtra(KEY_EXTRA_COUNT, 0);
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.login_extra_data));
			mTextView.setText("您的日分析日志量超过配额（" + count + "万条/日）,已暂停使用，请联系商务洽谈");
		}

		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.Dplus_name);
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DplusLoginExtra.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);

				DplusLoginExtra.this.finishDataActivity();
				StatusManager.current_user.setUsername("");
			}
		});

		btnLogout = (Button) findViewById(R.id.topRightMessageClear);
		btnLogout.setText(R.string.btnlogout);
		btnLogout.setVisibility(View.VISIBLE);

		btnLogout.setOnClickListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View arg0) {
				// Logout does nothing when the token is already empty.
				if (StatusManager.current_user.getToken().length() > 0)
				{
						StatusManager.current_user.setToken("");
						// Writing the cleared token to preferences keeps the logout in effect
						// after the app restarts.
						PreferenceManager.writeSharedPreferences(StatusManager.preference_token, StatusManager.current_user.getToken());
						Intent intent = new Intent(DplusLoginExtra.this,DplusLoginActivity.class);
						intent.putExtra("show","1");
						DplusLoginExtra.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						startDataActivity(intent);
						DplusLoginExtra.this.finishDataActivity();
						// The username is logged before the next line clears it.
						DataLog.debug("---"+ StatusManager.current_user.getUsername());
						StatusManager.current_user.setUsername("");
				}
			}
		});
	}

}
