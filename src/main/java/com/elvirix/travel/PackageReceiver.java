/*
 * Logs whether a package was installed, removed or replaced when the matching broadcast arrives.
 * Other actions are ignored, and nothing besides logging is done.
 */
package com.elvirix.travel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvirix.travel.util.Log;

/**
 * @Description: 监听设备应用列表更变
 *
 */
public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "RunawayPackageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			Log.d(TAG, "package is installed");

		}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
			Log.d(TAG, "package is uninstalled");

		}else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){
			Log.d(TAG, "package is updated");

		}
	}
}
