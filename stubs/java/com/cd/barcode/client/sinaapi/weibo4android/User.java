// Stands in for the Weibo SDK's user (Weibo4J, not shipped with the app): the fields FollowActivity
// shows, read from a users/show answer.
package com.cd.barcode.client.sinaapi.weibo4android;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public class User {
	private final String screenName;
	private final String statusText;
	private final String location;
	private final String description;
	private final int followersCount;
	private final int friendsCount;
	private final int statusesCount;
	private final URL profileImageURL;

	User(JSONObject json) throws WeiboException {
		try {
			screenName = json.getString("screen_name");
			// The latest status is absent for a user who has posted nothing.
			JSONObject status = json.optJSONObject("status");
			statusText = status == null ? null : status.getString("text");
			location = json.optString("location");
			description = json.optString("description");
			followersCount = json.getInt("followers_count");
			friendsCount = json.getInt("friends_count");
			statusesCount = json.getInt("statuses_count");
			profileImageURL = new URL(json.getString("profile_image_url"));
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (MalformedURLException e) {
			throw new WeiboException(e);
		}
	}

	public String getScreenName() {
		return screenName;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public URL getProfileImageURL() {
		return profileImageURL;
	}
}
