// Stands in for the Weibo SDK's HTTP layer (Weibo4J, not shipped with the app): sends Weibo's calls
// and the OAuth 1.0a token requests over HttpURLConnection, each signed with HMAC-SHA1 by signpost
// for the app's consumer key and secret (system properties weibo4j.oauth.consumerKey and
// weibo4j.oauth.consumerSecret) and the current token. The API's address is the system property
// weibo.base.url, "http://api.t.sina.com.cn/" by default, read at each call.
package com.cd.barcode.client.sinaapi.weibo4android.http;

import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient implements Serializable {
	private static final long serialVersionUID = 1L;
	private String token;
	private String tokenSecret;

	private static String base() {
		return System.getProperty("weibo.base.url", "http://api.t.sina.com.cn/");
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getAuthorizationURL() {
		return base() + "oauth/authorize";
	}

	public String getAuthenticationRL() {
		return base() + "oauth/authenticate";
	}

	/** Asks for a request token; after authorisation the user's browser goes on to callbackURL. */
	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		setToken(null, null);
		return new RequestToken(post("oauth/request_token", OAuth.OAUTH_CALLBACK, callbackURL), this);
	}

	/** Trades an authorised request token and its verifier for an access token, which later calls carry. */
	public AccessToken getOAuthAccessToken(RequestToken requestToken, String pin) throws WeiboException {
		setToken(requestToken.getToken(), requestToken.getTokenSecret());
		AccessToken accessToken = new AccessToken(post("oauth/access_token", OAuth.OAUTH_VERIFIER, pin));
		setToken(accessToken.getToken(), accessToken.getTokenSecret());
		return accessToken;
	}

	public Response get(String path) throws WeiboException {
		return send(path, null, null, null);
	}

	/** A form POST of name, value pairs; oauth_ parameters go in the Authorization header instead. */
	public Response post(String path, String... params) throws WeiboException {
		return send(path, params, null, null);
	}

	/** A multipart/form-data POST of name, value pairs and a file as the part fileName. */
	public Response upload(String path, String fileName, File file, String... params) throws WeiboException {
		return send(path, params, fileName, file);
	}

	private Response send(String path, String[] params, String fileName, File file) throws WeiboException {
		try {
			// Form parameters are signed with the OAuth ones; a multipart body is not signed.
			HttpParameters signed = new HttpParameters();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String boundary = "weibo" + Long.toHexString(System.nanoTime());
			if (params != null) {
				for (int i = 0; i < params.length; i += 2) {
					String name = params[i], value = params[i + 1];
					if (name.startsWith("oauth_") || file == null)
						signed.put(name, value, true);
					if (name.startsWith("oauth_"))
						continue;
					if (file == null) {
						body.write(((body.size() == 0 ? "" : "&") + OAuth.percentEncode(name) + "="
								+ OAuth.percentEncode(value)).getBytes("UTF-8"));
					} else {
						body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
								+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
					}
				}
			}
			if (file != null) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileName
						+ "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;)
					body.write(buf, 0, n);
				in.close();
				body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}

			HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
			if (params != null)
				con.setRequestMethod("POST");
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(
					System.getProperty("weibo4j.oauth.consumerKey"),
					System.getProperty("weibo4j.oauth.consumerSecret"));
			consumer.setTokenWithSecret(token, tokenSecret);
			consumer.setAdditionalParameters(signed);
			consumer.sign(con);
			if (params != null) {
				// Set after signing: signpost would look for a form body in the connection, which
				// has none to give; the form parameters are signed above.
				con.setRequestProperty("Content-Type", file == null ? OAuth.FORM_ENCODED
						: "multipart/form-data; boundary=" + boundary);
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				body.writeTo(out);
				out.close();
			}
			Response res = new Response(con);
			// Weibo4J's client throws for every status but 200; here any answer below 300 is
			// returned.
			if (res.getStatusCode() >= 300)
				throw new WeiboException(res.asString(), res.getStatusCode());
			return res;
		} catch (IOException e) {
			throw new WeiboException(e);
		} catch (OAuthException e) {
			throw new WeiboException(e);
		}
	}
}
