/*
 * Exercises HistoryActivity against the app database after real scans. scan drives the same
 * screens the app does for a barcode and returns once t_ad_info holds a cover path under /sdcard
 * for it. column reads the first column of any query through DBAdapterImpl, so tests can check
 * rows and saved file paths directly. openHistory builds the history screen and idles the main
 * looper so the list's rows exist before rowText reads them. The tests cover ordering and
 * reopening, long-press deletion, multi-select delete mode and the empty case.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class HistoryActivityTest extends AppTest {

    /**
     * Returns the first column of every row as strings, in query order; an empty result gives a
     * zero-length array. A fresh adapter is opened and closed on each call, so no connection stays
     * open between assertions.
     */
    public static String[] column(String sql) {
        DBAdapterImpl db = new DBAdapterImpl(RuntimeEnvironment.getApplication());
        Cursor c = db.query(sql, null);
        String[] values = new String[c.getCount()];
        // The index advances only while moveToNext succeeds, so values is filled exactly up to
        // getCount.
        for (int i = 0; c.moveToNext(); i++) values[i] = c.getString(0);
        c.close();
        db.close();
        return values;
    }

    /** Scans a code as the app does: main tabs up, then the details screen until the ad has its thumbnail. */
    public static void scan(String barcode) throws InterruptedException {
        Robolectric.buildActivity(CdsbMainActivity.class).setup();
        Intent intent = new Intent("com.cd.barcode.activity.DETAILINFO").putExtra("bcInfo", barcode);
        Robolectric.buildActivity(DetailInfoActivity.class, intent).setup();
        // Done when exactly one t_ad_info row for this barcode has its cover pointing under
        // /sdcard, meaning the thumbnail file path has been recorded.
        waitFor(() -> column("select cover from t_ad_info where barcode_info=" + barcode + " and cover like '/sdcard/%'").length == 1);
    }

    private HistoryActivity history;
    private ListView list;

    private void openHistory() {
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = history.findViewById(R.id.history_listview);
        // Idling the main looper lets the adapter create its rows, so getChildAt returns views
        // rather than null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * position is a child index, which matches the adapter position only while the list is not
     * scrolled.
     */
    private String rowText(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsAdsNewestFirstAndReopensThemLocally() throws Exception {
        scan("6901234567892");
        scan("6923456789012");
        openHistory();
        // The second scan is listed first (aid 2 before aid 1), so the newest ad comes first.
        assertEquals(2, list.getChildCount());
        assertEquals("城市书展", rowText(0, R.id.item_name));
        assertEquals("春季新品发布会", rowText(1, R.id.item_name));
        // The row's time must equal the stored scan_time string of aid 2, so the list shows the
        // stored value as it is.
        assertEquals(column("select scan_time from t_ad_info where aid=2")[0], rowText(0, R.id.scan_time));

        // Clicking a history row starts DetailInfoActivity with isLocalCall true and that row's
        // barcode.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(DetailInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLocalCall", false));
        assertEquals("6923456789012", next.getStringExtra("bcInfo"));
    }

    @Test
    public void longPressAsksThenDeletesTheAdWithItsPagesAndFiles() throws Exception {
        scan("6901234567892");
        scan("6923456789012");
        // Collected before deletion: the first ad's cover plus its page pictures saved under
        // /sdcard. The union drops duplicate paths.
        String[] springFiles = column("select cover from t_ad_info where aid=1 union select page_pic from t_page_info where barcode_info='6901234567892' and page_pic like '/sdcard/%'");
        openHistory();
        View row = list.getChildAt(1);
        // The long press is built by hand: DOWN at the centre of the second row, the looper
        // advanced by twice the long-press timeout, then UP at the same point.
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity may start, so the release after the long press must not count as an item
        // click.
        assertNull(shadowOf(history).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除\"春季新品发布会\"吗？", shadowOf(dialog).getMessage().toString());
        // Confirming removes the ad row, its t_page_info rows and its picture files, while the
        // other ad's two pages remain.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"6923456789012"}, column("select barcode_info from t_ad_info"));
        assertArrayEquals(new String[] {"6923456789012", "6923456789012"}, column("select barcode_info from t_page_info"));
        // Ensures the file loop below checks at least two paths and so is not vacuous.
        assertTrue(springFiles.length >= 2);
        for (String f : springFiles) assertFalse(f, new File(f).exists());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void deleteModeDeletesTheCheckedAds() throws Exception {
        scan("6901234567892");
        scan("6923456789012");
        openHistory();
        // history_delete toggles. The first press enters delete mode, showing the confirm icon and
        // checkboxes in place of scan times. The second press deletes the checked rows.
        View button = history.findViewById(R.id.history_delete);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.history_delete_confirm, shadowOf(((android.widget.ImageButton) button).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_delete_check).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.scan_time).getVisibility());

        // In delete mode a row click checks the row instead of opening it. Row 0 is the newer ad,
        // so the older barcode is the one left.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(history).getNextStartedActivity());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("成功删除了 1 项历史记录..", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"6901234567892"}, column("select barcode_info from t_ad_info"));
        assertEquals(1, list.getChildCount());
        // After deleting, the screen leaves delete mode, so the remaining row hides its checkbox
        // again.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_delete_check).getVisibility());
    }

    @Test
    public void emptyHistorySaysSo() {
        // With no scans the list is empty, so the screen shows a toast and keeps the delete button
        // disabled.
        openHistory();
        assertEquals("您目前还没有任何浏览历史.", ShadowToast.getTextOfLatestToast());
        assertFalse(history.findViewById(R.id.history_delete).isEnabled());
    }
}
