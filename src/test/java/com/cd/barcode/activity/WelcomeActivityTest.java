/*
 * Checks where WelcomeActivity sends the user on startup. A new device first registers with the
 * server and has its id stored, then goes to the guide. Once the isNew preference is cleared, the
 * device goes to the main tabs. When the server is down, the only change is a warning toast, and
 * the flow still moves on.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cd.barcode.AppTest;
import com.cd.barcode.db.DBAdapterImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends AppTest {

    private Intent start() throws InterruptedException {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The activity finishes only after its network step, so the test polls for that before
        // asking which activity it started.
        waitFor(() -> c.get().isFinishing());
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void newDeviceRegistersLogsInAndOpensTheGuideThenTheMainTabs() throws Exception {
        Intent next = start();
        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromWelcome", false));
        // Registration stores the device id as user_name in t_reg_info; a missing row makes
        // moveToFirst() false.
        Cursor cursor = new DBAdapterImpl(RuntimeEnvironment.getApplication()).query("select user_name from t_reg_info", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(DEVICE_ID, cursor.getString(0));
        cursor.close();

        // Writing isNew=false into the preferences file the app reads marks the device as seen.
        // commit() writes synchronously, so the second start already sees the flag and skips the
        // guide.
        RuntimeEnvironment.getApplication().getSharedPreferences("cdsbSinaAccessToken", Context.MODE_PRIVATE)
                .edit().putBoolean("isNew", false).commit();
        assertEquals(CdsbMainActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void serverDownWarnsAndStillMovesOn() throws Exception {
        // With the shared server stopped, every network call fails; the screen must still finish
        // and choose the guide.
        server.stop(0);
        Intent next = start();
        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("您的网络环境不稳定或服务器繁忙，将影响本程序的使用", ShadowToast.getTextOfLatestToast());
    }
}
