/*
 * Shows a full-screen splash layout and then closes itself after a delay picked from the mobile
 * network class reported by Utils. With no active network it shows a toast and finishes at once,
 * without setting any layout.
 */
package com.elvirix.travel.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.elvirix.travel.R;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;

public class SplashActivity extends Activity {
	private static final String TAG = "RunawaySplash";
	/**
	 * Delay in milliseconds; it stays 5000 on non-mobile connections and on mobile classes below
	 * 3.
	 */
	private int SPLASH_TIME = 5000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Splash starts");

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// Check the mobile network status
		// If available, just set SPLASH_TIME
		// Otherwise, request to open mobile network
		if (activeNetwork == null) {
			Log.e(TAG, "should open network on the device");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG)
					.show();

			finish(); // Only this activity is finished
		} else {
			// Check if the type of connectivity is mobile (0)
			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				Utils utils = new Utils();

				// For example, class 4 or above keeps 5000 ms, class 3 gives 10000 ms, and class 2
				// keeps 5000 ms but also shows a toast asking for a faster network.
				if (utils.getNetworkClass(this) >= 4) {
					SPLASH_TIME = 5000;
				} else if (utils.getNetworkClass(this) == 3) {
					SPLASH_TIME = 10000;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.faster_network_connect_request),
							Toast.LENGTH_LONG).show();
				}
			}

			// hide the status bar
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.splash);

			// The posted runnable only logs and finishes this activity; it does not start another
			// one.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Log.i(TAG, "Splash finish");

					finish();
				}
			}, SPLASH_TIME);
		}
	}
}
