/*
 * Shows an about screen. It sets the title, fills the version label by formatting the set_version
 * string with conf_version, hides the shared top-right button and shows the back arrow. The back
 * image and the larger view around it both close the activity with a slide-right transition. An
 * analytics event is recorded whenever the screen stops.
 */
package com.talrezo.dailydata;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.sdk.dplus.Dplus;

public class AboutActivity extends BaseActivity{

	private ImageView topLeftBack;//对应顶部按钮
	private TextView topTextTitle;
	private TextView version;
	private Button topBtnEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag = "AboutAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about);
		initView();
	}
	
	public void initView(){
		topTextTitle = (TextView)findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.set_about);
		version = (TextView)findViewById(R.id.text_version);
		version.setText(String.format(getResources().getString(R.string.set_version), getResources().getString(R.string.conf_version)));
		
		//顶部右按钮
		topBtnEdit = (Button)findViewById(R.id.topRightButtonAccount);
		topBtnEdit.setVisibility(View.GONE);
		
		//顶部左按钮
		topLeftBack=(ImageView)findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);				
			}
		});
		//顶部左按钮
		findViewById(R.id.topLeftBackView).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);				
			}
		});
	}
	@Override
	protected void onStop() {
		// onStop runs each time the screen leaves the foreground, not only when it closes, so the
		// event can be recorded more than once per visit.
		Dplus.track("查看操作指南", null);
		super.onStop();
	}
}
