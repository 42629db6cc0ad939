/*
 * Base class for the screen tests. Before each test it starts a GMServer on a free port, points
 * APIHelper.ServerUrl at it, and empties the IabHelper stub's static maps; after each test it
 * stops the server. The helpers register accounts straight through APIHelper, read the saved
 * account, and poll until a screen's worker thread is done. While polling they drain the main
 * looper, so work posted through Handlers runs.
 */
package com.quadanor.app.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import gmplatform.GMServer;

import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {
    GMServer platform;

    @Before
    public void startPlatform() throws Exception {
        // Port 0 lets the system choose a free port; port() reads back the one chosen.
        platform = GMServer.start(0);
        APIHelper.ServerUrl = "http://127.0.0.1:" + platform.port() + "/";
        // These maps are static and outlive a test, so they are emptied each time.
        IabHelper.skuDetails.clear();
        IabHelper.owned.clear();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    static String register(String name, String pwd) {
        // Gives null when registration fails, such as for a name already taken.
        return new APIHelper().GMRegister(name, pwd, APIHelper.RegType.一般注册, "").get("Ckey");
    }

    static String saved(String key) {
        return UserSqliteHelper.GetUserInfo(RuntimeEnvironment.getApplication()).get(key);
    }

    /** Waits for a screen's worker thread, running what it posts to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
        // runnables posted from worker threads run. If the condition still fails, the assertion
        // below ends the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void waitForMessage(Activity screen, String expected) throws InterruptedException {
        waitFor(() -> expected.equals(text(screen, R.id.txtMessage)));
    }

    static void assertDialog(String expected) {
        assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
