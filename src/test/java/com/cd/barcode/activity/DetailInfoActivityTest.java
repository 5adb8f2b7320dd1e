/*
 * Exercises the ad details flow end to end against the local servers. It covers opening details
 * from a home page cover, paging through text, pictures and videos, and winning a lottery ticket
 * only once. It also covers reading history offline, zooming a saved picture, downloading and
 * playing a video, sharing, saving a copy into a chosen folder, and refreshing stored records on a
 * rescan. Helpers start the main tabs first, open DetailInfoActivity with an intent and wait until
 * its page counter is filled. The app's database is read directly through DBAdapterImpl to check
 * what was stored.
 */
package com.cd.barcode.activity;

import static com.cd.barcode.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cd.barcode.AppTest;
import com.cd.barcode.client.detail.AsyncImageLoader;
import com.cd.barcode.db.DBAdapterImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DetailInfoActivityTest extends AppTest {
    private static final String PICS = "select page_pic from t_page_info";
    private CdsbMainActivity main;
    private DetailInfoActivity detail;

    /** Starts the main tabs (they set userName and the screen size) and waits for the home page; useful to all. */
    private void startMain() throws Exception {
        main = Robolectric.buildActivity(CdsbMainActivity.class).setup().get();
        Gallery flow = main.getCurrentActivity().findViewById(coverflow);
        // The home page counts as ready once its cover gallery holds both ads and the first alert
        // dialog has appeared. Later tests rely on getLatestAlertDialog being non-null from this
        // point.
        waitFor(() -> flow.getCount() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** Opens the details of the home page's ad at position (0: 春季新品发布会, 1: 城市书展) as a click does. */
    private void fromHome(int position) throws Exception {
        startMain();
        Gallery flow = main.getCurrentActivity().findViewById(coverflow);
        flow.performItemClick(flow.getSelectedView(), position, 0);
        open(next());
    }

    private void open(Intent intent) throws Exception {
        detail = Robolectric.buildActivity(DetailInfoActivity.class, intent).setup().get();
        waitFor(() -> text(detail, detail_pagecout).length() > 0);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(View v) throws Exception {
        v.performClick();
        // Even with a condition that is already true, waitFor idles the main looper once, so work
        // posted by the click runs before the caller checks anything.
        waitFor(() -> true);
    }

    private void click(int id) throws Exception {
        click(detail.findViewById(id));
    }

    private static List<String> rows(String sql) {
        // Opens a fresh DBAdapterImpl on each call. The cursor is closed before returning, and
        // only the first column is kept, as a string.
        Cursor c = new DBAdapterImpl(RuntimeEnvironment.getApplication()).query(sql, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        return rows;
    }

    private static void waitForSaved(int pages) throws Exception {
        // Only the first pages rows are checked. Each must point into the detail folder and its
        // file must exist, which shows the downloaded picture has been written.
        waitFor(() -> rows(PICS).stream().limit(pages).allMatch(p -> p.startsWith("/sdcard/cdbarcode/detail/detail_")
                && new File(p).exists()));
    }

    private List<String> galleryItems() {
        Adapter adapter = ((Gallery) detail.findViewById(detail_img_group)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
        return items;
    }

    @Test
    public void homePageAdShowsItsPagesKeepsHistoryAndTheWonTicket() throws Exception {
        // Fixes the clock so that the generate_time and scan_time values asserted below are
        // predictable; one is written with a two-digit year and one without a year.
        Calendar now = Calendar.getInstance();
        now.set(2030, Calendar.MARCH, 5, 8, 7);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        fromHome(0);
        assertEquals("com.cd.barcode.activity.DETAILINFO", detail.getIntent().getAction());
        assertEquals("春季新品发布会", text(detail, detail_adname));
        assertEquals("1/3", text(detail, detail_pagecout));
        assertEquals("春季新品发布会将于本周六在市中心广场举行。", text(detail, detail_text_info));
        View play = detail.findViewById(video_play_button);
        // The first page has no video, so its play button is hidden. The second page has one.
        assertEquals(View.GONE, play.getVisibility());
        click(detail_next_info);
        assertEquals("2/3", text(detail, detail_pagecout));
        assertEquals("现场展示十余款新品，欢迎试用。", text(detail, detail_text_info));
        assertEquals(View.VISIBLE, play.getVisibility());
        click(detail_previous_info);
        assertEquals("1/3", text(detail, detail_pagecout));
        click(detail_next_info);
        click(detail_next_info);
        assertEquals("3/3", text(detail, detail_pagecout));
        assertEquals(View.GONE, play.getVisibility());
        AlertDialog prize = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("扫码有礼", shadowOf(prize).getTitle());
        assertEquals("恭喜您获得奖品:咖啡兑换券！您可以返回主页在奖券页面查看哦", shadowOf(prize).getMessage());
        // Exactly one ticket row is stored, with the small picture address from the local server
        // and the fixed clock's time.
        assertEquals(List.of("L1001 咖啡兑换券 http://127.0.0.1:" + port + "/files/coffee_small.png 30-3-05 08:07 0"),
                rows("select lottery_id||' '||name||' '||picture_small_url||' '||generate_time||' '||state_code from t_lottery_info"));
        // The ad record keeps the page count and the first page's text as txt_info.
        assertEquals(List.of("春季新品发布会 3 春季新品发布会将于本周六在市中心广场举行。 3-05 08:07"),
                rows("select ad_name||' '||page_count||' '||txt_info||' '||scan_time from t_ad_info where barcode_info='6901234567892'"));
        assertEquals(List.of("现场展示十余款新品，欢迎试用。"),
                rows("select page_txt from t_page_info where page_video_url like 'http%spring_2.mp4'"));
        // Pictures are saved in the background, so the test waits before counting rows and
        // checking the cover thumbnail file.
        waitForSaved(3);
        assertEquals(3, rows(PICS).size());
        String cover = rows("select cover from t_ad_info").get(0);
        assertTrue(cover.startsWith("/sdcard/cdbarcode/thumbnail/thumbnail_") && new File(cover).exists());

        // Opening the same scan again and reaching the last page must not add a ticket. The dialog
        // instead says the prize was already won.
        open(detail.getIntent());
        click(detail_next_info);
        click(detail_next_info);
        assertEquals("谢谢您的支持，不过您已经中过奖了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, rows("select lid from t_lottery_info").size());
    }

    @Test
    public void unknownCodeIsReported() throws Exception {
        startMain();
        detail = Robolectric.buildActivity(DetailInfoActivity.class,
                new Intent("com.cd.barcode.activity.DETAILINFO").putExtra("bcInfo", "1234567890128")).setup().get();
        waitFor(() -> "抱歉，码上控后台服务器暂时无法找到该二维码信息!".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> detail.isFinishing());
    }

    /**
     * Native graphics mode gives real bitmap decoding, so the shown bitmap's size can be compared
     * with one decoded from the saved file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyShowsThePagesFromTheDatabaseWithoutTheServer() throws Exception {
        fromHome(1);
        waitForSaved(1);
        // The server is stopped before the details are opened from history, so everything shown
        // must come from the database and the saved files.
        server.stop(0);
        click(main.findViewById(radio_button3));
        ((ListView) main.getCurrentActivity().findViewById(history_listview)).performItemClick(null, 0, 0);
        Intent intent = next();
        // History opens details with isLocalCall set, and the assertions below show that such a
        // screen is served without the server.
        assertTrue(intent.getBooleanExtra("isLocalCall", false));
        open(intent);
        assertEquals("城市书展", text(detail, detail_adname));
        assertEquals("1/2", text(detail, detail_pagecout));
        assertEquals("城市书展在会展中心开幕，为期一周。", text(detail, detail_text_info));
        String saved = rows(PICS).get(0);
        assertEquals(saved, galleryItems().get(0));
        Bitmap decoded = AsyncImageLoader.loadImgByFilePath(saved);
        // The gallery tags each image view with its picture path, which lets the test find the
        // view that shows the saved file.
        ImageView shown = detail.findViewById(detail_img_group).findViewWithTag(saved);
        // Waits until the asynchronous loader sets a bitmap of the same size as the one the file
        // decodes to.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == decoded.getWidth()
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == decoded.getHeight());
        click(detail_next_info);
        assertEquals("每天下午有作者签售会。", text(detail, detail_text_info));
        assertEquals(View.VISIBLE, detail.findViewById(video_play_button).getVisibility());
    }

    @Test
    public void clickOnASavedPictureZoomsIt() throws Exception {
        fromHome(0);
        waitForSaved(1);
        Gallery gallery = detail.findViewById(detail_img_group);
        // A click on a picture whose file is saved starts ImageZoomActivity, with that path as
        // toZoom.
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        Intent zoom = next();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(rows(PICS).get(0), zoom.getStringExtra("toZoom"));
        ImageZoomActivity shown = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
        assertNotNull(((ImageView) shown.findViewById(imageView)).getDrawable());
        // fit is the scale the zoom screen chose on opening, read from its public matrix.
        float fit = scale(shown.matrix);
        View image = shown.findViewById(imageView);
        // The second pointer goes down with the fingers 100 apart; its pointer index is packed
        // into the action above ACTION_POINTER_INDEX_SHIFT. Moves with the fingers 120 apart must
        // scale by 120/100 = 1.2 relative to the fit. Repeating the same move three times must not
        // compound that scale.
        shown.onTouch(image, pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        for (int i = 0; i < 3; i++) shown.onTouch(image, pinch(MotionEvent.ACTION_MOVE, 120));
        assertEquals(1.2f * fit, scale(shown.matrix), 0.001f);
    }

    private static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_Y];
    }

    /** Two fingers on a line, spread apart by the given distance. */
    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + i * spread;
            at[i].y = 200;
        }
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void videoIsDownloadedThenPlayedAndAMissingOneReported() throws Exception {
        fromHome(0);
        click(detail_next_info);
        // The play button on the second page starts VedioPlayActivity with the page's remote video
        // address.
        click(video_play_button);
        Intent intent = next();
        String url = "http://127.0.0.1:" + port + "/files/spring_2.mp4";
        assertEquals(url, intent.getStringExtra("vedioUrl"));
        VedioPlayActivity player = Robolectric.buildActivity(VedioPlayActivity.class, intent).setup().get();
        // The download shows a progress dialog with a maximum of 100, which must be closed once
        // the file is complete.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getMax());
        VideoView video = player.findViewById(video_view);
        waitFor(() -> shadowOf(video).getVideoURIString() != null);
        String path = shadowOf(video).getVideoURIString();
        // The file is written to the detail folder with the video_ prefix and must hold all 48
        // KiB, which is 49152 bytes.
        assertTrue(path.startsWith("/sdcard/cdbarcode/detail/video_"));
        assertEquals(48 * 1024, new File(path).length());
        assertFalse(progress.isShowing());
        // The stored page row gets the local path, so pressing play again passes the file path
        // instead of the address.
        waitFor(() -> rows("select page_video from t_page_info where page_video_url='" + url + "'").contains(path));
        click(video_play_button);
        assertEquals(path, next().getStringExtra("vedioUrl"));

        Robolectric.buildActivity(VedioPlayActivity.class,
                new Intent().putExtra("vedioUrl", "http://127.0.0.1:" + port + "/files/missing.mp4")).setup();
        waitFor(() -> "很抱歉，目标视频不存在..".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the share dialog, picks one option, checks that the dialog closed, and returns the
     * intent that option started.
     */
    private Intent share(int option) throws Exception {
        click(detail_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(option));
        assertFalse(dialog.isShowing());
        return next();
    }

    /**
     * Builds each row from the adapter to read its name and clicks the matching row by index. The
     * test fails if no row matches.
     */
    private static void enter(ListView list, String folder) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (folder.equals(((TextView) row.findViewById(directory_item_name)).getText().toString())) {
                list.performItemClick(row, i, 0);
                return;
            }
        }
        fail(folder + " not listed");
    }

    @Test
    public void sharesByMessageOrMailAndSavesACopyInAChosenFolder() throws Exception {
        fromHome(0);
        waitForSaved(1);
        String picture = rows(PICS).get(0);
        String text = "分享内容:春季新品发布会将于本周六在市中心广场举行。";
        // The message body adds two dots, a line break and the first page's remote picture address
        // to the shared text.
        assertEquals(text + "..\nhttp://127.0.0.1:" + port + "/files/spring_1.png",
                share(share_method_1).getStringExtra("sms_body"));
        Intent mail = share(share_method_2);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + picture), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent save = share(save_local);
        assertEquals(picture, save.getStringExtra("toShare"));

        File folder = new File(APP_DIR, "saved");
        // The inner folder gives the directory list something to enter, and gives the back button
        // something to leave.
        new File(folder, "inner").mkdirs();
        Activity saver = Robolectric.buildActivity(DirectoryListViewActivity.class, save).setup().get();
        ListView list = saver.findViewById(dialog_save_listview);
        // The folder picker starts at /sdcard. Each enter moves one level down and turnback moves
        // one level up.
        assertEquals("/sdcard", text(saver, dialog_save_path));
        enter(list, "cdbarcode");
        enter(list, "saved");
        enter(list, "inner");
        assertEquals("/sdcard/cdbarcode/saved/inner", text(saver, dialog_save_path));
        click(saver.findViewById(dialog_save_turnback));
        assertEquals("/sdcard/cdbarcode/saved", text(saver, dialog_save_path));
        click(saver.findViewById(dialog_save_confirm));
        assertEquals("图片已成功存至/sdcard/cdbarcode/saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saver.isFinishing());
        // The saved copy's name ends in .jpg. Its first two bytes, read high byte first, must be
        // 0xFFD8, the marker every JPEG file starts with.
        File[] copies = folder.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, copies.length);
        try (FileInputStream in = new FileInputStream(copies[0])) {
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void rescanKeepsAnUnchangedRecordAndReplacesAChangedOne() throws Exception {
        fromHome(1);
        // Both pages' pictures and the cover thumbnail must be on the card before the records are
        // copied for comparison.
        waitForSaved(2);
        waitFor(() -> rows("select cover from t_ad_info").get(0).startsWith("/sdcard/"));
        Intent scan = detail.getIntent();
        List<String> pids = rows("select pid from t_page_info");
        List<String> pictures = rows(PICS);
        String cover = rows("select cover from t_ad_info").get(0);

        // Rescanning unchanged data keeps the same page ids, picture paths and files.
        open(scan);
        assertEquals(pids, rows("select pid from t_page_info"));
        assertEquals(pictures, rows(PICS));
        assertEquals(pictures, galleryItems());
        assertTrue(new File(pictures.get(0)).exists() && new File(cover).exists());

        DBAdapterImpl db = new DBAdapterImpl(RuntimeEnvironment.getApplication());
        // Changing one stored page text makes the record differ from the server's. The rescan then
        // replaces the pages with new ids, keeps one ad row, and removes the old picture and cover
        // files.
        db.execSQL("update t_page_info set page_txt=? where pid=?", new Object[] {"旧文字", pids.get(1)});
        open(scan);
        assertEquals(List.of("城市书展在会展中心开幕，为期一周。", "每天下午有作者签售会。"), rows("select page_txt from t_page_info"));
        assertNotEquals(pids, rows("select pid from t_page_info"));
        assertEquals(1, rows("select aid from t_ad_info").size());
        assertFalse(new File(pictures.get(0)).exists() || new File(cover).exists());

        // A null page text also counts as a change, and the text is restored from the server.
        db.execSQL("update t_page_info set page_txt=null where pid=?", new Object[] {rows("select pid from t_page_info").get(0)});
        open(scan);
        assertEquals("城市书展在会展中心开幕，为期一周。", rows("select page_txt from t_page_info").get(0));

        db.execSQL("delete from t_page_info where pid=?", new Object[] {rows("select pid from t_page_info").get(1)});
        open(scan);
        assertEquals(2, rows("select pid from t_page_info").size());
    }
}
