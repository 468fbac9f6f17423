package com.elvirix.travel.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvirix.runaway.ApiKeys;
import com.elvirix.travel.util.Log;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

/**
 * Shares the image file "PathFile" on Weibo with the text "WeiboTitle" and the link "AppLink",
 * through the Weibo app or, without it, the SDK's web page; finishes when the share comes back.
 */
public class WBShareActivity extends Activity {

	private static final String TAG = "RunawayWBShare";

	private IWBAPI mWBAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = new TextObject();
		// A missing extra is concatenated as "null". For example, title "Seoul" with no link gives
		// "Seoul null".
		message.textObject.text = getIntent().getStringExtra("WeiboTitle") + " " + getIntent().getStringExtra("AppLink");
		message.imageObject = new ImageObject();
		message.imageObject.setImagePath(getIntent().getStringExtra("PathFile"));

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
							mWBAPI.shareMessage(WBShareActivity.this, message, false);
						}
					});
				}

				@Override
				public void onInitFailure(Exception e) {
					Log.e(TAG, "onInitFailure : " + e);
					// No result is set, so the caller receives RESULT_CANCELED.
					finish();
				}
			});
		} catch (LinkageError e) {
			// The SDK's native library (libsharewind) is built for Android devices only.
			Log.e(TAG, "registerApp : " + e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The callbacks only log. The caller receives RESULT_CANCELED whatever the share's
		// outcome, because no result is ever set.
		mWBAPI.doResultIntent(data, new WbShareCallback() {
			@Override
			public void onComplete() {
				Log.d(TAG, "share complete");
			}

			@Override
			public void onError(UiError error) {
				Log.e(TAG, "share error : " + error.errorMessage);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "share cancel");
			}
		});
		finish();
	}
}
