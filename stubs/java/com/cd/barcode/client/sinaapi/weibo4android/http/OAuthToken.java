// Stands in for the Weibo SDK's OAuth token (Weibo4J, not shipped with the app): a token and its
// secret, read from an answer "oauth_token=...&oauth_token_secret=..." or given as two strings.
package com.cd.barcode.client.sinaapi.weibo4android.http;

import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

import oauth.signpost.OAuth;

import java.io.Serializable;

public class OAuthToken implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String token;
	private final String tokenSecret;

	OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	OAuthToken(Response res) throws WeiboException {
		this(field(res, OAuth.OAUTH_TOKEN), field(res, OAuth.OAUTH_TOKEN_SECRET));
		if (token == null || tokenSecret == null)
			throw new WeiboException("no token in the answer: " + res.asString(), res.getStatusCode());
	}

	private static String field(Response res, String name) {
		return OAuth.decodeForm(res.asString()).getFirst(name);
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OAuthToken)) return false;
		OAuthToken that = (OAuthToken) o;
		return token.equals(that.token) && tokenSecret.equals(that.tokenSecret);
	}

	@Override
	public int hashCode() {
		return 31 * token.hashCode() + tokenSecret.hashCode();
	}
}
