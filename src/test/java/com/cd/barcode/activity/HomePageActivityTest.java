/*
 * Checks the home tab inside the main tabs: the coverflow Gallery of recommended ads, opening one
 * of them, and the update-notice dialog. dialogTitled searches every dialog shown so far for an
 * AlertDialog with the given title. It returns null when none matches, so tests can wait for a
 * dialog to appear or assert that it never did.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Gallery;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomePageActivityTest extends AppTest {

    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void showsRecommendedAdsOpensOneAndNoticesTheUpdate() throws Exception {
        CdsbMainActivity main = CdsbMainActivityTest.startMainTabs();
        // The Gallery lives in the tab's embedded activity, reached through the
        // LocalActivityManager, not in the main activity's own views.
        Gallery gallery = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.coverflow);
        waitFor(() -> gallery.getAdapter() != null && gallery.getChildCount() == 2
                && dialogTitled("码上控V1.1更新提示") != null);
        assertEquals(2, gallery.getCount());
        assertEquals("新增首页推荐广告\n奖券可在兑奖点直接使用\n修复历史记录显示问题",
                shadowOf(dialogTitled("码上控V1.1更新提示")).getMessage().toString());

        // Position 1 is the second recommended ad. Its click starts the details intent through the
        // application context, so the intent is read from the application's shadow.
        gallery.performItemClick(gallery.getChildAt(1), 1, 1);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.cd.barcode.activity.DETAILINFO", detail.getAction());
        assertEquals("6923456789012", detail.getStringExtra("bcInfo"));
        assertEquals("城市书展", detail.getStringExtra("adname"));
        CdsbMainActivityTest.waitForCovers();
    }

    @Test
    public void serverDownShowsTheFailureDialog() throws Exception {
        // With the server stopped the recommendation request fails, so the failure dialog appears
        // and the update notice never does.
        server.stop(0);
        CdsbMainActivityTest.startMainTabs();
        waitFor(() -> dialogTitled("推荐信息获取失败..") != null);
        assertEquals(null, dialogTitled("码上控V1.1更新提示"));
    }

    @Test
    public void installedVersionIsComparedPartByPart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed 1.0.1 against the offered 1.1: part by part, 1 equals 1 and then 0 is less
        // than 1, so the installed build is older and the notice is still expected.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0.1";
        CdsbMainActivityTest.startMainTabs();
        waitFor(() -> dialogTitled("码上控V1.1更新提示") != null);
        CdsbMainActivityTest.waitForCovers();
    }
}
