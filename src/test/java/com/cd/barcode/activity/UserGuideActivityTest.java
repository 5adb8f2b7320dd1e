/*
 * Drives the welcome screen and the user guide under Robolectric to check that the guide keeps
 * coming back on every start until the user leaves it with the no-more box ticked. welcome()
 * builds WelcomeActivity, waits for it to finish and returns the intent it started. guide()
 * replays that intent into UserGuideActivity, pages the gallery, sets the box and presses go, then
 * returns the next intent. The test chains these calls, so what each welcome() call returns
 * depends on the box state in the guide() run before it.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserGuideActivityTest extends AppTest {

    private Intent welcome() throws InterruptedException {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // WelcomeActivity moves on only after background work, so the helper polls until it is
        // finishing; reading the started intent earlier could find none.
        waitFor(() -> c.get().isFinishing());
        return shadowOf(c.get()).getNextStartedActivity();
    }

    /** Shows the guide from intent, checks its first page, ticks "不再显示" as given and presses go. */
    private Intent guide(Intent intent, boolean noMore) {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        // Draining the main looper lets posted layout and selection work run before the page
        // counter is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = guide.findViewById(R.id.guide_pagecount);
        assertEquals("1/5", count.getText().toString());
        ((Gallery) guide.findViewById(R.id.guide_gallery)).setSelection(2);
        // Index 2 is the third of five pages, so once the selection callbacks have run the counter
        // must read 3/5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/5", count.getText().toString());
        ((CheckBox) guide.findViewById(R.id.guide_check)).setChecked(noMore);
        guide.findViewById(R.id.guide_gomain).performClick();
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheGuideUntilGoIsPressedWithNoMoreChecked() throws Exception {
        Intent next = welcome();
        assertTrue(next.getBooleanExtra("fromWelcome", false));
        // With the box left unticked, go still leads to the main tabs but must not end the guide
        // for later starts.
        assertEquals(CdsbMainActivity.class.getName(), guide(next, false).getComponent().getClassName());

        next = welcome();
        // The second start shows the guide again because the first run did not tick the box.
        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CdsbMainActivity.class.getName(), guide(next, true).getComponent().getClassName());
        // After go with the box ticked, a third start goes straight to CdsbMainActivity.
        assertEquals(CdsbMainActivity.class.getName(), welcome().getComponent().getClassName());
    }
}
