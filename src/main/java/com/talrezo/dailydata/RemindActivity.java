/*
 * Shows the remind layout; its log tag is set before the base onCreate runs.
 */
package com.talrezo.dailydata;

import android.os.Bundle;

public class RemindActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag="RemindAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind);
	}
}
