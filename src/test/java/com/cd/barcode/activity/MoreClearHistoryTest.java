/*
 * Runs the More screen's clear-history item after two scans. The test checks that confirming it
 * empties t_ad_info and t_page_info and deletes the cached detail and thumbnail pictures. It also
 * checks that t_lottery_info keeps its row.
 */
package com.cd.barcode.activity;

import static com.cd.barcode.activity.HistoryActivityTest.column;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MoreClearHistoryTest extends AppTest {

    @Test
    public void clearHistoryEmptiesBothTablesAndTheCachedPictures() throws Exception {
        HistoryActivityTest.scan("6901234567892");
        HistoryActivityTest.scan("6923456789012");
        // The file lists are taken before clearing, so the loops below check the exact files that
        // existed: one thumbnail per scanned ad and at least two detail pictures.
        File[] detail = new File("/sdcard/cdbarcode/detail").listFiles(), thumbnail = new File("/sdcard/cdbarcode/thumbnail").listFiles();
        assertEquals(2, thumbnail.length);
        assertTrue(detail.length >= 2);

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ListView list = more.findViewById(R.id.list_more);
        shadowOf(Looper.getMainLooper()).idle();
        // Item index 1 of list_more is the clear-history entry. The looper idle above is what lets
        // the list create this child.
        list.performItemClick(list.getChildAt(1), 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清空所有历史记录吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已清空所有历史记录！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, column("select aid from t_ad_info").length);
        assertEquals(0, column("select pid from t_page_info").length);
        for (File f : detail) assertFalse(f.exists());
        for (File f : thumbnail) assertFalse(f.exists());
        // One lottery row must survive, so clearing history leaves lottery records alone.
        assertEquals(1, column("select local_id from t_lottery_info").length);
    }
}
