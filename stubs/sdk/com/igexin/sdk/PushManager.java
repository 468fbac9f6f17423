// Stand-in for the Getui push SDK's PushManager, which no registry serves. The push service is
// not here: initialize only logs. Push messages reach the app's PushReceiver as broadcasts.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushManager";

    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getPackageName() + " : no push service here");
    }
}
