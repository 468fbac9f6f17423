/*
 * Stores and reads single string or long values in Android shared preferences, using the same name
 * both as the preferences file and as the key inside it, so each value lives in a file of its own.
 * Every write goes through an editor and commit(), which writes synchronously before returning.
 * Reads fall back to an empty string or 0 when nothing is stored. Callers pass one of the key
 * constants below as the name.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("deprecation")
public class AppSharedPreferences {
	public static final String LOGINTYPE   			= "logintype";
	public static final String PASSWORD    			= "password";
	public static final String MYNAME      			= "myname";
	public static final String NICKNAME    			= "nickname";

	public static final String CURRENT_COUNTRY_NAME = "current_country_name";
	public static final String CURRENT_CITY_NAME 	= "current_city_name";
	public static final String CURRENT_WEATHER 	    = "current_weather";
	public static final String TODAY_WEATHER 	    = "today_weather";
	
	public static final String LOCATION_START_TIME = "location_start_time";

	public static final String ATTRACTIONID = "attractionID";
	public static final String ATTRACTIONNAME = "attractionName";


	/**
	 * The name must match the one used by the set call, since it selects both the file and the key
	 * to remove.
	 */
	public static void removeStringSharedPreferences(Activity context, String name) {
		
		SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.remove(name);
		prefEditor.commit();
		
	}

	public static void setStringSharedPreferences(Activity context,
			String name, String value) {
		
		SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString(name, value);
		prefEditor.commit();
		
	}

	/**
	 * Returns "" both for a stored empty string and for a key never written, so callers can't tell
	 * the two apart.
	 */
	public static String getStringSharedPreferences(Activity context, String name) {
		String rtn_value = "";
		SharedPreferences sharedPref = context.getSharedPreferences(
				name, Context.MODE_MULTI_PROCESS);
		rtn_value = sharedPref.getString(name, "");
		return rtn_value;
	}

	/**
	 * The Long is unboxed for putLong, so a null value throws NullPointerException before anything
	 * is written.
	 */
	public static void setLongSharedPreferences(Activity context,
			String name, Long value) {
		
		SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putLong(name, value);
		prefEditor.commit();
		
	}

	/**
	 * Returns 0 both for a stored 0 and for a key never written.
	 */
	public static Long getLongSharedPreferences(Activity context, String name) {
		Long rtn_value = 0L;
		SharedPreferences sharedPref = context.getSharedPreferences(
				name, Context.MODE_MULTI_PROCESS);
		rtn_value = sharedPref.getLong(name, 0);
		return rtn_value;
	}
}
