/*
 * Checks CdsbMainActivity's tab host. The home tab is current at start, and each radio button
 * switches to its own child activity. Key events other than back reach the focused view, and the
 * user name falls back to the Android id when telephony gives no device id. Each test waits until
 * the home page has cached both covers.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;
import com.cd.barcode.lottery.LotteryListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CdsbMainActivityTest extends AppTest {

    /** The main tabs as WelcomeActivity opens them; useful to any test that starts from the tabs. */
    static CdsbMainActivity startMainTabs() {
        return Robolectric.buildActivity(CdsbMainActivity.class).setup().get();
    }

    /** Waits until the home page has cached both covers, so no loader thread outlives the test. */
    static void waitForCovers() throws InterruptedException {
        // The cache counts as done once it holds exactly two entries. list() is null until the
        // directory exists.
        File cache = new File(APP_DIR, "mediacache");
        waitFor(() -> cache.list() != null && cache.list().length == 2);
    }

    @Test
    public void radioButtonsSwitchTabs() throws Exception {
        CdsbMainActivity main = startMainTabs();
        waitForCovers();
        TabHost tabs = main.getTabHost();
        assertEquals(0, tabs.getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomePageActivity);
        // Button i selects tab i+1, since tab 0 is the home page. The expected and buttons arrays
        // are in the same order.
        Class<?>[] expected = {StartCaptureActivity.class, LotteryListActivity.class, HistoryActivity.class, MoreActivity.class};
        int[] buttons = {R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).setChecked(true);
            assertEquals(i + 1, tabs.getCurrentTab());
            Activity current = main.getLocalActivityManager().getCurrentActivity();
            assertEquals(expected[i], current.getClass());
            // The tab's visible view must be the child activity's own window content.
            assertEquals(current.getWindow().getDecorView(), tabs.getCurrentView());
        }
        // Setting up the tabs also stores the flash capability as the string "true", which
        // CaptureActivity reads to decide whether to show its flash switch.
        assertEquals("true", RuntimeEnvironment.getApplication().getSharedPreferences("cdsbSinaAccessToken",
                Context.MODE_PRIVATE).getString("hasFlashLight", null));
    }

    @Test
    public void keysOtherThanBackReachTheScreen() throws Exception {
        CdsbMainActivity main = startMainTabs();
        waitForCovers();
        View button = main.findViewById(R.id.radio_button2);
        // Focus in touch mode is needed so that the key event is delivered to this button.
        button.setFocusableInTouchMode(true);
        button.requestFocus();
        List<Integer> keys = new ArrayList<Integer>();
        button.setOnKeyListener((v, code, event) -> keys.add(code));
        // ENTER must pass through dispatchKeyEvent to the focused button exactly once.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keys);
    }

    @Test
    public void deviceWithoutTelephonyIsKnownByItsAndroidId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no device id from telephony, userName must come from the secure Android id setting.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        startMainTabs();
        waitForCovers();
        assertEquals("9774d56d682e549c", CdsbMainActivity.userName);
    }
}
