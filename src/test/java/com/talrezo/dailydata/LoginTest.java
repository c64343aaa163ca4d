/*
 * Drives product login from the main grid against the server's recorded data. Static helpers
 * (main, tap, login, submit, press, refused) are shared with other tests. They open a product,
 * fill a login form from alternating view-id and text pairs, and wait for the next activity or for
 * a warning. The tests cover four paths: auto-login with a stored password, and the timeout path
 * after that password changes on the server. They also cover the fields and refusals of each
 * product's login form, and a QR scan that fills the site id. The scan is driven by a NV21 frame
 * built here and fed to the capture screen's camera. changePassword() and lastLogin() edit and
 * read the server's data while holding the server object as a lock.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.scan.CaptureActivity;
import com.talrezo.server.StandInServer;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Product login from the main grid: auto-login, the login forms by type, and the QR scan. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Set fresh for each test by TestApp.device(). changePassword and lastLogin read and edit its
	 * data.
	 */
	StandInServer server;

	@Before
	public void setUp() {
		server = TestApp.device();
	}

	/** The main screen with the server's products, as the startup leaves it. */
	public static NewMainActivity main() throws Exception {
		// Loads the server's products into the app so the grid has tiles. The boolean result is
		// not checked here.
		new NetManager().getProductList();
		return TestApp.launch(NewMainActivity.class, null);
	}

	/** Taps a product's tile on the main grid. */
	public static void tap(NewMainActivity main, String productId) {
		// Only the pager's first child grid is searched, so a product placed on another page fails
		// with "no tile".
		GridView grid = (GridView) ((ViewPager) main.findViewById(R.id.viewProductList)).getChildAt(0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (productId.equals(((Product) grid.getAdapter().getItem(i)).getProductId())) {
				grid.performItemClick(null, i, 0);
				return;
			}
		}
		fail("no tile " + productId);
	}

	/** Opens the product (no saved account: the login screen), fills the fields (id, text, ...) and logs in. */
	static Activity login(NewMainActivity home, String productId, Object... fields) throws Exception {
		tap(home, productId);
		// Waits up to 5 s for the activity the tap started.
		Activity login = TestApp.followWhenStarted(5000);
		assertTrue(login instanceof LoginActivity);
		return submit(login, fields);
	}

	static Activity submit(Activity login, Object... fields) {
		press(login, fields);
		// Waits up to 8 s for whatever activity the login starts and returns it, so callers can
		// check its type.
		return TestApp.followWhenStarted(8000);
	}

	static void press(Activity login, Object... fields) {
		// Fields alternate view id and text; an odd count throws on fields[i + 1]. Fields that are
		// not listed keep their earlier text, which later calls in loginFormsByType rely on.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) login.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** Fills and submits the form, expecting a refusal: returns the warning shown. */
	static String refused(Activity login, Object... fields) {
		press(login, fields);
		// The waitFor result is ignored. If no warning appears, the method returns an empty
		// string, and the check that no activity started still runs.
		TestApp.waitFor(() -> text(login, R.id.textWarning).length() > 0, 5000);
		assertEquals(null, TestApp.nextIntent());
		return text(login, R.id.textWarning);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** The app's hidden session WebView (NetManager.setToken). */
	static WebView sessionView() throws Exception {
		// The field is private and static, so it is read by reflection with a null instance.
		Field f = NetManager.class.getDeclaredField("webView");
		f.setAccessible(true);
		return (WebView) f.get(null);
	}

	static String sessionUrl() throws Exception {
		// The session token is set by loading a URL into that WebView, so its last loaded URL
		// shows whether the token was set.
		return shadowOf(sessionView()).getLastLoadedUrl();
	}

	/** Changes an account's password on the server (md5 of the new one). */
	void changePassword(String productId, String username, String md5) throws Exception {
		// Holds the server as a lock around the edit, as this class and the other tests do around
		// every read or change of server data.
		synchronized (server) {
			JSONArray products = server.data().getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONArray accounts = products.getJSONObject(i).getJSONArray("accounts");
				// The inner loop runs only for the product with a matching id, and every account
				// there with that user name gets the new digest.
				for (int j = 0; products.getJSONObject(i).getString("id").equals(productId) && j < accounts.length(); j++) {
					if (accounts.getJSONObject(j).getString("username").equals(username)) {
						accounts.getJSONObject(j).put("password", md5);
					}
				}
			}
		}
	}

	/** The last login form the server received. */
	JSONObject lastLogin() throws Exception {
		JSONArray requests = server.data().getJSONObject("recorded").getJSONArray("requests");
		// Scans from the end so the newest /login request wins. It throws AssertionError if there
		// is none.
		for (int i = requests.length() - 1; i >= 0; i--) {
			if (requests.getJSONObject(i).getString("path").equals("/login")) {
				return requests.getJSONObject(i).getJSONObject("params");
			}
		}
		throw new AssertionError("no login");
	}

	@Test
	public void autoLoginWithSavedAccount() throws Exception {
		NewMainActivity home = main();
		Activity list = login(home, "2", R.id.editTextUsername, "webmaster", R.id.editTextPassword, "master123");
		assertTrue(list instanceof SubSiteListActivity);

		// Next time the product opens straight onto its sites, logged in with the stored password.
		tap(home, "2");
		assertTrue(TestApp.followWhenStarted(8000) instanceof SubSiteListActivity);
		// The stored digest is sent as the password without the user typing it again.
		assertEquals("67a11d5878c96d29b772bda1fa315dc3", lastLogin().getString("password"));
		// Auto-login also sets the session token through the session WebView.
		assertTrue(sessionUrl().startsWith(StandInServer.BASE + "/site?a=setToken&token="));

		// The password changed since: the timeout dialog leads to the login screen, and the new
		// password, once given, is the one kept for next time.
		changePassword("2", "webmaster", "1c6003d13541c09f625e061b61ca76b8"); // 1qaz2wsx
		tap(home, "2");
		// The server now refuses the old digest, and the app reports the login as expired.
		assertTrue(TestApp.waitFor(() -> "登录已过期，请重新登录".equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = TestApp.followWhenStarted(2000);
		assertTrue(login instanceof LoginActivity);
		submit(login, R.id.editTextUsername, "webmaster", R.id.editTextPassword, "1qaz2wsx");
		// A product opened again waits for its token, set on the main looper, before asking for the sites.
		JSONArray requests = server.data().getJSONObject("recorded").getJSONArray("requests");
		// Requests are counted before the tap, so only those sent afterwards are examined.
		int sent = requests.length();
		tap(home, "2");
		Thread.sleep(1500);
		// Over 1.5 s, the app must send requests but none to /site, which shows the site list
		// waits for the token to be set.
		synchronized (server) {
			assertTrue(requests.length() > sent);
			for (int i = sent; i < requests.length(); i++) {
				assertNotEquals("/site", requests.getJSONObject(i).getString("path"));
			}
		}
		assertTrue(TestApp.followWhenStarted(8000) instanceof SubSiteListActivity);
	}

	@Test
	public void loginFormsByType() throws Exception {
		// "1": user name, password and company, all required; the server's message on a wrong password.
		NewMainActivity home = main();
		tap(home, "1");
		Activity login = TestApp.followWhenStarted(5000);
		// Product "1" shows the company field, with no site-id field and no account-kind buttons.
		assertTrue(shown(login, R.id.editTextCompany) && !shown(login, R.id.editTextSiteId) && !shown(login, R.id.btnZZAcount));
		// The first refusal comes from the app, because the company is empty. The second keeps the
		// user name typed before and adds a company, so the form is complete and the server's
		// message about the wrong password is shown.
		assertEquals("请输入用户名、密码和公司名称", refused(login, R.id.editTextUsername, "zhang", R.id.editTextPassword, "zhang123"));
		assertEquals("用户名或密码错误", refused(login, R.id.editTextCompany, "acme", R.id.editTextPassword, "wrong"));
		// Unchecks "remember" before the successful login.
		login.findViewById(R.id.savePass).performClick(); // "remember" unchecked for this account
		assertTrue(submit(login, R.id.editTextPassword, "zhang123") instanceof SubSiteListActivity);
		assertEquals("acme", lastLogin().getString("compname"));

		// "4": two account kinds, the company row only for the second.
		tap(home, "cnzzadm");
		login = TestApp.followWhenStarted(5000);
		assertTrue(shown(login, R.id.btnZZAcount) && !shown(login, R.id.editTextCompany));
		assertEquals("请输入用户名和密码", refused(login, R.id.editTextUsername, "direct"));
		// Choosing the second account kind reveals the company row.
		login.findViewById(R.id.btnQJAcount).performClick();
		assertTrue(shown(login, R.id.editTextCompany));
		assertTrue(submit(login, R.id.editTextUsername, "agent", R.id.editTextPassword, "agent123", R.id.editTextCompany, "adco")
				instanceof SubSiteListActivity);
		assertTrue(StatusManager.needSavePass); // the box as shown, checked: kept at exit

		// "3": site id and view password; the site's report opens at once (no site list).
		tap(home, "cnzzckmm");
		login = TestApp.followWhenStarted(5000);
		assertTrue(shown(login, R.id.editTextSiteId) && shown(login, R.id.btnScan) && !shown(login, R.id.editTextUsername));
		assertEquals("请输入站点ID", refused(login, R.id.editTextViewPassword, "view3001"));
		// The view password typed for the refusal above is still in its field. Only the site id is
		// added.
		Activity report = submit(login, R.id.editTextSiteId, "3001");
		assertTrue(report instanceof SubSiteInfoActivity);
		assertEquals("晴天小站", text(report, R.id.topTextTitle));
		assertEquals("f7132bb426c660579b44b656f0f4c30f", lastLogin().getString("password"));
	}

	/** An NV21 preview frame (640x480, the camera's default) showing a QR code of text. */
	static byte[] qrFrame(String text) throws Exception {
		// Encodes the text as a 400x400 QR code and places it at offset (120, 40), centred in the
		// 640x480 frame.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// An NV21 frame is a full-size Y plane followed by interleaved chroma at a quarter
		// resolution, 640*480*3/2 = 460800 bytes. The fill of 128 leaves the chroma neutral.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Only the Y plane is written: 0 for a dark module and 255 for everything else.
				// The bounds test runs first, so qr.get only sees 0..399.
				boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && qr.get(x - 120, y - 40);
				frame[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	static Intent scan(Activity login, String code) throws Exception {
		// The scan button starts the capture screen. TestApp.open creates that screen from the
		// recorded intent, and the frame is fed through the shadow of its private camera field.
		login.findViewById(R.id.btnScan).performClick();
		Intent request = TestApp.nextIntent();
		CaptureActivity capture = (CaptureActivity) TestApp.open(request);
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		shadowOf((Camera) f.get(capture)).invokePreviewCallback(qrFrame(code));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The capture screen's result is handed back to the login screen by hand, and the same
		// intent is returned so callers can check its data.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		return shadowOf(capture).getResultIntent();
	}

	@Test
	public void scanFillsSiteId() throws Exception {
		tap(main(), "cnzzckmm");
		Activity login = TestApp.followWhenStarted(5000);
		scan(login, "http://app.talrezo.com/view?siteid=3002&x=1");
		// The siteid parameter of the scanned link fills the field.
		assertEquals("3002", text(login, R.id.editTextSiteId));
		assertTrue(submit(login, R.id.editTextViewPassword, "view3002") instanceof SubSiteInfoActivity);

		// A code that is not a view-password link leaves the field and says so.
		login = TestApp.launch(LoginActivity.class, null);
		// The capture screen still returns RESULT_OK with the raw text. The login screen leaves
		// the field empty and shows a toast.
		assertEquals("https://example.com/?siteid=9", scan(login, "https://example.com/?siteid=9").getDataString());
		assertEquals("", text(login, R.id.editTextSiteId));
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
	}
}
