package com.elvirix.travel.util;

/**
 * The app's logging, over android.util.Log. A null message is logged as "null" instead of
 * failing, since callers pass values such as an exception's getMessage().
 */
public class Log {

	public static void v(String tag, String msg) {
		// With msg typed String, String.valueOf(Object) is chosen, which turns null into "null";
		// the char[] overload would throw instead.
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
