/*
 * Opens the help and about entries of the More list and checks the screens they start. clickMore
 * builds a new More screen each time and idles the looper so the rows exist. It then clicks the
 * first row whose text contains the given label and returns the intent that click started, which
 * each test builds into the target activity.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoreHelpAboutTest extends AppTest {

    private Intent clickMore(String item) {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) more.findViewById(R.id.list_more)).clickFirstItemContainingText(item);
        return shadowOf(more).getNextStartedActivity();
    }

    @Test
    public void helpOpensTheGuideWhoseGoOnlyReturns() {
        Intent help = clickMore("帮助");
        assertEquals(UserGuideActivity.class.getName(), help.getComponent().getClassName());
        // Opened from More, the guide gets fromWelcome false. Its go button then only finishes the
        // guide and starts nothing, which returns the user to More.
        assertFalse(help.getBooleanExtra("fromWelcome", false));
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, help).setup().get();
        guide.findViewById(R.id.guide_gomain).performClick();
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void aboutShowsThePictureNameAndVersion() {
        Intent about = clickMore("关于");
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView version = activity.findViewById(R.id.welcome_versionInfo);
        assertEquals("码上控 1.0", version.getText().toString());
        // The picture is found relative to the version text: it is the first child of the same
        // LinearLayout.
        ImageView picture = (ImageView) ((LinearLayout) version.getParent()).getChildAt(0);
        assertEquals(R.drawable.about_cdsb, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
