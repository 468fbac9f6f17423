/*
 * Runs Weibo sign-in through the SDK and returns the result to the caller. onCreate registers the
 * app, and authorize starts only after the SDK reports that its init succeeded. The SDK's sign-in
 * screen comes back through onActivityResult, which hands the result to the SDK; the SDK then
 * calls mAuthListener. Each listener path, like a failed init, sets a result and finishes the
 * activity.
 */
package com.elvirix.travel.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvirix.runaway.ApiKeys;
import com.elvirix.travel.util.Log;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

/**
 * Weibo sign-in: RESULT_OK with the user's id ("idstr") and screen name ("nickname"), else
 * RESULT_CANCELED.
 */
public class WBAuthActivity extends Activity {

	private static final String TAG = "RunawayWBAuth";

	private IWBAPI mWBAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWBAPI = WBAPIFactory.createWBAPI(this);
		// The SDK can be used once its init has finished; it reports that from its own thread.
		try {
			mWBAPI.registerApp(this, new AuthInfo(this, ApiKeys.WEIBO_APP_KEY, ApiKeys.WEIBO_REDIRECT_URL,
					ApiKeys.WEIBO_SCOPE), new SdkListener() {
				@Override
				public void onInitSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// authorize opens the Weibo app or a web page, so the call is moved
							// onto the UI thread.
							mWBAPI.authorize(WBAuthActivity.this, mAuthListener);
						}
					});
				}

				@Override
				public void onInitFailure(Exception e) {
					Log.e(TAG, "onInitFailure : " + e);
					// A failed init ends the activity without trying to sign in.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		} catch (LinkageError e) {
			// The SDK's native library (libsharewind) is built for Android devices only.
			Log.e(TAG, "registerApp : " + e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without handing the result to the SDK, mAuthListener is never called and the activity
		// stays open.
		mWBAPI.authorizeCallback(this, requestCode, resultCode, data);
	}

	/**
	 * A field initializer, so the listener exists before onCreate can reach authorize.
	 */
	private WbAuthListener mAuthListener = new WbAuthListener() {
		@Override
		public void onComplete(Oauth2AccessToken token) {
			Log.d(TAG, "onComplete uid : " + token.getUid());
			Intent intent = new Intent();
			// Only the uid and the screen name go back to the caller, not the token itself.
			intent.putExtra("idstr", token.getUid());
			intent.putExtra("nickname", token.getScreenName());
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onError(UiError error) {
			Log.e(TAG, "onError : " + error.errorCode + " " + error.errorMessage);
			setResult(RESULT_CANCELED);
			finish();
		}

		@Override
		public void onCancel() {
			// The user backed out of sign-in.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
}
