/*
 * Covers the authorisation binding flow started from the More screen's first list item and
 * provides helpers that other tests reuse. The steps run in order. click starts SinaAuthActivity.
 * authorise runs it until it finishes and reads its VIEW intent. browse requests that address
 * without following redirects. callback resolves the returned URI through the package manager and
 * runs the activity it lands on. The token ends up in the cdsbSinaAccessToken preferences that
 * token reads, and label reads the first item's text, which reports whether a token is bound.
 */
package com.cd.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.barcode.AppTest;
import com.cd.barcode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class SinaBindingTest extends AppTest {

    static SharedPreferences token() {
        // The application's private preferences. The key and value entries hold the two token
        // strings and are both absent when unbound.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cdsbSinaAccessToken", Context.MODE_PRIVATE);
    }

    /** Runs SinaAuthActivity as started by from, plays the browser on the page it opened, and gives the callback URI. */
    static Uri authorise(Activity from) throws Exception {
        Intent auth = shadowOf(from).getNextStartedActivity();
        assertEquals(SinaAuthActivity.class.getName(), auth.getComponent().getClassName());
        ActivityController<SinaAuthActivity> c = Robolectric.buildActivity(SinaAuthActivity.class, auth).setup();
        // The VIEW intent is read only once the auth activity is finishing, by which point it has
        // been started.
        waitFor(() -> c.get().isFinishing());
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return browse(view.getDataString());
    }

    /** The browser's part: visits the authorisation address and gives where it is redirected. */
    public static Uri browse(String address) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so the 302 itself is seen and its Location, the callback
        // URI, is returned instead of being fetched.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        return Uri.parse(con.getHeaderField("Location"));
    }

    /** Opens the callback URI as the system would: the activity the manifest routes the VIEW intent to. */
    static Activity callback(Uri uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        // Resolving through the package manager also checks that the manifest routes the callback
        // URI to SinaOAuthDoneActivity, not just that the activity's code works.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(SinaOAuthDoneActivity.class.getName(), name);
        return Robolectric.buildActivity(SinaOAuthDoneActivity.class, view).setup().get();
    }

    /** Binds through More's first item; returns the More screen. */
    static MoreActivity bind() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more, 0);
        callback(authorise(more));
        return more;
    }

    static void click(MoreActivity more, int item) {
        ListView list = more.findViewById(R.id.list_more);
        // item is passed as both position and id, with no row view. The list does not need to have
        // laid out its children.
        list.performItemClick(null, item, item);
    }

    /** The first item's text as the list shows it. */
    static String label(MoreActivity more) {
        ListView list = more.findViewById(R.id.list_more);
        // getView with no recycled view builds a fresh row, so the label can be read whether or
        // not the list has been drawn.
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    @Test
    public void bindingStoresTheTokenAndARefusedVerifierStoresNothing() throws Exception {
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
        assertEquals("绑定微博（未绑定）", label(more.get()));
        click(more.get(), 0);
        Uri back = authorise(more.get());
        String verifier = back.getQueryParameter("oauth_verifier");

        // Only the verifier is swapped, so the same request arrives with a wrong verifier. The
        // done activity shows the failure toast, stores nothing and finishes.
        Activity done = callback(Uri.parse(back.toString().replace(verifier, "wrong")));
        assertEquals("认证失败，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(token().getString("key", null));
        assertTrue(done.isFinishing());

        // The untouched callback still succeeds after the refused one, so a rejected verifier does
        // not spoil the pending authorisation.
        callback(back);
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals(32, token().getString("key", "").length());
        assertEquals(32, token().getString("value", "").length());
        // The label is checked after a pause and resume of the same screen; that is when it shows
        // the new binding.
        more.pause().resume();
        assertEquals("取消绑定（已绑定新浪微博）", label(more.get()));
    }

    @Test
    public void unbindingRemovesTheToken() throws Exception {
        // The More screen that bind returns is not used. A new one reads the stored token when it
        // is set up and shows the bound label.
        bind();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("取消绑定（已绑定新浪微博）", label(more));
        click(more, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("解除对新浪微博的绑定？", shadowOf(dialog).getMessage());
        // Confirming removes both preference entries, and the same screen's label returns to
        // unbound without a resume.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(token().getString("key", null));
        assertNull(token().getString("value", null));
        assertEquals("绑定微博（未绑定）", label(more));
    }
}
