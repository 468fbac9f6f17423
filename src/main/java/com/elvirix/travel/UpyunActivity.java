package com.elvirix.travel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.UpYun;
import com.elvirix.runaway.ApiKeys;
import com.elvirix.runaway.GlobalConstant;
import com.elvirix.travel.util.Log;

import java.io.File;

/**
 * Stores the photo that PhotoUploadActivity has processed ("PathFile") in the Upyun bucket, under
 * the path that activity sent as param12: "/user/" or "/photo/" by "mode", then the file's name
 * (<millis>.jpg). The result is RESULT_OK once the file is written, else RESULT_CANCELED.
 */
public class UpyunActivity extends Activity {

	private static final String TAG = "RunawayUpyun";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mode = getIntent().getStringExtra("mode");
		String pathFile = getIntent().getStringExtra("PathFile");
		Log.d(TAG, "mode : " + mode + "  PathFile : " + pathFile);

		// Runs on the pool, like the upload that started this activity.
		new WriteFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mode, pathFile);
	}

	private class WriteFileTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				File file = new File(params[1]);
				// Any mode other than "user" goes to "/photo/". For example, mode "user" with
				// ".../123.jpg" becomes "/user/123.jpg". A null mode or path throws, and the catch
				// below handles it.
				String savePath = (params[0].equals("user") ? "/user/" : "/photo/") + file.getName();
				Log.d(TAG, "writeFile : " + savePath);
				UpYun upyun = new UpYun(ApiKeys.UPYUN_BUCKET, ApiKeys.UPYUN_OPERATOR, ApiKeys.UPYUN_PASSWORD);
				upyun.setApiDomain(GlobalConstant.UPYUN_API_DOMAIN);
				return upyun.writeFile(savePath, file, true);
			} catch (Exception e) {
				e.printStackTrace();
				// Every failure, including a missing extra, ends as RESULT_CANCELED.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "writeFile result : " + result);
			// Never null here, since doInBackground returns only true or false.
			setResult(result ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}
}
