/*
 * Routes push broadcasts by the integer "action" extra. Action 10001 turns the payload into an
 * activity launch, 10002 logs the client id, and any other value is ignored.
 */
package com.elvirix.travel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvirix.travel.util.Log;

public class PushReceiver extends BroadcastReceiver {
	
	private static final String TAG = "RunawayPushReceiver";

	public PushReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i(TAG, "PushReceiver starts");

		Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));

		// A missing "action" key reads as 0 and falls to the default branch.
		switch (bundle.getInt("action")) {

		// The payload is expected as "kind:name", e.g. "city:X" opens ChinaMainActivity in mode
		// "city" with cityname X.
		case 10001: // message data
			byte[] payload = bundle.getByteArray("payload");
			Intent newIntent;
			
			if (payload != null) {
				try {
					// Decoded with the platform default charset.
					String payload_data = new String(payload);
					// Text before the first colon selects the target and text after it is the
					// name; for "a:b:c" only "b" is used. A payload without a colon makes
					// splitted[1] throw, and the catch below opens MainActivity.
					String[] splitted = payload_data.split(":");
					Log.d(TAG, "Got Payload[0](PushActivity): " + splitted[0].trim());
					Log.d(TAG, "Got Payload[1](PushNum): " + splitted[1].trim());
					if (splitted[0].equals("attraction")) {
						newIntent = new Intent(context, AttractionActivity.class);
						newIntent.putExtra("name", splitted[1].toString());
						newIntent.putExtra("id", "");
					} else if (splitted[0].equals("city")) {
						newIntent = new Intent(context, ChinaMainActivity.class);
						newIntent.putExtra("mode", "city");
						newIntent.putExtra("cityname", splitted[1].toString());
					} else if (splitted[0].equals("province")) {
						newIntent = new Intent(context, ChinaMainActivity.class);
						newIntent.putExtra("mode", "province");
						newIntent.putExtra("provincename", splitted[1].toString());
					} else {
						newIntent = new Intent(context, MainActivity.class);
					}
					// NEW_TASK is required because a receiver's context is not an activity.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);

				} catch (Exception e) { // invalid payload uses default MainActivity
					e.printStackTrace();
					newIntent = new Intent(context, MainActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				}
			} else { // empty payload uses default MainActivity
				newIntent = new Intent(context, MainActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(newIntent);
			}
			break;

		// The client id is only logged here, not stored.
		case 10002: // client id
			String cid = bundle.getString("clientid");
			Log.d(TAG, "ClientId: " + cid);
			break;

		default:
			break;
		}
	}
		
}
