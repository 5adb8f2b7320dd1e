/*
 * Runs the scanner end to end under Robolectric. StartCaptureActivity launches CaptureActivity,
 * and the fake preview surface is reported as created so the activity opens its camera. Frames are
 * then pushed through the shadow camera as raw NV21 bytes. A blank frame must leave the scanner
 * asking for another frame, while a frame carrying a QR code fills the result view and starts the
 * detail screen. The helpers share the capture and camera fields, so openCapture() must run first
 * in each test. The remaining tests cover the result buttons and the flash switch with and without
 * flash support.
 */
package com.cd.barcode.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;
import com.cd.barcode.activity.BarcodeInfoWebView;
import com.cd.barcode.activity.DetailInfoActivity;
import com.cd.barcode.activity.StartCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CaptureActivityTest extends AppTest {
    private CaptureActivity capture;
    /**
     * The activity's own camera, read by reflection in openCapture(); frame() and the flash test
     * act on it.
     */
    private Camera camera;

    private void openCapture() {
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        start.findViewById(R.id.startcapture).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // The fake surface holder does not fire its callbacks by itself, so each registered
        // callback is told the surface now exists.
        for (SurfaceHolder.Callback window : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            window.surfaceCreated(preview.getHolder());
        // Read by reflection because the activity does not expose its camera.
        camera = ReflectionHelpers.getField(capture, "camera");
    }

    /** The camera hands an NV21 preview frame (blank, or showing text as a QR code) to the one-shot callback, then drops it. */
    private void frame(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution, hence width*height*3/2 bytes; 640x480, for example, gives 307200 + 153600 =
        // 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Null leaves every byte 0, a frame with no code in it.
        if (text != null) {
            // The matrix is encoded at exactly the preview size, so each (x, y) maps to one
            // luminance byte.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.width; x++)
                    nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        // Hands the bytes to whatever preview callback the activity has registered.
        shadowOf(camera).invokePreviewCallback(nv21);
        // Clearing the callback after one frame, as a one-shot callback is used once, lets
        // previewCallback() show whether the activity registered again.
        camera.setOneShotPreviewCallback(null);
    }

    private Object previewCallback() {
        // The shadow's private field holds the currently registered callback, or null when none is
        // registered.
        return ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
    }

    private void waitForResult() throws InterruptedException {
        // The result panel appears only after decoding completes, so callers poll rather than
        // assert at once.
        waitFor(() -> capture.findViewById(R.id.result_view).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) capture.findViewById(id)).getText().toString();
    }

    @Test
    public void blankFrameAsksForTheNextAndACodeShowsItsTextAndOpensTheDetails() throws Exception {
        openCapture();
        frame(null);
        // After a frame with no code, the activity must register itself again for the next frame;
        // frame() left the field null, so this poll sees the new registration.
        waitFor(() -> previewCallback() == capture);
        assertEquals(View.GONE, capture.findViewById(R.id.result_view).getVisibility());

        frame("6901234567892");
        waitForResult();
        assertEquals("6901234567892", text(R.id.contents_text_view));
        assertEquals("QR_CODE", text(R.id.format_text_view));
        // Once a code is found, no callback is registered, so scanning stops while the result
        // shows.
        assertNull(previewCallback());
        Intent detail = shadowOf(capture).getNextStartedActivity();
        // The intent is resolved through the package manager rather than read from getComponent(),
        // so the check holds however the intent names its target.
        assertEquals(DetailInfoActivity.class.getName(),
                capture.getPackageManager().resolveActivity(detail, 0).activityInfo.name);
        assertEquals("6901234567892", detail.getStringExtra("bcInfo"));
    }

    @Test
    public void resultButtonsBrowseSearchCopyAndGoBackToScanning() throws Exception {
        String text = "http://poster.example/spring?id=1";
        openCapture();
        frame(text);
        waitForResult();
        // Drains the detail intent started on decoding, so the next read returns the web button's
        // intent.
        shadowOf(capture).getNextStartedActivity();

        capture.findViewById(R.id.capture_scan_by_web).performClick();
        Intent web = shadowOf(capture).getNextStartedActivity();
        assertEquals(BarcodeInfoWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(text, web.getStringExtra("bcInfo"));
        capture.findViewById(R.id.capture_search_by_baidu).performClick();
        Intent baidu = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, baidu.getAction());
        // The scanned text goes URL-encoded into the wd parameter, with ':' as %3A, '/' as %2F,
        // '?' as %3F and '=' as %3D.
        assertEquals("http://www.baidu.com/s?wd=http%3A%2F%2Fposter.example%2Fspring%3Fid%3D1", baidu.getDataString());
        capture.findViewById(R.id.capture_copytoboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) capture.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // Return hides the result and resumes scanning, which the next frame proves by decoding a
        // different code.
        capture.findViewById(R.id.capture_return).performClick();
        assertEquals(View.GONE, capture.findViewById(R.id.result_view).getVisibility());
        frame("6923456789012");
        waitForResult();
        assertEquals("6923456789012", text(R.id.contents_text_view));
    }

    @Test
    public void flashSwitchTurnsTheTorchOnAndOff() throws Exception {
        openCapture();
        View flash = capture.findViewById(R.id.capture_flash_switcher);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        // Each click toggles the camera parameters between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraWithoutFlashHasNoSwitch() {
        // The shadow camera is opened only to reach its parameters object. Removing
        // flash-mode-values there must carry over to the camera the activity opens, as the final
        // assertion relies on.
        Camera probe = Camera.open();
        Camera.Parameters device = probe.getParameters();
        probe.release();
        device.remove("flash-mode-values");
        try {
            openCapture();
        } finally {
            // Put back in finally so later tests see flash modes again even when openCapture()
            // throws.
            device.set("flash-mode-values", "auto,on,off");
        }
        assertEquals(View.GONE, capture.findViewById(R.id.capture_flash_switcher).getVisibility());
    }
}
