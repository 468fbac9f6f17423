/*
 * Holds getNetworkClass, which turns TelephonyManager's current network type into a generation
 * number through one switch.
 */
package com.elvirix.travel.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Has no state; callers create an instance only to call getNetworkClass.
 */
public class Utils {

	private static final String TAG = "RunawayUtils";

	/**
	 * The generation of the current mobile network: 2, 3, 4 (5 for NR), or 0 when there is none
	 * or its type is unknown.
	 */
	public int getNetworkClass(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The data network's type constant. For example, NETWORK_TYPE_HSPAP falls in the third
		// group and gives 3.
		int networkType = telephonyManager.getNetworkType();
		int networkClass;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			networkClass = 2;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			networkClass = 3;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
		// IWLAN is counted with LTE as 4.
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			networkClass = 4;
			break;
		case TelephonyManager.NETWORK_TYPE_NR:
			networkClass = 5;
			break;
		// Covers NETWORK_TYPE_UNKNOWN and any type not listed above.
		default:
			networkClass = 0;
		}
		Log.d(TAG, "networkType : " + networkType + "  networkClass : " + networkClass);
		return networkClass;
	}
}
