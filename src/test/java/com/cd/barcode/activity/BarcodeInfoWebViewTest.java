/*
 * Checks that BarcodeInfoWebView loads a scanned web address and steps back and forward through
 * history with its buttons. It also checks that a video recorded through the page's videoplayer
 * script bridge is started, and that scanned text which is not a web address is refused.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

public class BarcodeInfoWebViewTest extends AppTest {

    @Test
    public void loadsTheAddressMovesThroughHistoryAndPlaysThePagesVideo() throws Exception {
        String page = "http://poster.example/spring";
        String link = "http://poster.example/spring/video";
        String video = "http://127.0.0.1:" + port + "/files/spring.mp4";
        BarcodeInfoWebView activity = Robolectric.buildActivity(BarcodeInfoWebView.class,
                new Intent().putExtra("bcInfo", page)).setup().get();
        WebView webView = activity.findViewById(R.id.barcode_webview);
        ShadowWebView browser = shadowOf(webView);
        assertEquals(page, browser.getLastLoadedUrl());

        // History is filled by hand because the shadow WebView loads nothing. Going back from the
        // second entry must land on the first.
        browser.pushEntryToHistory(page);
        browser.pushEntryToHistory(link);
        activity.findViewById(R.id.barcode_webview_goback).performClick();
        assertEquals(page, webView.getOriginalUrl());
        activity.findViewById(R.id.barcode_webview_goforward).performClick();
        assertEquals(link, webView.getOriginalUrl());

        Object player = browser.getJavascriptInterface("videoplayer");
        Method play = player.getClass().getMethod("play", String.class);
        // The bridge object's class may not be public, so the method is made accessible before it
        // is invoked by reflection.
        play.setAccessible(true);
        play.invoke(player, video);
        // The player starts only when a page finishes loading after play has recorded an address.
        // The second onPageFinished must start nothing, so a recorded address is not reused.
        browser.getWebViewClient().onPageFinished(webView, link);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VedioPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video, next.getStringExtra("vedioUrl"));
        browser.getWebViewClient().onPageFinished(webView, page);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // File access in the web view must stay off.
        assertFalse(webView.getSettings().getAllowFileAccess());
    }

    @Test
    public void scannedTextThatIsNoWebAddressIsNotLoaded() {
        // A file address is refused: nothing is loaded and the screen finishes.
        BarcodeInfoWebView activity = Robolectric.buildActivity(BarcodeInfoWebView.class,
                new Intent().putExtra("bcInfo", "file:///sdcard/cdbarcode/page.html")).setup().get();
        assertNull(shadowOf((WebView) activity.findViewById(R.id.barcode_webview)).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }
}
