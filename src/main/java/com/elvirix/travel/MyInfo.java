/*
 * Holds device, network, location and app details as public static strings shared across the
 * process; nothing in this class assigns them.
 */
package com.elvirix.travel;

public class MyInfo
{
	/* variables set */
	public static String myname;
	
	public static String net_type;
	public static String imei;
	public static String device_model;
	public static String uuid;
	public static String cellular;
	public static String phone_no;
	public static String net_operator;
	public static String sim_country;
	
	public static String wifi_mac;
	
	public static String current_country;
	public static String current_city;
	public static String app_name;
	public static String app_ver;
	public static String sdk_version;
	public static String language;
	/**
	 * Display sizes and coordinates are kept as strings, like every other field here.
	 */
	public static String display_width;
	public static String display_height;
	public static String latitude;
	public static String longitude;
}
