package com.elvirix.travel.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per installation: made on the first call and kept in the app's preferences, so it stays
 * the same until the app's data is cleared.
 */
public class Uuid {

	private static final String TAG = "RunawayUuid";
	private static final String PREF_NAME = "uuid";

	public static String id(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// The same name serves as both the preferences file and the key.
		String id = sharedPref.getString(PREF_NAME, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id survives even if the process ends right
			// after.
			sharedPref.edit().putString(PREF_NAME, id).commit();
			Log.d(TAG, "new installation id : " + id);
		}
		return id;
	}
}
