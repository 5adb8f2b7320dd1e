// Stands in for the Weibo SDK's exception (Weibo4J, not shipped with the app): a failed call, with
// the HTTP status of the answer, or -1 when there was no answer.
package com.cd.barcode.client.sinaapi.weibo4android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public WeiboException(Exception cause) {
		super(cause);
		this.statusCode = -1;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
