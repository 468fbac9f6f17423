/*
 * Shows a dialog that tells the user of a newer version, using the given update text. OK opens the
 * stored link with whatever app handles ACTION_VIEW for it, and Cancel only dismisses the dialog.
 * Nothing is checked here: the caller decides that an update exists and passes in the link and the
 * text.
 */
package com.elvirix.travel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvirix.travel.util.Log;

/**
 * Tells the user that a newer version exists: shows its update text, and on OK opens the app's
 * download link.
 */
public class UpdateManager {

	private static final String TAG = "RunawayUpdateManager";

	private Context mContext;
	private String mAppLink;
	private String mUpdateContent;

	public UpdateManager(Context context, String appLink, String updateContent) {
		mContext = context;
		mAppLink = appLink;
		mUpdateContent = updateContent;
	}

	public void checkUpdateInfo() {
		Log.d(TAG, "checkUpdateInfo appLink : " + mAppLink);
		// The dialog needs a window, so mContext must be an Activity context rather than the
		// application context.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.hint));
		builder.setMessage(mUpdateContent);
		builder.setPositiveButton(mContext.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAppLink)));
					}
				});
		builder.setNegativeButton(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Empty on purpose: the button only closes the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
}
