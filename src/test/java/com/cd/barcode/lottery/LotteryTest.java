/*
 * Follows a lottery ticket from scan to use. After a scan, the list shows the 咖啡兑换券 ticket, and
 * its detail screen converts it through a confirmation dialog. Two detail screens are opened on
 * the same intent, so the second tries a ticket the first has already used; it must fail and stay
 * usable. Finally, the resumed list no longer shows the ticket under the to-convert filter and
 * lists it under converted. text(), idle() and use() wrap view lookups, draining the main looper,
 * and the convert-then-confirm sequence.
 */
package com.cd.barcode.lottery;

import static com.cd.barcode.activity.HistoryActivityTest.column;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;
import com.cd.barcode.activity.HistoryActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LotteryTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void use(LotteryDetailActivity detail) {
        detail.findViewById(R.id.lottery_detail_convertbutton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("您确认使用了奖券: 咖啡兑换券?"));
        // Drains pending main-thread work so the dialog is fully shown before its positive button
        // is looked up and pressed.
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the one task the confirmation posts, so the button can be checked while the
        // conversion is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(detail.findViewById(R.id.lottery_detail_convertbutton).isEnabled());
    }

    @Test
    public void ticketToUseOpensAndIsUsedOnceThenListedAsUsed() throws Exception {
        // Scanning this code first puts the ticket in place for the list below.
        HistoryActivityTest.scan("6901234567892");
        ActivityController<LotteryListActivity> controller = Robolectric.buildActivity(LotteryListActivity.class).setup();
        LotteryListActivity lotteries = controller.get();
        ListView list = lotteries.findViewById(R.id.lottery_listview);
        idle();
        View row = list.getChildAt(0);
        assertEquals("咖啡兑换券", text(row, R.id.lottery_item_itemname));
        assertEquals("\uffe525", text(row, R.id.lottery_item_price));
        // Usage time and expiry share one field, joined by a newline.
        assertEquals("每天09:00以后使用\n有效期至2030-12-31", text(row, R.id.lottery_item_itemusetime));
        // Row images load in the background, so the test polls until the bitmap is the
        // 64-pixel-wide picture.
        waitFor(() -> ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.lottery_item_image)).getDrawable()).getBitmap().getWidth() == 64);

        lotteries.findViewById(R.id.lottery_toconvert).performClick();
        idle();
        // The unused ticket still appears under the to-convert filter.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(lotteries).getNextStartedActivity();
        LotteryDetailActivity detail = Robolectric.buildActivity(LotteryDetailActivity.class, open).setup().get();
        // Built on the same intent before either screen converts, so it later tries a ticket that
        // is already used.
        LotteryDetailActivity second = Robolectric.buildActivity(LotteryDetailActivity.class, open).setup().get();
        View d = detail.getWindow().getDecorView();
        assertEquals("咖啡兑换券", text(d, R.id.lottery_detail_itemname));
        assertEquals("￥25", text(d, R.id.lottery_detail_price));
        assertEquals("L1001", text(d, R.id.lottery_detail_id));
        assertEquals("2030-12-31", text(d, R.id.lottery_detail_availtime));
        assertEquals("       请在兑奖点出示本券，由工作人员确认后使用。", text(d, R.id.lottery_detail_useintroduce));
        // The detail image loads in the background; the progress bar is gone once the bitmap is
        // set.
        waitFor(() -> detail.findViewById(R.id.lottery_detail_progressbar).getVisibility() == View.GONE);
        assertEquals(64, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.lottery_detail_image)).getDrawable()).getBitmap().getWidth());

        use(detail);
        // Success is reported by toast; state_code 1 in t_lottery_info then marks the ticket used.
        waitFor(() -> "兑奖成功，谢谢您的参与！".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[] {"1"}, column("select state_code from t_lottery_info"));
        assertEquals(View.GONE, detail.findViewById(R.id.lottery_detail_convertbutton).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lottery_detail_convertedimg).getVisibility());

        use(second);
        // The second conversion fails, so its button is enabled and visible again for a retry.
        waitFor(() -> "很抱歉，兑奖失败，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(second.findViewById(R.id.lottery_detail_convertbutton).isEnabled());
        assertEquals(View.VISIBLE, second.findViewById(R.id.lottery_detail_convertbutton).getVisibility());

        // Pausing and resuming reloads the list, and the used ticket drops out of the to-convert
        // view.
        controller.pause().resume();
        assertEquals(0, list.getCount());
        lotteries.findViewById(R.id.lottery_converted).performClick();
        assertEquals(1, list.getCount());
        // Converted rows carry a marker image, which is set asynchronously.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.lottery_item_convertedimg)).getDrawable() != null);
    }
}
