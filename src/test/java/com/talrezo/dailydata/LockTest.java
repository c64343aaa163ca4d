/*
 * Exercises the PIN lock screen in both of its modes: setting a PIN from settings, and guarding
 * the app at start. A PasswordManager on the application context reads the same stored PIN and
 * on/off switch that the activity writes, so the tests can check stored state next to the
 * on-screen hints. type() clicks the keypad digit by digit and waits past the delayed check.
 * lockedWithAnAccount() prepares a saved account and a stored PIN of 1234, then opens the screen
 * as the start would. This lets the wrong-PIN and forgot-PIN paths be checked for clearing
 * accounts.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataMD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app lock: a PIN set in the settings, and the lock screen at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Indexed by digit, so KEYS[d] is the key for d. For example, '5' - '0' = 5 selects pwd_five.
	 */
	private static final int[] KEYS = { R.id.pwd_zero, R.id.pwd_one, R.id.pwd_two, R.id.pwd_three, R.id.pwd_four,
			R.id.pwd_five, R.id.pwd_six, R.id.pwd_seven, R.id.pwd_eight, R.id.pwd_nine };

	private PasswordManager lock;

	@Before
	public void setUp() {
		TestApp.device();
		lock = new PasswordManager(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pinSetInSettingsLocksTheNextStartAndOpensWithIt() {
		// Row 1 of settings opens the screen in setting mode. The keypad shows, the forgot link is
		// hidden, and the caption offers to switch the lock off.
		PasswordSettingActivity setting = (PasswordSettingActivity) SettingsTest.row(SettingsTest.settings(), 1);
		assertEquals(View.VISIBLE, setting.findViewById(R.id.keyboard_view).getVisibility());
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.forgetPwd).getVisibility());
		assertEquals("点击关闭密码锁", text(setting, R.id.textViewMessage2));
		// A first entry asks for confirmation. A matching second entry turns the lock on.
		type(setting, "2580");
		assertEquals("请再次输入密码", hint(setting));
		type(setting, "2580");
		assertEquals("密码锁已开启", hint(setting));
		setting.findViewById(R.id.topLeftImageBack).performClick();
		assertTrue(setting.isFinishing());

		// On the next start the same activity is the lock screen, with no top bar and with the
		// forgot link visible. The right PIN opens the main screen and finishes the lock.
		PasswordSettingActivity locked = (PasswordSettingActivity) SettingsTest.start();
		assertEquals(View.GONE, locked.findViewById(R.id.topView).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.forgetPwd).getVisibility());
		assertEquals("请输入密码", hint(locked));
		type(locked, "2580");
		assertTrue(TestApp.follow() instanceof NewMainActivity);
		assertTrue(locked.isFinishing());
	}

	@Test
	public void settingModeHintsAndMismatchedEntries() {
		PasswordSettingActivity setting = TestApp.launch(PasswordSettingActivity.class, null);
		assertTrue(lock.getOffOnState()); // no PIN yet: the switch starts on
		type(setting, "1234");
		type(setting, "4321");
		// A mismatched confirmation stores nothing.
		assertEquals("两次输入的密码不一致，请重新设置", hint(setting));
		assertFalse(lock.havePassword());

		View onOff = setting.findViewById(R.id.pwd_button);
		// Switching off hides the keypad.
		onOff.performClick();
		assertEquals("密码锁已关闭", hint(setting));
		assertEquals("点击开启密码锁", text(setting, R.id.textViewMessage2)); // the caption tells what the next tap does
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.keyboard_view).getVisibility());
		assertFalse(lock.getOffOnState());
		// The hint shown when switching back on depends on whether a PIN is already stored;
		// compare the last check in this test.
		onOff.performClick();
		assertEquals("请设置4位数字密码", hint(setting)); // no PIN: the first-set hint
		assertEquals("点击关闭密码锁", text(setting, R.id.textViewMessage2));
		assertTrue(lock.getOffOnState());

		type(setting, "1234");
		type(setting, "1234");
		assertTrue(lock.comparePassword("1234"));
		// Off then on, with PIN 1234 stored.
		onOff.performClick();
		onOff.performClick();
		assertEquals("请重新设置4位数字密码以开启密码锁", hint(setting)); // a PIN exists: the off-to-on hint
	}

	@Test
	public void wrongPinsCountDownAndTheFifthClearsTheAccounts() throws Exception {
		PasswordSettingActivity locked = lockedWithAnAccount();
		type(locked, "1111");
		// The first wrong entry leaves 4 tries, so five entries are allowed in total.
		assertEquals("密码错误，还可以输入4次", hint(locked));
		// With i running 2, 3 and 4, there are three more wrong entries, four in all, which leaves
		// 1 try and the screen still open.
		for (int i = 2; i <= 4; i++) {
			type(locked, "1111");
		}
		assertEquals("密码错误，还可以输入1次", hint(locked));
		assertFalse(locked.isFinishing());
		// The fifth wrong entry switches the lock off, removes every saved account and goes on to
		// the main screen.
		type(locked, "1111");
		assertEquals("密码错误次数过多，密码锁已关闭，请重新登录账号", ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.follow() instanceof NewMainActivity);
		assertFalse(lock.getOffOnState());
		assertTrue(new UserManager().getDefaultUsers().isEmpty());
	}

	@Test
	public void forgotPasswordAsksThenUnlocksAndClearsTheAccounts() throws Exception {
		PasswordSettingActivity locked = lockedWithAnAccount();
		locked.findViewById(R.id.forgetPwd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the question and changes nothing: the lock stays on and
		// the account stays.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.settle(100);
		assertTrue(lock.getOffOnState());
		assertEquals(1, new UserManager().getDefaultUsers().size());

		locked.findViewById(R.id.forgetPwd).performClick();
		// The positive button unlocks the same way five wrong entries do: lock off, accounts
		// cleared, main screen opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle(100);
		assertTrue(TestApp.follow() instanceof NewMainActivity);
		assertFalse(lock.getOffOnState());
		assertTrue(new UserManager().getDefaultUsers().isEmpty());
	}

	/** A saved, logged-in account and the lock on with PIN 1234; the lock screen as the start opens it. */
	private PasswordSettingActivity lockedWithAnAccount() throws Exception {
		// The product list must be fetched first, so that getProductById("2") finds the product
		// the account is saved under.
		assertTrue(new NetManager().getProductList());
		StatusManager.current_product = new ProductManager().getProductById("2");
		User user = new User();
		user.setUsername("webmaster");
		user.setMd5password(DataMD5.getMD5("master123"));
		// addUser reports success as 0. The account is stored with the MD5 digest of its password,
		// not the password itself.
		assertEquals(0, new UserManager().addUser(StatusManager.current_product, user));
		assertEquals(1, new UserManager().getDefaultUsers().size());
		lock.savePassword("1234");
		lock.saveOffOnState(true);
		return TestApp.launch(PasswordSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PasswordSettingActivity.class).putExtra("isPasswordValid", true));
	}

	private static void type(PasswordSettingActivity screen, String pin) {
		for (char c : pin.toCharArray()) {
			// Each character must be a digit. Any other character indexes outside KEYS and throws.
			screen.findViewById(KEYS[c - '0']).performClick();
		}
		TestApp.settle(400); // the entry is checked 300 ms after the fourth digit
	}

	private static String hint(PasswordSettingActivity screen) {
		// textViewMessage is the status line that shows prompts and errors.
		return text(screen, R.id.textViewMessage);
	}

	private static String text(PasswordSettingActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
