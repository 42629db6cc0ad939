/*
 * Robolectric tests of GMGooglePayActivity against a GMServer and the IabHelper stub. Each test
 * saves an account with a chosen Ckey, opens the pay screen for gem100, and steers billing through
 * the stub's static maps and paid flag. They cover the item display, consuming an owned purchase,
 * a paid purchase ending in RESULT_OK, and failures: an unknown order, a wrong payload, an unpaid
 * purchase and no sign-in.
 */
package com.quadanor.app.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.*;
import com.quadanor.sdk.Class.UserSqliteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class GMGooglePayActivityTest extends PlatformTest {
    /**
     * Equals the app's package name; the tests use it as the developer payload the screen accepts,
     * while "other" is expected to fail verification.
     */
    static final String PAYLOAD = "com.quadanor.app.sdk";

    /** Opens the pay screen for item gem100, signed in as ckey. */
    static GMGooglePayActivity open(String ckey) {
        // Saving replaces any account, so this Ckey is what APIHelper sends. "" or "signed-out"
        // match no Ckey the platform issued.
        UserSqliteHelper.SaveUser("payer01", "secret1", ckey, "GM", RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GMGooglePayActivity.class)
                .putExtra("Sid", "s1").putExtra("ItemCode", "gem100").putExtra("extra", "");
        GMGooglePayActivity pay = Robolectric.buildActivity(GMGooglePayActivity.class, intent).setup().get();
        // Runs the billing setup and inventory callbacks, which the IabHelper stub posts to the
        // main looper, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return pay;
    }

    @Test
    public void startsWithMenuAndBackFinishes() {
        GMGooglePayActivity pay = open("");
        // With no item details in the stub, the title is expected to show the read-failure text.
        assertEquals("物品：(读取失败)", text(pay, R.id.txtTitle));
        RoboMenu menu = new RoboMenu(pay);
        pay.onCreateOptionsMenu(menu);
        assertEquals("設定", menu.findItem(R.id.action_settings).getTitle());
        pay.btnblack_onClickEvent(null);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void itemIsShownAndAnOwnedPurchaseConsumed() {
        IabHelper.skuDetails.put("gem100", new SkuDetails("300元寶 (GM遊戲)", "NT$30", "三百元寶"));
        IabHelper.owned.put("gem100", new Purchase("gem100", PAYLOAD, "token1", "GPA.1"));
        GMGooglePayActivity pay = open("");
        // The item title "300元寶 (GM遊戲)" is expected without its parenthesised suffix.
        assertEquals("物品：300元寶", text(pay, R.id.txtTitle));
        assertEquals("价格：NT$30", text(pay, R.id.txtPrice));
        assertEquals("说明：三百元寶", text(pay, R.id.txtDescription));
        // The stub removes an owned purchase only when consumeAsync gets that same purchase, so
        // the empty map shows the screen consumed it.
        assertTrue(IabHelper.owned.isEmpty());
    }

    @Test
    public void paidPurchaseIsDeliveredThroughThePlatform() throws Exception {
        // Lets the stub's next purchase flow succeed once; it resets the flag itself.
        IabHelper.paid = true;
        GMGooglePayActivity pay = open(register("payer01", "secret1"));
        pay.BtnBuy_OnClick_Event(null);
        waitForMessage(pay, "領取物品成功");
        assertTrue(IabHelper.owned.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void purchaseFailures() throws Exception {
        GMGooglePayActivity pay = open(register("payer01", "secret1"));
        // billing doesn't hold this purchase: its consume fails and is logged; Step2 knows no such order
        pay.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("gem100", PAYLOAD, "t", "GPA.3"));
        waitForMessage(pay, "查無此訂單或已領取");
        // LogWeb posts on its own thread, so the platform's log is polled rather than checked
        // once.
        waitFor(() -> !platform.logs.isEmpty() && platform.logs.get(0).contains("GPA.3"));

        pay.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("gem100", "other", "t", "GPA.2"));
        waitForMessage(pay, "購買驗證失敗");
        // paid is false here, so the stub's purchase flow reports failure.
        pay.BtnBuy_OnClick_Event(null);
        waitForMessage(pay, "購買失敗");
        assertDialog("購買失敗");

        // No platform session matches "signed-out", so GooglePay_Step1 answers 請先登入.
        pay = open("signed-out");
        pay.BtnBuy_OnClick_Event(null);
        waitForMessage(pay, "請先登入");
    }
}
