/*
 * Lets a user sign in to the Dplus service, either with typed credentials or as the fixed demo
 * account, and then either closes this screen or opens the product list. initView fills the form
 * from shared preferences, decrypting the saved password, and wires the buttons. Each login runs
 * DplusNetManager.login on subHandler and returns to mainHandler for UI work. Success is judged by
 * the token on the shared StatusManager.current_user, which is then persisted, along with the
 * credentials when the save box is ticked. The isShowList flag, taken from the launching intent,
 * chooses whether to open DplusProductListActivity or just finish.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.utils.DataBase64;
import com.talrezo.dailydata.utils.DataDes;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;

import java.io.IOException;

public class DplusLoginActivity extends BaseActivity {

	private EditText editUser;
	private EditText editPass;

	private TextView topTextTitle;
	private ImageView topLeftBack;

	/**
	 * Set once in onCreate; when true, a successful login opens the product list instead of only
	 * finishing this screen.
	 */
	private boolean isShowList = false;

	private CheckBox cbsavePass;

	private Context ctx;

	public final static String preference_username = "DJA837hfh23";

	/**
	 * Preference key for the saved password, also appended to the user name to form the DES key at
	 * both the decrypt and encrypt steps, so changing it makes already saved passwords unreadable.
	 */
	public final static String preference_password = "FJASd7d6ff2f";

	/**
	 * initView runs before isShowList is read from the extras, which works because the flag is
	 * only consulted later, from the login callbacks. Any non-empty "show" extra sets it, as the
	 * product list's logout does with "1".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.activity_login);
		this.initView();
		Intent in = getIntent();
		Bundle bundle = in.getExtras();
		if (bundle != null && bundle.getString("show").length() > 0) {
			isShowList = true;
		}

	}

	private void initView() {
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.Dplus_name);
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		loadingDialog = new LoadingDialog(this);
		editUser = (EditText) this.findViewById(R.id.editTextUsername);
		editPass = (EditText) this.findViewById(R.id.editTextPassword);
		editUser.setText(PreferenceManager.readSharedPreferences(
				preference_username, ""));
		// The saved password is DES-encrypted under the user name, as UserManager keeps the
		// grid's accounts (the field's name pads short names to the eight bytes DES needs). A value
		// that does not decrypt, as one saved in the clear before, is shown as it is.
		String pass = PreferenceManager.readSharedPreferences(
				preference_password, "");
		byte[] plain = null;
		try {
			// The key is the user name filled in just above plus the preference key, the same pair
			// used when saving, so the name must be set before this step.
			plain = DataDes.decrypt(DataBase64.decode(pass.getBytes()),
					(editUser.getText().toString() + preference_password).getBytes());
		} catch (IllegalArgumentException e) {
		}
		editPass.setText(plain == null ? pass : new String(plain));

		cbsavePass = (CheckBox) findViewById(R.id.savePass);
		// Starts ticked on every launch, so credentials are saved unless the user unticks the box;
		// the save decision after login reads the box itself, not StatusManager.needSavePass.
		cbsavePass.setChecked(true);
		cbsavePass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbsavePass.isChecked()) {
					StatusManager.needSavePass = true;
				} else {
					StatusManager.needSavePass = false;
				}
			}
		});

		Button btnDemo = (Button) findViewById(R.id.buttonDemo);
		btnDemo.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.show(R.string.loading);
				subHandler.post(new Runnable() {
					public void run() {
						try {
							User user = new User();
							user.setUsername("demo");
							user.setMd5password("demo");
							DplusNetManager netManager = new DplusNetManager();
							String token = netManager.login(user);
							// Unlike the typed login, an empty returned token also counts as
							// failure here.
							if (token == null || token.length() <= 0) {
								loadingDialog.dissmis();
								toast(R.string.login_warning_error_message);
							} else {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										loadingDialog.dissmis();
										// The display name "Demo" is what the product list checks
										// before sending its Dplus.track call when leaving.
										StatusManager.current_user
												.setUsername("Demo");
										if (isShowList) {
											// Uses the same event name as the Dplus.track calls in
											// DplusProductListActivity, so both must change
											// together.
											Dplus.timeEvent("添加日程");
											
											Intent intent = new Intent(
													DplusLoginActivity.this,
													DplusProductListActivity.class);
											startDataActivity(intent);
											finishDataActivity();
										} else {
											backActivity(Director.RESULT_CODE_LOGIN_OK);
										}

									}

								});

							}
						} catch (IOException e) {
							loadingDialog.dissmis();
							toast(R.string.login_warning_error_message);
							e.printStackTrace();
						}

					}
				});
				while (StatusManager.current_user.getToken() == null) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}

				}
			}
		});

		Button btnLogin = (Button) findViewById(R.id.buttonlogin);
		btnLogin.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				if (editUser.getText().toString().length() == 0
						|| editPass.getText().toString().length() == 0) {
					toast(R.string.login_null_error_message);
				} else {
					loadingDialog.show(R.string.loading);
					// Cleared first so an error text left by an earlier attempt is not shown by
					// the failure branch below.
					StatusManager.current_user.setErrorInfomation("");
					subHandler.post(new Runnable() {
						public void run() {
							try {
								DataLog.debug("---"
										+ editUser.getText().toString());
								User user = new User();
								user.setUsername(editUser.getText().toString());
								user.setMd5password(editPass.getText()
										.toString());
								DplusNetManager netManager = new DplusNetManager();
								String token = netManager.login(user);
								// A non-null token only means the request went through; whether
								// the login worked is decided below from the token stored on
								// StatusManager.current_user, which this class never sets itself.
								if (token == null) {
									loadingDialog.dissmis();
									toast(R.string.login_warning_error_message);
								} else {

									mainHandler.post(new Runnable() {
										public void run() {
											loadingDialog.dissmis();
											if (StatusManager.current_user
													.getToken().length() > 0) {
												StatusManager.current_user
														.setUsername(editUser
																.getText()
																.toString());
												if (cbsavePass.isChecked()) {
													PreferenceManager
															.writeSharedPreferences(
																	preference_username,
																	editUser.getText()
																			.toString());
													// Stored as Base64 of the DES ciphertext, keyed by
													// the same user-name-plus-key pair that initView
													// decrypts with, so the name and password written
													// here must stay paired.
													PreferenceManager
															.writeSharedPreferences(
																	preference_password,
																	DataBase64.encode(DataDes.encrypt(
																			editPass.getText().toString().getBytes(),
																			(editUser.getText().toString() + preference_password).getBytes())));
												} else {
													// An unticked box clears both saved fields, so the
													// next launch starts with an empty form.
													PreferenceManager
															.writeSharedPreferences(
																	preference_username,
																	"");
													PreferenceManager
															.writeSharedPreferences(
																	preference_password,
																	"");
												}

												// The token is kept whatever the checkbox says; the
												// product list's logout and its error "27" branch
												// are what clear it.
												PreferenceManager
														.writeSharedPreferences(
																StatusManager.preference_token,
																StatusManager.current_user
																		.getToken());
												if (isShowList) {
													Intent intent = new Intent(
															DplusLoginActivity.this,
															DplusProductListActivity.class);
													startDataActivity(intent);
													finishDataActivity();

												} else {
													backActivity(Director.RESULT_CODE_LOGIN_OK);
												}

											} else {
												// Shows the server's error text when one was set;
												// otherwise only the dialog closes.
												if (StatusManager.current_user
														.getErrorInfomation()
														.length() > 0) {
													toast(StatusManager.current_user
															.getErrorInfomation());
												} else {
													StatusManager.current_user
															.setErrorInfomation("");
												}
											}
										}
									});

								}
							} catch (IOException e) {
								loadingDialog.dissmis();
								toast(R.string.login_warning_error_message);
								e.printStackTrace();
							}

						}
					});

				}
			}
		});

	}

	/**
	 * Only RESULT_CODE_LOGIN_OK has an effect, finishing this activity; any other code is ignored.
	 */
	public void backActivity(int resultCode) {
		DataLog.debug("backActivity to product activity");
		switch (resultCode) {
		case Director.RESULT_CODE_LOGIN_OK: {
			finishDataActivity();
		}
			break;
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		}
	}
}
