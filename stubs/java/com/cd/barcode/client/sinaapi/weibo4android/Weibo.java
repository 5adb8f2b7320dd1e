// Stands in for the Weibo SDK's client class (Weibo4J, not shipped with the app): only the calls
// that FollowActivity and SinaShareActivity make, sent through http.HttpClient.
package com.cd.barcode.client.sinaapi.weibo4android;

import com.cd.barcode.client.sinaapi.weibo4android.http.HttpClient;

import org.json.JSONObject;

import java.io.File;

public class Weibo {
	// The app's credentials at Sina; the activities copy them into the system properties
	// weibo4j.oauth.consumerKey and weibo4j.oauth.consumerSecret, where HttpClient reads them.
	public static final String CONSUMER_KEY = "cdsb_app_key";
	public static final String CONSUMER_SECRET = "cdsb_app_secret";

	private final HttpClient http = new HttpClient();

	public void setToken(String token, String tokenSecret) {
		http.setToken(token, tokenSecret);
	}

	public User showUser(String id) throws WeiboException {
		return new User(http.get("users/show.json?user_id=" + id).asJSONObject());
	}

	/** The relation between the caller (source) and the user targetId (target). */
	public JSONObject showFriendships(String targetId) throws WeiboException {
		return http.get("friendships/show.json?target_id=" + targetId).asJSONObject();
	}

	/** Follows the user id and returns that user as it is now. */
	public User createFriendshipByUserid(String id) throws WeiboException {
		return new User(http.post("friendships/create.json", "user_id", id).asJSONObject());
	}

	/** Stops following the user id and returns that user as it is now. */
	public User destroyFriendship(String id) throws WeiboException {
		return new User(http.post("friendships/destroy.json", "user_id", id).asJSONObject());
	}

	/** Posts a status with a picture; the text goes as the app gives it (SinaShareActivity URL-encodes it). */
	public void uploadStatus(String status, File picture) throws WeiboException {
		http.upload("statuses/upload.json", Constants.UPLOAD_MODE, picture, "status", status);
	}
}
