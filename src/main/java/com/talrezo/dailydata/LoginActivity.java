/*
 * Runs the login screen for the product held in StatusManager.current_product, showing the input
 * block that matches the product's login type string. Pressing login builds a User with an MD5 of
 * the password, then calls UserManager.addUser on subHandler's thread. On success the worker
 * records analytics, asks the main thread to set the network token and polls the volatile
 * cookieToken flag until that is done. It then either stores one site and loads its categories, or
 * loads the product's site list, before opening the next screen. A scan button opens
 * CaptureActivity, and a successful scan fills the site id field.
 */
package com.talrezo.dailydata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.SiteManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.scan.CaptureActivity;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.dailydata.utils.DataResult;
import com.talrezo.dailydata.utils.ViewPasswordObj;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class LoginActivity extends BaseActivity {

    /**
     * Set to this in onCreate; the tab listeners use it to look up colors.
     */
    private Context ctx;
    /**
     * Read once from StatusManager.current_product in onCreate. Every later branch reads its login
     * type and subFlag, so it must be set before this activity starts.
     */
    private Product currInfo;

    private EditText editUser, editPass, editSiteId, editViewPassword, editCompany;

    private ImageView btnScan, commonTopLeftBack;
    private Button btnZzAcount, btnQjAcount;
    /**
     * Input blocks that chooseLoginType shows or hides by login type. loginType12 holds the
     * username and password fields, and loginType3 holds the site id and view password.
     */
    private LinearLayout loginType12, loginType3, loginType4;
    private CheckBox savePass;
    private View commonTopView;
    private TextView commonTopTextTitle, commonWarningTitle;
    private PasswordManager passwordManager;
    /**
     * May be null if the system service is missing, which is why btnLogin checks it before hiding
     * the keyboard.
     */
    private InputMethodManager imm;

    /**
     * Company row. For type "4" its visibility, changed by the two tab buttons, also decides
     * whether a company value is required.
     */
    private LinearLayout layoutCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx = this;
        // Must be assigned before initView, which reads the title and login type from it.
        this.currInfo = StatusManager.current_product;

        // The layout has to be inflated before initView calls findViewById.
        setContentView(R.layout.login_activity);
        initView();
    }

    private void initView() {
        DataLog.debug("deveiceid " + TaobaoRegister.getRegistrationId(this));
        loadingDialog = new LoadingDialog(this);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        passwordManager = new PasswordManager(this);

        commonTopView = findViewById(R.id.topView);
        commonTopTextTitle = (TextView) commonTopView.findViewById(R.id.topTextTitle);
        commonTopTextTitle.setText(currInfo.getTitle());
        commonWarningTitle = (TextView) findViewById(R.id.textWarning);
        commonWarningTitle.setText("");

        commonTopLeftBack = (ImageView) commonTopView.findViewById(R.id.topLeftImageBack);
        commonTopLeftBack.setVisibility(View.VISIBLE);
        commonTopLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity(Director.RESULT_CODE_LOGIN_BACK);
            }
        });
        findViewById(R.id.topLeftBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity(Director.RESULT_CODE_LOGIN_BACK);
            }
        });

        loginType12 = (LinearLayout) findViewById(R.id.loginType12);
        loginType3 = (LinearLayout) findViewById(R.id.loginType3);
        loginType4 = (LinearLayout) findViewById(R.id.loginType4);
        layoutCompany = (LinearLayout) findViewById(R.id.layoutCompany);

        editUser = (EditText) findViewById(R.id.editTextUsername);
        editPass = (EditText) findViewById(R.id.editTextPassword);
        editCompany = (EditText) findViewById(R.id.editTextCompany);
        savePass = (CheckBox) findViewById(R.id.savePass);
        btnZzAcount = (Button) findViewById(R.id.btnZZAcount);
        btnQjAcount = (Button) findViewById(R.id.btnQJAcount);
        btnScan = (ImageView) findViewById(R.id.btnScan);
        editSiteId = (EditText) findViewById(R.id.editTextSiteId);
        editViewPassword = (EditText) findViewById(R.id.editTextViewPassword);

        // The checkbox starts checked and the shared flag is set to match, so the flag is right
        // even if the user never touches the box.
        savePass.setChecked(true);
        StatusManager.needSavePass = true;
        savePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener runs after the box has toggled, so isChecked already gives
                // the new state.
                if (savePass.isChecked()) {
                    StatusManager.needSavePass = true;
                } else {
                    StatusManager.needSavePass = false;
                }
            }
        });
        // The two tabs only show or hide the company row, restyle the buttons and move focus. They
        // never change currInfo's login type.
        btnZzAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                layoutCompany.setVisibility(View.GONE);
                btnZzAcount.setBackgroundResource(R.drawable.tab_login_selected);
                btnZzAcount.setTextColor(ctx.getResources().getColor(R.color.window_top));
                btnQjAcount.setBackgroundResource(R.drawable.tab_login_normal);
                btnQjAcount.setTextColor(ctx.getResources().getColor(R.color.gray));

                editUser.requestFocus();

            }
        });
        btnQjAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCompany.setVisibility(View.VISIBLE);
                btnQjAcount.setBackgroundResource(R.drawable.tab_login_selected);
                btnQjAcount.setTextColor(ctx.getResources().getColor(R.color.window_top));
                btnZzAcount.setBackgroundResource(R.drawable.tab_login_normal);
                btnZzAcount.setTextColor(ctx.getResources().getColor(R.color.gray));

                editCompany.requestFocus();
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToScanView();
            }
        });

        // Runs after all fields are bound, and sets which blocks are shown first.
        chooseLoginType();
    }

    /**
     * For example, "1" shows the username block with the company row, and "3" shows only the site
     * id block, leaving the company row as the layout set it. "4" shows the username block and the
     * loginType4 block with no company row. Any other value, such as "2", shows just username and
     * password.
     */
    private void chooseLoginType() {
        if (currInfo.getLoginType().equals("1")) {
            loginType12.setVisibility(View.VISIBLE);
            layoutCompany.setVisibility(View.VISIBLE);
            loginType3.setVisibility(View.GONE);
            loginType4.setVisibility(View.GONE);
        } else if (currInfo.getLoginType().equals("3")) {
            loginType12.setVisibility(View.GONE);
            loginType3.setVisibility(View.VISIBLE);
            loginType4.setVisibility(View.GONE);
        } else if (currInfo.getLoginType().equals("4")) {
            loginType12.setVisibility(View.VISIBLE);
            loginType3.setVisibility(View.GONE);
            layoutCompany.setVisibility(View.GONE);
            loginType4.setVisibility(View.VISIBLE);
        } else {
            loginType12.setVisibility(View.VISIBLE);
            layoutCompany.setVisibility(View.GONE);
            loginType3.setVisibility(View.GONE);
            loginType4.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null after writing a warning to commonWarningTitle when a required field is empty,
     * and btnLogin then stops. Otherwise it returns a User carrying the product id and the MD5 of
     * the password.
     */
    private User getUserByLoginType() {
        User user = new User();
        if (currInfo.getLoginType().equals("1")) {
            String username = editUser.getText().toString();
            String password = editPass.getText().toString();
            String extra = editCompany.getText().toString();
            if ((username.length() == 0) || (password.length() == 0) || (extra.length() == 0)) {
                DataLog.debug("username or password or company  is null ");
                commonWarningTitle.setText(R.string.login_warning_no_username2);
                return null;
            }
            user.setUsername(username);
            // Only the digest is placed on the User, never the typed password.
            String md5Password = DataMD5.getMD5(password);
            user.setMd5password(md5Password);
            user.setExtra(extra);
            user.setProductId(currInfo.getProductId());
        } else if (currInfo.getLoginType().equals("3")) {
            // Only the site id is required here. An empty view password is still hashed and sent.
            String siteid = editSiteId.getText().toString();
            String viewPassword = editViewPassword.getText().toString();
            if ((siteid.length() == 0)) {
                DataLog.debug("username or password or company  is null ");
                commonWarningTitle.setText(R.string.login_warning_no_siteid);
                return null;
            }
            user.setUsername(siteid);
            String md5Password = DataMD5.getMD5(viewPassword);
            user.setMd5password(md5Password);
            // The site id is written onto the shared product before any login attempt, so it stays
            // there even if the login later fails.
            currInfo.setPwdSiteId(siteid);
            user.setProductId(currInfo.getProductId());
        } else if (currInfo.getLoginType().equals("4")) {
            String username = editUser.getText().toString();
            String password = editPass.getText().toString();
            boolean hasCompany = false;
            String extra = "";
            // The company value is read only when the row is visible. For example, with username
            // "a", password "b" and an empty visible company row, the company warning is shown and
            // null is returned.
            if (layoutCompany.getVisibility() == View.VISIBLE) {
                hasCompany = true;
                extra = editCompany.getText().toString();
            }
            if ((username.length() == 0) || (password.length() == 0) || (hasCompany && (extra.length() == 0))) {
                // When username or password is empty and the company row is hidden or filled, the
                // plain username warning is used instead.
                if (hasCompany && (extra.length() == 0)) {
                    DataLog.debug("username or password or company  is null ");
                    commonWarningTitle.setText(R.string.login_warning_no_username2);
                } else {
                    DataLog.debug("username or password  is null ");
                    commonWarningTitle.setText(R.string.login_warning_no_username);
                }
                return null;
            }
            user.setUsername(username);
            String md5Password = DataMD5.getMD5(password);
            user.setMd5password(md5Password);
            if (hasCompany) {
                user.setExtra(extra);
            }
            user.setProductId(currInfo.getProductId());
        } else {
            String username = editUser.getText().toString();
            String password = editPass.getText().toString();
            if ((username.length() == 0) || (password.length() == 0)) {
                DataLog.debug("username or password  is null ");
                commonWarningTitle.setText(R.string.login_warning_no_username);
                return null;
            }
            user.setUsername(username);
            String md5Password = DataMD5.getMD5(password);
            user.setMd5password(md5Password);
            user.setProductId(currInfo.getProductId());
        }
        return user;
    }

    /**
     * Called on the worker thread in the success branch. It sends one general event and one event
     * per login type, and registers a super property before Dplus.track so the tracked event
     * carries it.
     */
    void trackLoginSuccess() {
        MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success");
        if (currInfo.getLoginType().equals("1")) {
            MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_qj");
            Dplus.registerSuperProperty("模板类型", "我的账单");
        } else if (currInfo.getLoginType().equals("4")) {
            MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_gg");

            String currentCompany = StatusManager.current_user.getExtra();
            if (currentCompany != null) {
                boolean companyIsEmpty = currentCompany.equals("");
            }
            Dplus.registerSuperProperty("模板类型", "旅行日志");
        } else if (currInfo.getLoginType().equals("3")) {
            MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_pw");
            Dplus.registerSuperProperty("模板类型", "随手记");
        } else {
            MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_zz");
            Dplus.registerSuperProperty("模板类型", "备忘录");
        }
        Dplus.track("成功创建笔记", null);

    }

    /**
     * Takes a View so it can serve as a layout onClick handler; this class sets no listener for
     * it.
     */
    public void btnLogin(View v) {

        if (imm != null) {
            // The password field's window token is used to dismiss the soft keyboard before the
            // dialog appears.
            imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);
        }
        // Cleared before each attempt so the wait loop below cannot pass on a true value left by
        // an earlier login.
        cookieToken = false;
        commonWarningTitle.setText("");
        final User user = getUserByLoginType();
        if (user == null) return;
        loadingDialog.show(R.string.login_loading_message);
        // The blocking network calls run on subHandler's thread. UI changes are posted back
        // through mainHandler or sent with sendMainHandlerMessage.
        subHandler.post(new Runnable() {
            @Override
            public void run() {
                UserManager userManager = new UserManager();
                int result;
                try {
                    result = userManager.addUser(currInfo, user);
                } catch (IOException e1) {
                    // On an IOException the dialog is closed and the exception goes to the main
                    // handler as MSG_EXCEPTION. Navigation is skipped.
                    loadingDialog.dissmis();
                    sendMainHandlerMessage(MSG_EXCEPTION, e1);
                    e1.printStackTrace();
                    return;
                }
                DataLog.debug("login result " + result);
                // Only token failure and success get special handling. Any other result code
                // leaves the switch and goes on to the delay and navigation below.
                switch (result) {
                    case DataResult.RESULT_TOKEN_GET_FAILED:
                        MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_failure");
                        DataLog.debug("get token failed");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dissmis();
                                // The message comes from the same User object that was passed to
                                // addUser.
                                commonWarningTitle.setText(user.getErrorInfomation());
                            }
                        });
                        return;
                    case DataResult.RESULT_SUCCESS:
                        trackLoginSuccess();
                        AgooManager.registerAgoo(Director.getApplicationContext());
                        passwordManager.savePasswordState(true);
                        DataLog.debug("add user success");

                        NetManager netManager = new NetManager();
                        SiteManager siteManager = new SiteManager();
                        // setToken runs on the main thread. The worker polls cookieToken every 100
                        // ms until this runnable sets it true, and volatile makes that write
                        // visible across threads.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cookieToken = false;
                                NetManager.setToken(currInfo);
                                cookieToken = true;
                            }
                        });
                        // wait until the token has been set on the main thread
                        while (!cookieToken) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            DataLog.debug("cookieToken " + cookieToken);
                            // When subFlag is "n", a Site is built from the user's username as
                            // appkey and its site name. It becomes current_site, is saved through
                            // addOneSite, and its categories are fetched by that appkey. Any other
                            // flag fetches the whole site list for the product.
                            if ("n".equals(currInfo.getSubFlag())) {
                                Site site = new Site();
                                site.setAppkey(user.getUsername());
                                site.setTitle(user.getSiteName());
                                site.setProductId(StatusManager.current_product.getProductId());
                                StatusManager.current_site = site;
                                siteManager.addOneSite(site);
                                netManager.getCategory(StatusManager.current_site.getAppkey());
                            } else {
                                netManager.getSiteList(currInfo);
                            }
                        } catch (IOException e) {
                            // A failure while loading sites or categories ends the attempt the
                            // same way as a login IOException, without binding the user or
                            // navigating.
                            loadingDialog.dissmis();
                            sendMainHandlerMessage(MSG_EXCEPTION, e);
                            e.printStackTrace();
                            return;
                        }
                        // The push binding runs only after site data has loaded, and its result is
                        // only logged.
                        boolean bound = AgooManager.bindUser(user);
                        DataLog.debug("bindUser " + bound);
                        break;
                    default:
                        break;
                }

                try {
                    // A fixed 500 ms pause happens before the dialog is closed and the next screen
                    // opens, whatever the result code was.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadingDialog.dissmis();

                // The same subFlag check picks where to go. "n" opens SubSiteInfoActivity and
                // finishes this one. Anything else goes through backActivity with LOGIN_OK, which
                // opens SubSiteListActivity.
                if ("n".equals(currInfo.getSubFlag())) {
                    DataLog.debug("(Product.NO_SUB start SubSiteInfoActivity ");
                    Intent intent = new Intent(LoginActivity.this, SubSiteInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    finishDataActivity();
                } else {
                    DataLog.debug("(Product.NO_SUB start SubSiteInfoActivity ");
                    backActivity(Director.RESULT_CODE_LOGIN_OK);
                }
            }
        });
    }

    /**
     * Written on the main thread and read in the worker's poll loop, so it is volatile.
     */
    private volatile boolean cookieToken;

    private void goToScanView() {
        MobclickAgent.onEvent(Director.getApplicationContext(), "click_scan");

        DataLog.debug("go to scan view activity");
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 100 is sent, but onActivityResult branches only on the result code.
        startActivityForResult(intent, 100);
    }

    /**
     * Only RESULT_CODE_LOGIN_OK starts SubSiteListActivity, passing currInfo as the "sourceInfo"
     * extra. Other codes, such as LOGIN_BACK from the back buttons, just play the transition and
     * finish.
     */
    public void backActivity(int resultCode) {
        DataLog.debug("backActivity to product activity");
        if (resultCode == Director.RESULT_CODE_LOGIN_OK) {
            Intent intent = new Intent(this, SubSiteListActivity.class);
            intent.putExtra("sourceInfo", currInfo);
            startDataActivity(intent);
        }
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finishDataActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK, such as a cancelled scan, change nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                MobclickAgent.onEvent(Director.getApplicationContext(), "scan_success");
                boolean siteIdFound = false;
                // The scanned data string is parsed as a URI. The site id field is filled only
                // when parsing succeeds and a "siteid" key is present; otherwise a scan error
                // toast is shown.
                ViewPasswordObj viewpassword = new ViewPasswordObj(data.getDataString());
                if (viewpassword.ParseUri()) {
                    if (viewpassword.isSetKey("siteid")) {
                        editSiteId.setText(viewpassword.getKeyValue("siteid"));
                        siteIdFound = true;
                    }
                }
                if (!siteIdFound) {
                    toast(R.string.scan_error_message);
                }

        }


    }


}
