/*
 * Shares a detail page to the Sina service from DetailInfoActivity and checks what SinaServer
 * received. openPage opens barcode 6934567890122 and waits until the button group shows and the
 * page whose text is PAGE has its picture saved under /sdcard. shareToSina presses share and then
 * the dialog's Sina option, returning the started intent or null. While unbound that press asks to
 * bind first; once bound it starts SinaShareActivity, whose import button appends the page text
 * and whose send button posts text and picture.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.SinaServer;

public class SinaShareActivityTest extends AppTest {
    /**
     * Text of the page both tests use. openPage waits for it in t_page_info, and share_import is
     * expected to append it.
     */
    private static final String PAGE = "周末音乐节门票现已开售。";

    private DetailInfoActivity detail;

    /** The main tabs (they set userName and the screen size), then a seed ad's page, its picture saved. */
    private void openPage() throws Exception {
        Robolectric.buildActivity(CdsbMainActivity.class).setup();
        detail = Robolectric.buildActivity(DetailInfoActivity.class,
                new Intent("com.cd.barcode.activity.DETAILINFO").putExtra("bcInfo", "6934567890122")).setup().get();
        waitFor(() -> detail.findViewById(R.id.detail_button_grp).getVisibility() == View.VISIBLE);
        DBAdapterImpl db = new DBAdapterImpl(detail);
        // The buttons can appear before the picture is saved, so this waits separately for exactly
        // one matching page row with a path under /sdcard.
        waitFor(() -> DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "t_page_info",
                "page_txt=? and page_pic like '/sdcard/%'", new String[] {PAGE}) == 1);
        db.close();
    }

    /** Presses detail_share, then the dialog's Sina button; gives what DetailInfoActivity started, if anything. */
    private Intent shareToSina() {
        detail.findViewById(R.id.detail_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share_method_3).performClick();
        // null when the Sina choice showed a prompt instead of starting an activity.
        return shadowOf(detail).getNextStartedActivity();
    }

    private SinaShareActivity start(Intent intent) {
        assertEquals(SinaShareActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SinaShareActivity.class, intent).setup().get();
    }

    @Test
    public void pageIsSharedWithItsTextAndPicture() throws Exception {
        openPage();
        // While unbound, the Sina button shows a bind prompt and starts nothing. Confirming it
        // starts the auth activity from DetailInfoActivity, which is why authorise is given
        // detail.
        assertNull(shareToSina());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("绑定新浪微博", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SinaBindingTest.callback(SinaBindingTest.authorise(detail));
        Intent intent = shareToSina();
        SinaShareActivity share = start(intent);
        EditText edit = share.findViewById(R.id.share_edit);
        edit.setText("好消息：");
        // share_import appends PAGE after the text already typed instead of replacing it.
        share.findViewById(R.id.share_import).performClick();
        assertEquals("好消息：" + PAGE, edit.getText().toString());
        share.findViewById(R.id.share_send).performClick();
        waitFor(share::isFinishing);
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("好消息：" + PAGE, SinaServer.lastUploadText());
        // The uploaded picture must have the same size as the file named by the toShare extra, so
        // that file is what gets posted.
        assertEquals(new File(intent.getStringExtra("toShare")).length(), SinaServer.lastUploadPictureSize());
    }

    @Test
    public void emptyTextOrAFailedPostIsNotSent() throws Exception {
        openPage();
        SinaBindingTest.bind();
        SinaShareActivity share = start(shareToSina());
        // With the edit empty, send shows a toast and posts nothing. Waiting for the button to be
        // enabled again keeps the toast check from running too early.
        share.findViewById(R.id.share_send).performClick();
        waitFor(() -> share.findViewById(R.id.share_send).isEnabled());
        assertEquals("说点儿什么吧..", ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.share_import).performClick();
        // Stopping the server after import makes a non-empty post fail. The result is a retry
        // toast, no text recorded by SinaServer, and the activity left open.
        server.stop(0);
        share.findViewById(R.id.share_send).performClick();
        waitFor(() -> share.findViewById(R.id.share_send).isEnabled());
        assertEquals("发送失败，重新尝试？", ShadowToast.getTextOfLatestToast());
        assertNull(SinaServer.lastUploadText());
        assertFalse(share.isFinishing());
    }
}
