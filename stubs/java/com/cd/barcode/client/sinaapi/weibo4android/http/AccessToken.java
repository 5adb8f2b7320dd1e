// Stands in for the Weibo SDK's access token (Weibo4J, not shipped with the app): the token a
// signed-in user's calls carry, as HttpClient.getOAuthAccessToken gets it.
package com.cd.barcode.client.sinaapi.weibo4android.http;

import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

public class AccessToken extends OAuthToken {
	private static final long serialVersionUID = 1L;

	AccessToken(Response res) throws WeiboException {
		super(res);
	}
}
