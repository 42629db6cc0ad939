/*
 * Robolectric tests of GMLoginActivity and the screens it opens, each against a fresh GMServer
 * from PlatformTest. They cover GM sign-in with its validation and error messages, quick
 * registration and its overwrite prompt, the registration screen's result, Facebook sign-in, and
 * the test account that opens GMTestActivity. The login requests run on worker threads, so the
 * checks go through waitFor and waitForMessage, and assertSignedIn compares the finished screen's
 * result with the locally saved account.
 */
package com.quadanor.app.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class GMLoginActivityTest extends PlatformTest {

    /**
     * Returns as soon as the click handler does; the sign-in request may still be running.
     */
    static GMLoginActivity signIn(String name, String pwd) {
        GMLoginActivity login = Robolectric.setupActivity(GMLoginActivity.class);
        login.txtUserName.setText(name);
        login.txtPwd.setText(pwd);
        login.btnLogin_onClickEvent(null);
        return login;
    }

    /**
     * Waits for the screen to finish, then requires RESULT_OK, a result Ckey equal to the saved
     * one, and the expected LoginType.
     */
    static void assertSignedIn(Activity screen, String loginType) throws Exception {
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(saved("Ckey"), shadowOf(screen).getResultIntent().getStringExtra("Ckey"));
        assertEquals(loginType, saved("LoginType"));
    }

    @Test
    public void startsWithMenuAndSwallowsBack() {
        GMLoginActivity login = Robolectric.setupActivity(GMLoginActivity.class);
        RoboMenu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        assertEquals("設定", menu.findItem(R.id.action_settings).getTitle());
        // The back key is expected to be consumed (true) without finishing the screen.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void gmLoginSavesTheAccountAndFillsItInNextTime() throws Exception {
        register("player1", "secret1");
        assertSignedIn(signIn("player1", "secret1"), "GM");
        // A new login screen is expected to fill both fields from the saved account.
        GMLoginActivity again = Robolectric.setupActivity(GMLoginActivity.class);
        assertEquals("player1", again.txtUserName.getText().toString());
        assertEquals("secret1", again.txtPwd.getText().toString());
    }

    @Test
    public void gmLoginErrors() throws Exception {
        // "abc" is too short for the name check and "s-1" has a hyphen, so neither reaches the
        // platform.
        waitForMessage(signIn("abc", "secret1"), "請輸入由6﹣16個大小寫字母或數字組成的用戶名");
        waitForMessage(signIn("player1", "s-1"), "請輸入由6﹣16個大小寫字母或數字組成的登入密碼");
        register("player1", "secret1");
        // The platform answers "UL_帳號或密碼錯誤"; the screen is expected to show it without the prefix.
        waitForMessage(signIn("player1", "secret2"), "帳號或密碼錯誤");
        // With the server stopped, APIHelper's request fails and yields its fixed connection
        // message.
        platform.stop();
        waitForMessage(signIn("player1", "secret1"), "無法連接GM在線平台");
        // No active network makes checkNetworkState false, so only the dialog is expected.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn("player1", "secret1");
        assertDialog("请鏈接網路");
    }

    @Test
    public void quickRegistrationAsksBeforeReplacingTheSavedAccount() throws Exception {
        GMLoginActivity login = Robolectric.setupActivity(GMLoginActivity.class);
        login.btnShortcutLogin_onClickEvent(null);
        assertSignedIn(login, "GM");
        String name = saved("UName");
        // The generated name must be exactly eight word characters.
        assertTrue(name.matches("\\w{8}"));
        assertNotEquals(name + "753159", saved("Pwd"));
        waitForMessage(login, "註冊成功：帳號為" + name);

        login = Robolectric.setupActivity(GMLoginActivity.class);
        login.btnShortcutLogin_onClickEvent(null);
        // With an account already saved, a second quick registration is expected to ask before
        // replacing it.
        assertDialog("是否覆蓋原來的帳號");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSignedIn(login, "GM");
        // Accepting registers and saves a new account in place of the old one.
        assertNotEquals(name, saved("UName"));
    }

    @Test
    public void registrationScreenHandsItsCkeyBack() throws Exception {
        GMLoginActivity login = Robolectric.setupActivity(GMLoginActivity.class);
        login.btnReg_onClickEvent(null);
        // Captures the intent btnReg used, so the same intent can build the registration screen.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        GMRegisterActivity reg = register(started.intent, "newpass1");
        waitFor(reg::isFinishing);
        // Feeds the registration screen's result into the login screen as if the system returned
        // it.
        shadowOf(login).receiveResult(started.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertSignedIn(login, "GM");
        // "newplayer" now exists, so a second registration gets UCS_此帳號已被註冊 shown without the
        // prefix.
        waitForMessage(register(started.intent, "otherpass"), "此帳號已被註冊");
    }

    /**
     * Always registers the fixed name "newplayer"; only the password varies.
     */
    static GMRegisterActivity register(Intent intent, String pwd) {
        GMRegisterActivity reg = Robolectric.buildActivity(GMRegisterActivity.class, intent).setup().get();
        reg.txtUserName.setText("newplayer");
        reg.txtPwd.setText(pwd);
        reg.btnRegister_onClickEvent(null);
        return reg;
    }

    @Test
    public void facebookUserSignsInToTheGMPlatform() throws Exception {
        GraphUser user = GraphObject.Factory.create(GraphUser.class);
        user.setId("100200300");
        user.setName("FB Player");
        // A Facebook sign-in saves the Facebook id as UName and "Facebook" as LoginType.
        assertSignedIn(facebookSignIn(user), "Facebook");
        assertEquals("100200300", saved("UName"));
        platform.stop();
        waitForMessage(facebookSignIn(user), "無法連接GM在線平台");
    }

    static GMLoginActivity facebookSignIn(GraphUser user) {
        GMLoginActivity login = Robolectric.setupActivity(GMLoginActivity.class);
        ((LoginButton) login.findViewById(R.id.fb_login_button)).getUserInfoChangedCallback().onUserInfoFetched(user);
        return login;
    }

    @Test
    public void testAccountOpensTheTestScreenWhichOpensPay() {
        // This name and password pair is expected to open GMTestActivity instead of signing in.
        Intent test = shadowOf(signIn("gmtest789632145", "789632145")).getNextStartedActivity();
        GMTestActivity tester = Robolectric.buildActivity(GMTestActivity.class, test).setup().get();
        ((EditText) tester.findViewById(R.id.txtSid)).setText("s1");
        ((EditText) tester.findViewById(R.id.txtItemCode)).setText("gem100");
        tester.btnPay_onClickEvent(null);
        Intent pay = shadowOf(tester).getNextStartedActivity();
        assertEquals(GMGooglePayActivity.class.getName(), pay.getComponent().getClassName());
        // Concatenated so one assertion checks both extras: "s1" plus "gem100".
        assertEquals("s1gem100", pay.getStringExtra("Sid") + pay.getStringExtra("ItemCode"));
        // With the application's flags cleared, the same pair is expected to open no screen.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags = 0;
        assertNull(shadowOf(signIn("gmtest789632145", "789632145")).getNextStartedActivity());
    }
}
