/*
 * Static wrappers over android.util.Log that put one fixed tag on every message, so all of the
 * app's output can be filtered by that tag.
 */
package com.cd.barcode.util.net;

import android.util.Log;

public class Logcat {
	private final static String LOGTAG = "MaShangKong";
	public final static void e(String nMessage) {
		Log.e(LOGTAG, nMessage);
	}
	public final static void w(String nMessage) {
		Log.w(LOGTAG, nMessage);
	}
	public final static void d(String nMessage) {
		Log.d(LOGTAG, nMessage);
	}
	public final static void i(String nMessage) {
		Log.i(LOGTAG, nMessage);
	}
}
