/*
 * Exercises parts of the bundled Weibo client: Trend parsing, the JSONStringer builder, and the
 * OAuth exchange of a request token for an access token against the local server on port. The
 * OAuth test sets the consumer key and secret as system properties before any HttpClient call. It
 * then follows each authorization URL through SinaBindingTest.browse, which returns the callback
 * URI carrying the verifier.
 */
package com.cd.barcode.client.sinaapi.weibo4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.cd.barcode.AppTest;
import com.cd.barcode.activity.SinaAuthActivity;
import com.cd.barcode.activity.SinaBindingTest;
import com.cd.barcode.client.sinaapi.weibo4android.http.AccessToken;
import com.cd.barcode.client.sinaapi.weibo4android.http.HttpClient;
import com.cd.barcode.client.sinaapi.weibo4android.http.RequestToken;
import com.cd.barcode.client.sinaapi.weibo4android.org.json.JSONStringer;

import org.json.JSONObject;
import org.junit.Test;

public class SdkTest extends AppTest {

    @Test
    public void trendReadsNameAndOptionalQuery() throws Exception {
        Trend trend = new Trend(new JSONObject("{\"name\":\"扫码\",\"query\":\"%E6%89%AB%E7%A0%81\"}"));
        assertEquals("扫码", trend.getName());
        assertEquals("%E6%89%AB%E7%A0%81", trend.getQuery());
        // Both a missing query and an explicit JSON null give null, not the text "null".
        assertNull(new Trend(new JSONObject("{\"name\":\"a\"}")).getQuery());
        assertNull(new Trend(new JSONObject("{\"name\":\"a\",\"query\":null}")).getQuery());
    }

    @Test
    public void jsonStringerBuildsBalancedTextOnly() throws Exception {
        assertEquals("{\"JSON\":\"Hello, World!\"}",
                new JSONStringer().object().key("JSON").value("Hello, World!").endObject().toString());
        assertEquals("[1,{\"a\":true,\"b\":[]},null]", new JSONStringer().array().value(1).object().key("a")
                .value(true).key("b").array().endArray().endObject().value(null).endArray().toString());
        // The outer array is never closed, so the text is unbalanced and toString() gives null
        // instead of partial JSON.
        assertNull(new JSONStringer().array().object().endObject().toString());
    }

    @Test
    public void requestTokenIsTradedForAnAccessTokenWithTheVerifier() throws Exception {
        System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
        System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
        RequestToken refused = new HttpClient().getOAuthRequestToken(SinaAuthActivity.CALLBACK_URL);
        // The authorization URL is browsed as in a normal login, so the refusal below comes from
        // the bad verifier alone.
        SinaBindingTest.browse(refused.getAuthorizationURL());
        try {
            refused.getAccessToken("wrong");
            fail();
        } catch (WeiboException e) {
            // The refusal surfaces as a WeiboException carrying the HTTP status 401, not as a
            // token.
            assertEquals(401, e.getStatusCode());
        }

        RequestToken request = new HttpClient().getOAuthRequestToken(SinaAuthActivity.CALLBACK_URL);
        // The URL points at the local server on the test port and carries the request token as
        // oauth_token.
        assertEquals("http://127.0.0.1:" + port + "/oauth/authorize?oauth_token=" + request.getToken(),
                request.getAuthorizationURL());
        // Browsing returns the URI the flow redirects to; its oauth_verifier parameter is the
        // verifier traded below.
        Uri back = SinaBindingTest.browse(request.getAuthorizationURL());
        assertTrue(back.toString().startsWith(SinaAuthActivity.CALLBACK_URL));
        AccessToken access = request.getAccessToken(back.getQueryParameter("oauth_verifier"));
        // The exchange yields a new 32-character token rather than echoing the request token.
        assertEquals(32, access.getToken().length());
        assertNotEquals(request.getToken(), access.getToken());
    }
}
