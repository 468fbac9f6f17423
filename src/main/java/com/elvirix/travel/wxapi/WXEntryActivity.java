package com.elvirix.travel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvirix.runaway.ApiKeys;
import com.elvirix.travel.AppSharedPreferences;
import com.elvirix.travel.util.Log;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat: "mode" "page" shares the image file "PathFile" to Moments, "friend" to a chat, "login"
 * asks for sign-in. WeChat answers by starting this activity again (onNewIntent, or a new one);
 * onResp then finishes it. A successful sign-in first writes the prefs myname and nickname that
 * LoginActivity reads.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "RunawayWXEntry";

	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true: the SDK talks only to a WeChat app that carries WeChat's signature
		mApi = WXAPIFactory.createWXAPI(this, ApiKeys.WEIXIN_APP_ID, true);
		// Registered before any request is sent.
		mApi.registerApp(ApiKeys.WEIXIN_APP_ID);
		// True when this intent carries WeChat's answer; in that case no new request is made.
		if (mApi.handleIntent(getIntent(), this)) {
			return; // WeChat's answer, handled in onResp
		}

		String mode = getIntent().getStringExtra("mode");
		Log.d(TAG, "mode : " + mode);
		BaseReq req;
		// A mode is required unless the intent is WeChat's answer; without one this line throws.
		if (mode.equals("login")) {
			SendAuth.Req auth = new SendAuth.Req();
			auth.scope = "snsapi_userinfo";
			// WeChat returns this state unchanged in SendAuth.Resp.
			auth.state = TAG;
			req = auth;
		} else {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(getIntent().getStringExtra("PathFile"));
			SendMessageToWX.Req share = new SendMessageToWX.Req();
			// The millisecond suffix gives each request its own transaction.
			share.transaction = "img" + System.currentTimeMillis();
			share.message = new WXMediaMessage(imgObj);
			// Every mode other than "page", "friend" included, shares to a chat.
			share.scene = mode.equals("page") ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			req = share;
		}
		// False when no (genuine) WeChat is installed or it refuses the request: no answer will come.
		if (!mApi.sendReq(req)) {
			Log.e(TAG, "sendReq failed");
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return WeChat's answer from now on.
		setIntent(intent);
		mApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp errCode : " + resp.errCode + " type : " + resp.getType());
		// Share responses and failed or cancelled sign-ins only finish.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
			// WeChat gives the user's openId; it gives no nickname without a server exchange.
			AppSharedPreferences.setStringSharedPreferences(this, "myname", resp.openId);
			// Emptied so a nickname from an earlier sign-in is not kept alongside the new myname.
			AppSharedPreferences.setStringSharedPreferences(this, "nickname", "");
		}
		// Every response finishes the activity, whatever its result.
		finish();
	}
}
