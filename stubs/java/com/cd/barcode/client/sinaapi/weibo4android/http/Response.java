// Stands in for the Weibo SDK's HTTP answer (Weibo4J, not shipped with the app): the status code
// and the body text of one answer, read whole.
package com.cd.barcode.client.sinaapi.weibo4android.http;

import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Response {
	private final int statusCode;
	private final String body;

	Response(HttpURLConnection con) throws IOException {
		statusCode = con.getResponseCode();
		InputStream in = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
		}
		body = out.toString("UTF-8");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return body;
	}

	/**
	 * Gives Android's org.json object, not one of the SDK's bundled JSON classes.
	 */
	public JSONObject asJSONObject() throws WeiboException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
	}
}
