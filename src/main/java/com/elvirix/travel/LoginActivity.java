/*
 * Runs the login screen: email login and registration, password recovery, sign-in through two
 * third-party activities started for a result, and choosing a profile picture from the camera or
 * gallery. Button taps land in onClick, which posts form-encoded fields through AQuery and handles
 * the JSON reply in callbacks. On success those callbacks write the account to
 * AppSharedPreferences and finish with RESULT_OK. mCurPhotoPath is the state shared by these
 * flows: it is set from the server image's file name or from a camera or gallery file path, and it
 * survives recreation through the saved instance state. After a registration, it decides whether
 * upload_noimage runs or PhotoUploadActivity is started. onActivityResult routes each request code
 * back into the right flow.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.runaway.PhotoProcess;
import com.elvirix.runaway.image.AlbumStorageDirFactory;
import com.elvirix.runaway.image.BaseAlbumDirFactory;
import com.elvirix.runaway.image.FroyoAlbumDirFactory;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.weibo.WBAuthActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	private String TAG = "RunawayLogin";
	
	private Integer mDeviceWidth;
	private Integer mDeviceHeight = 0;
	/**
	 * Target size of the user icon. onCreate sets right to a quarter of the screen width and
	 * bottom to three quarters of that. Every image callback scales bitmaps to these two values,
	 * and the pre-Jelly Bean path also hands the rectangle to ImageHelper.
	 */
	private RectF mRectFUserIcon = new RectF(0, 0, 0, 0);
	
	private EditText mEdittxtLoginID;
	private EditText mEdittxtPassword;
	private EditText mEdittxtNickName;
	private ImageButton mImgbtnLogin;
	private ImageButton mImgbtnRegister;
	private ImageView mImgviewUser;
	private Button mBtnUserImageUpload;
	private Button mBtnPasswordLost;
	
	private ImageButton mImgbtnWeiboLogin;
	private ImageButton mImgbtnWeixinLogin;
	
	/**
	 * mLoginID and mPassword are copied from the fields on each login or register tap. The
	 * asynchronous callbacks then store the values that were actually sent, even if the user edits
	 * the fields while the request is running.
	 */
	private String mLoginID;
	private String mPassword;
	
	String mUrl = null;
	/**
	 * Event notice text from a successful registration. It is kept in fields because, after
	 * PhotoUploadActivity returns, onActivityResult still needs it to choose between showing the
	 * notice and finishing; an empty title means no notice.
	 */
	String mEventtitle = "";
	String mEventmsg = "";
	
	private AQuery mAQuery = null;

	/**
	 * The three photo request codes must stay distinct from each other and from the three
	 * *_REGISTER_REQUEST codes below, since onActivityResult tells all six flows apart by value
	 * alone.
	 */
	private static final int REQ_CODE_SELECT_PHOTO = 101;
	private static final int REQ_CODE_TAKE_PHOTO = 100;
	private static final int REQ_CODE_UPLOAD_PHOTO = 102;

	private static final String IMG_FILE_PREFIX = "Camera_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	/**
	 * Empty until one of the flows sets it. findView fetches the server image only while it is
	 * empty or contains "default". After a registration, a value containing "default" goes to
	 * upload_noimage, and any other value is handed to PhotoUploadActivity as a file path.
	 */
	private String mCurPhotoPath = "";
	/**
	 * Reassigned on every getGalleryDir call, according to the SDK level.
	 */
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	PhotoProcess mPhotoProcess;
	/**
	 * A single dialog reused for the photo-source menu. It is created once in onCreate, shown by
	 * showUploadPopupMenu, and dismissed only when a camera or gallery result comes back.
	 */
	Dialog mBuilder;
	
	TextView mTxtViewTitle;
	ImageButton mAppIcon;
	
	private Dialog mNoticeDialog;
	
	InputMethodManager mInputMethodManager; 
	
	/**
	 * These strings are sent as the "type" form field and stored under "logintype", so the server
	 * and later readers of the preferences see the same values.
	 */
	static final String TYPE_WEIBO = "weibo";
	static final String TYPE_WEIXIN = "weixin";
	static final String TYPE_EMAIL = "email";
	static final int WEIBO_REGISTER_REQUEST = 3;
	static final int WEIXIN_REGISTER_REQUEST = 2;
	static final int EMAIL_REGISTER_REQUEST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		Log.i(TAG, "Login starts");

		// The path must be restored before findView runs, because findView skips the server image
		// fetch when a local photo path was saved; otherwise a photo chosen before recreation
		// would be replaced.
		if (savedInstanceState != null) {
			mCurPhotoPath = savedInstanceState.getString("mCurPhotoPath");
			Log.d(TAG, "mCurPhotoPath: " + mCurPhotoPath);
		}
		findTitleView();
		mAQuery = new AQuery(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        mDeviceWidth = displayMetrics.widthPixels;
        mDeviceHeight = displayMetrics.heightPixels;
        
        // For example, a 1080-pixel-wide screen gives right = 270 and bottom = 202.5; the (int)
        // casts in the image callbacks then scale to 270 x 202.
        mRectFUserIcon.right = mDeviceWidth/4;
        mRectFUserIcon.bottom = mRectFUserIcon.right*3.0f/4.0f;
        
        // Created once here, so every showUploadPopupMenu call reuses the same dialog instead of
        // stacking new ones.
        mBuilder = new Dialog(this);

		mPhotoProcess = new PhotoProcess();

		findView();
	}
	
	/**
	 * Sets the title and makes the app icon close the screen. Because setResult is never called on
	 * this path, the caller receives the default RESULT_CANCELED.
	 */
	private void findTitleView() {
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(getString(R.string.register_login));
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Binds every widget and wires the click handlers. The server user image is requested right
	 * away unless mCurPhotoPath already holds a locally chosen photo.
	 */
	private void findView() {
		mImgbtnLogin = (ImageButton) findViewById(R.id.imgbtnLogin);
		mImgbtnLogin.setOnClickListener(this);

		mImgbtnRegister = (ImageButton) findViewById(R.id.imgbtnRegister);
		mImgbtnRegister.setOnClickListener(this);

		mImgviewUser = (ImageView) findViewById(R.id.imgviewUser);
		//尚未选择本地图片时，从服务器取得用户图片
		if(mCurPhotoPath.equals("") || mCurPhotoPath.contains("default")){
			startHttpClient_userimage();
		}

		mBtnUserImageUpload = (Button) findViewById(R.id.btnUserImageUpload);
		mBtnUserImageUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showUploadPopupMenu(v);
			}
		});

		mBtnPasswordLost = (Button) findViewById(R.id.btnPasswordLost);
		mBtnPasswordLost.setOnClickListener(this);

		mEdittxtLoginID = (EditText) findViewById(R.id.editTxtUsername);
		mEdittxtLoginID.setHint(getString(R.string.email));
		mEdittxtLoginID.setTextColor(getResources().getColor(R.color.text_inedittext_color));
		// The listener returns true for every event, so the EditText's own touch handling never
		// runs. This handler therefore does the work itself on ACTION_UP: it shows the keyboard,
		// clears placeholder text, places the caret and requests focus.
		mEdittxtLoginID.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				@SuppressWarnings("unchecked")

				Class c = v.getClass();
				if (event.getAction() == MotionEvent.ACTION_DOWN && mEdittxtLoginID.getClass() == c) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.showSoftInput(mEdittxtLoginID, 0);
					if(mEdittxtLoginID.getClass() == c){
						// If the field still shows the login_username placeholder as real text, it
						// is cleared and the text colour switches to black. Otherwise the tap
						// position is turned into a caret offset.
						if(mEdittxtLoginID.getText().toString().equals(getResources().getString(R.string.login_username))){
							mEdittxtLoginID.setText("");
							mEdittxtLoginID.setTextColor(getResources().getColor(R.color.black));
						} else {
							EditText edittext = (EditText)v;
							Layout layout = edittext.getLayout();
							// The scroll offset is added so that a tap on a scrolled field maps to
							// the right character; only the first layout line is examined. Tapping
							// right of the last character (x beyond getLineMax) places the caret
							// at the hit offset. Tapping inside the text places it one position
							// before the hit offset. Offset 0 leaves the selection unchanged.
							float x = event.getX() + mEdittxtLoginID.getScrollX();
							int offset = layout.getOffsetForHorizontal(0, x);
							if (offset > 0) {
								// 此处判断是否点击了EditText中文本
								if (x > layout.getLineMax(0))
									// 无文本
									mEdittxtLoginID.setSelection(offset);
								// 点击了文本，但是不包括文本结尾
								else
									mEdittxtLoginID.setSelection(offset - 1);
							}
						}
					}
					// Needed because the event is consumed above, so the field would not gain
					// focus by itself.
					mEdittxtLoginID.requestFocus();
				}
				return true;
			}
		});

		mEdittxtPassword = (EditText) findViewById(R.id.editTxtPassword);
		mEdittxtPassword.setHint(getString(R.string.input_password));
		mEdittxtPassword.setTextColor(getResources().getColor(R.color.text_inedittext_color));
		mEdittxtPassword.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("unchecked")
			public boolean onTouch(View v, MotionEvent event) {

				Class c = v.getClass();
				if (event.getAction() == MotionEvent.ACTION_DOWN && mEdittxtPassword.getClass() == c) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.showSoftInput(mEdittxtPassword, 0);

					if(mEdittxtPassword.getClass() == c){
						if(mEdittxtPassword.getText().toString().equals(getResources().getString(R.string.login_password))){
							mEdittxtPassword.setText("");
							mEdittxtPassword.setTextColor(getResources().getColor(R.color.black));
							// Once the placeholder is cleared, the input type switches to a
							// password type, so characters typed from then on are masked.
							mEdittxtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
						} 
						else {
							EditText edittext = (EditText)v;
							Layout layout = edittext.getLayout();
							float x = event.getX() + mEdittxtPassword.getScrollX();
							int offset = layout.getOffsetForHorizontal(0, x);
							if (offset > 0) {
								// 此处判断是否点击了EditText中文本
								if (x > layout.getLineMax(0))
									// 无文本
									mEdittxtPassword.setSelection(offset);
								// 点击了文本，但是不包括文本结尾
								else
									mEdittxtPassword.setSelection(offset - 1);
							}
						}
					}
					mEdittxtPassword.requestFocus();
				}
				return true;
			}
		});
		
		mEdittxtNickName = (EditText) findViewById(R.id.editTxtNickName);
		mEdittxtNickName.setHint("guest1001");
		mEdittxtNickName.setTextColor(getResources().getColor(R.color.text_inedittext_color));
		mEdittxtNickName.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("unchecked")
			public boolean onTouch(View v, MotionEvent event) {

				Class c = v.getClass();
				if (event.getAction() == MotionEvent.ACTION_DOWN && mEdittxtNickName.getClass() == c) {

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.showSoftInput(mEdittxtNickName, 0);

					if(mEdittxtNickName.getClass() == c){
						// The nickname field is compared with the same login_username placeholder
						// as the login field.
						if(mEdittxtNickName.getText().toString().equals(getResources().getString(R.string.login_username))){
							mEdittxtNickName.setText("");
							mEdittxtNickName.setTextColor(getResources().getColor(R.color.black));
						} 
						else {
							EditText edittext = (EditText)v;
							Layout layout = edittext.getLayout();
							float x = event.getX() + mEdittxtNickName.getScrollX();
							int offset = layout.getOffsetForHorizontal(0, x);
							if (offset > 0) {
								// 此处判断是否点击了EditText中文本
								if (x > layout.getLineMax(0))
									// 无文本
									mEdittxtNickName.setSelection(offset);
								// 点击了文本，但是不包括文本结尾
								else
									mEdittxtNickName.setSelection(offset - 1);
							}
						}
					}
					mEdittxtNickName.requestFocus();
				}
				return true;
			}
		});
		
		mImgbtnWeixinLogin = (ImageButton) findViewById(R.id.imgbtnWeixinLogin);
		mImgbtnWeixinLogin.setOnClickListener(this);
		mImgbtnWeiboLogin = (ImageButton) findViewById(R.id.imgbtnWeiboLogin);
		mImgbtnWeiboLogin.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores mCurPhotoPath under the key that onCreate reads back. This keeps a camera target path
	 * or chosen gallery path if the system destroys the activity while the camera or gallery is in
	 * front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		outState.putString("mCurPhotoPath", mCurPhotoPath);
	}

	/**
	 * Dispatches on the tapped view's id. Every server request carries appver and the app name
	 * along with its flow-specific fields, posted as a form entity through AQuery. The method
	 * returns as soon as a request is started, and results are handled later in the callbacks.
	 */
	public void onClick(View v) {
		// Formats the id as eight hex digits plus a line separator; for example, id 255 logs
		// "0x000000ff".
		String msg = String.format("0x%08x%n", v.getId());
		Log.d(TAG, "onClick : " + msg);

		String url = "";
		
		String appver = MyInfo.app_ver;
		String appname = getString(R.string.app_name);
		try {
			// The app name is percent-encoded here and then placed in a UrlEncodedFormEntity,
			// which applies form encoding to field values itself. If encoding fails, the raw name
			// is kept.
			appname = URLEncoder.encode(appname, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.imgbtnRegister:
			Log.d(TAG, "Register button is pressed ");
			mLoginID = mEdittxtLoginID.getText().toString();
			mPassword = mEdittxtPassword.getText().toString();
			// An empty login ID shows a toast and leaves the switch before any request is made.
			if (mLoginID == null || mLoginID.equals("")) {
				Toast.makeText(this, getString(R.string.input_userid), Toast.LENGTH_SHORT).show();
				break;
			}
			// 使注册邮箱只能为字母、数字和邮箱地址的符号
			mEdittxtLoginID.setFilters(new InputFilter[] { filterAlphaNum });
			if (filterAlphaNum.filter(mLoginID, 0, mLoginID.length(), null, 0, 0) != null) {
				break;
			}
			// Declared final so the callback can store the raw nickname in preferences; only the
			// encoded form is sent to the server.
			final String nickname = mEdittxtNickName.getText().toString();
			String nickname_utf = "";
			try {
				nickname_utf = URLEncoder.encode(nickname, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			url = GlobalAppConstant.SERVER_REGISTER;
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("appver", appver));
			nvps.add(new BasicNameValuePair("appname", appname));
			nvps.add(new BasicNameValuePair("myname", mLoginID));
			nvps.add(new BasicNameValuePair("type", TYPE_EMAIL));
			nvps.add(new BasicNameValuePair("password", mPassword));
			nvps.add(new BasicNameValuePair("nickname", nickname_utf));

			Map<String, Object> params = new HashMap<String, Object>();
			try {
				params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// An id of 0 or more means the registration succeeded. In that case the account is
			// saved, and then either the default image is registered through upload_noimage
			// (followed by the notice or finish), or the chosen photo goes to PhotoUploadActivity.
			// With the upload path, finishing waits for REQ_CODE_UPLOAD_PHOTO. A negative id shows
			// errormsg.
			mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json == null){
						Log.e(TAG, "Register callback null");
					} else {
						try {
							int id = json.getInt("id");
							if (id >= 0) {
								Toast.makeText(getApplication(), json.getString("msg"), Toast.LENGTH_SHORT).show();
								Log.i(TAG, "Email register Success! ");
								// If either event key is missing, getString throws; the catch
								// below then skips every later step, including saving the account.
								mEventtitle = json.getString("eventtitle");
								mEventmsg = json.getString("eventmsg");
								
								Log.d(TAG, "myname : " + mLoginID + "  type : email");
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "myname",
										mLoginID);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this,
										"logintype", TYPE_EMAIL);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this,
										"password", mPassword);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "nickname",
										nickname);
								if (mCurPhotoPath.contains("default")) {
									upload_noimage(mLoginID, mCurPhotoPath);
									if(!TextUtils.isEmpty(mEventtitle) && !mEventtitle.equals("")) {
										showNoticeDialog(mEventtitle, mEventmsg);
									} else {
										Intent returnIntent = new Intent();
										setResult(RESULT_OK, returnIntent);
										finish();	
									}
								} else {
									Intent intent = new Intent();
									// PhotoUploadActivity is addressed by a class name built from
									// this app's package name.
									intent.setComponent(new ComponentName(getApplication()
											.getPackageName(), getApplication()
											.getPackageName() + ".PhotoUploadActivity"));
									Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
									intent.putExtra("mode", "user");
									intent.putExtra("fileAbsolutePath", mCurPhotoPath);
									startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
								}
							} else {
								Toast.makeText(getApplication(), json.getString("errormsg"), Toast.LENGTH_SHORT).show();
							}
						 } catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			break;
		// Login sends no "type" field. Any id other than -1 counts as success, which is looser
		// than registration's id >= 0 test.
		case R.id.imgbtnLogin:
			Log.d(TAG, "Login button is pressed ");
			mLoginID = mEdittxtLoginID.getText().toString();
			mPassword = mEdittxtPassword.getText().toString();
			if (mLoginID == null || mLoginID.equals("")) {
				Toast.makeText(this, getString(R.string.input_userid), Toast.LENGTH_SHORT).show();
				break;
			}
			url = GlobalAppConstant.SERVER_LOGIN;
			List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
			nvps1.add(new BasicNameValuePair("appver", appver));
			nvps1.add(new BasicNameValuePair("appname", appname));
			nvps1.add(new BasicNameValuePair("myname", mLoginID));
			nvps1.add(new BasicNameValuePair("password", mPassword));

			Map<String, Object> params1 = new HashMap<String, Object>();
			try {
				params1.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps1));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mAQuery.ajax(url, params1, JSONObject.class, new AjaxCallback<JSONObject>(){
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json == null)
						Log.e(TAG, "Login callback null");
					else {
						int id;
						try {
							id = json.getInt("id");
							if (id != -1) {
								Log.i(TAG, "Login Success!");
								Log.d(TAG, "myname : " + mLoginID + "  type : email");
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "myname",
										mLoginID);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this,
										"logintype", TYPE_EMAIL);
								// On login the stored nickname comes from the server reply rather
								// than from the nickname field.
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "nickname",
										json.getString("nickname"));
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this,
										"password", mPassword);
								Toast.makeText(getApplication(), json.getString("msg"), Toast.LENGTH_SHORT).show();
								Intent returnIntent = new Intent();
								setResult(RESULT_OK, returnIntent);
								finish();	
							} else {
								Log.e(TAG, "Login Fail!");
								Log.d(TAG, "myname : " + mLoginID + "  type : email");
								Toast.makeText(getApplication(), json.getString("errormsg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			});
			break;
		// Sends whatever is in the login field as "email", with no emptiness check. A reply id of
		// 0 shows msg; any other id shows errormsg.
		case R.id.btnPasswordLost:
			Log.d(TAG, "Password Lost button is pressed ");
			url = GlobalAppConstant.SERVER_LOSTPW;
			String myname = mEdittxtLoginID.getText().toString();
			List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
			nvps2.add(new BasicNameValuePair("appver", appver));
			nvps2.add(new BasicNameValuePair("appname", appname));
			nvps2.add(new BasicNameValuePair("email", myname));

			Map<String, Object> params2 = new HashMap<String, Object>();
			try {
				params2.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps2));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mAQuery.ajax(url, params2, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					// The reply is not null-checked. A null reply throws inside the try, the
					// generic Exception handler catches it, and nothing is shown.
					try {
						int id = json.getInt("id");
						if (id == 0) {
							String msg = json.get("msg").toString();
							Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
						} else {
							String errormsg = json.get("errormsg").toString();
							Toast.makeText(getApplication(), errormsg, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case R.id.imgbtnWeiboLogin:
			Log.i(TAG, "Weibo login button is pressed");
			// WBAuthActivity's answer arrives in onActivityResult under WEIBO_REGISTER_REQUEST,
			// with the user id in the "idstr" extra and the name in the "nickname" extra.
			Intent weiboIntent = new Intent(this, WBAuthActivity.class);
			startActivityForResult(weiboIntent, WEIBO_REGISTER_REQUEST);
			break;
		case R.id.imgbtnWeixinLogin:
			Log.i(TAG, "Weixin login button is pressed");
			// Started in "login" mode with FLAG_ACTIVITY_CLEAR_TOP. Its result is read back from
			// shared preferences, not from the returned intent.
			Intent wxapiIntent = new Intent(this, WXEntryActivity.class);
			wxapiIntent.putExtra("mode", "login");
			wxapiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(wxapiIntent, WEIXIN_REGISTER_REQUEST);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Server text may contain a literal backslash followed by n; these pairs become real line
	 * breaks. The OK button is where the screen finishes with RESULT_OK, so a registration that
	 * returns an event stays on screen until the user confirms.
	 */
	private void showNoticeDialog(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LoginActivity.this);
		builder.setTitle(title.replace("\\n", "\n"));
		builder.setMessage(content.replace("\\n", "\n"));

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
		mNoticeDialog = builder.create();
		mNoticeDialog.show();
	}

	/**
	 * The dialog is shown first and its content set afterwards. The content is 90 percent of the
	 * screen width, for example 972 pixels on a 1080-pixel screen. The menu stays open until a
	 * camera or gallery result dismisses it.
	 */
	public void showUploadPopupMenu(View view) {
		mBuilder.setTitle(getString(R.string.choose_photo));
		mBuilder.show();
		
		View viewDialog = LayoutInflater.from(this).inflate(R.layout.upload_popup, null);
	    DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width*90/100, ViewGroup.LayoutParams.WRAP_CONTENT);
		mBuilder.setContentView(viewDialog, layoutParams);

		ListView lv = (ListView) viewDialog.findViewById(R.id.lv_remain_item);
		List<HashMap<String,Object>> mapLists = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("name", getString(R.string.camera));
		mapLists.add(map);
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("name", getString(R.string.album));
		mapLists.add(map1);
		
		SimpleAdapter adapter = new SimpleAdapter(this, mapLists, R.layout.upload_popup_item, 
				new String[]{"name"}, new int[]{R.id.tv_shortcut_text});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
           @Override
		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order the maps were added: row 0 is the camera and row 1 is
				// the album.
				if(position == 0){
					startTakePhotoIntent();
				}
				else if(position == 1){
					startSelectImageIntent();
				}
			}        	
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume : ");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent : ");
	}

	/**
	 * Routes each request code back into its flow: the two social sign-ins register or log in with
	 * the server, the camera and gallery results refresh the user icon, and the upload result ends
	 * the registration.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult - requestCode : " + requestCode + " resultCode : " + resultCode);
		if(requestCode == WEIBO_REGISTER_REQUEST){
			if (resultCode == RESULT_OK) {
				// The Weibo id string serves as this account's "myname" on the server and in
				// preferences.
				final String weiboToken = data.getStringExtra("idstr");
				final String weiboNickname = data.getStringExtra("nickname");
				Log.d(TAG, "weibo nickname : " + weiboNickname);
				
				String url = GlobalAppConstant.SERVER_REGISTER;
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				final String appver = MyInfo.app_ver;
				String appname = getString(R.string.app_name);
				String weiboNickname_utf = "";
				try {
					appname = URLEncoder.encode(appname, "UTF-8");
					// If the nickname extra is null, URLEncoder throws a NullPointerException; the
					// catch keeps the empty string, so an empty nickname is sent.
					weiboNickname_utf = URLEncoder.encode(weiboNickname, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				nvps.add(new BasicNameValuePair("appver", appver));
				nvps.add(new BasicNameValuePair("appname", appname));
				nvps.add(new BasicNameValuePair("myname", weiboToken));
				nvps.add(new BasicNameValuePair("type", TYPE_WEIBO));
				nvps.add(new BasicNameValuePair("nickname", weiboNickname_utf));
				Map<String, Object> params = new HashMap<String, Object>();
				try {
					params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The account is saved before "mode" is read. Mode "register" continues like email
				// registration, with the event notice and the default image or photo upload. Any
				// other mode is treated as a returning user and finishes at once.
				mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
					public void callback(String url, JSONObject json, AjaxStatus status) {
						try {
							int id = json.getInt("id");
							Log.d(TAG, "id : " + json.getInt("id"));
							if(id>=0){
								Toast.makeText(getApplication(), json.getString("msg"), Toast.LENGTH_SHORT).show();
								
								Log.d(TAG, "myname : " + mLoginID + "  type : weibo");
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "myname",
										weiboToken);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this,
										"logintype", TYPE_WEIBO);
								AppSharedPreferences.setStringSharedPreferences(LoginActivity.this, "nickname",
										weiboNickname);
								if(json.getString("mode").equals("register")){
									Log.i(TAG, "Weibo register success!");
									mEventtitle = json.getString("eventtitle");
									mEventmsg = json.getString("eventmsg");
									
									if (mCurPhotoPath.contains("default")) {
										upload_noimage(weiboToken, mCurPhotoPath);
										if(!TextUtils.isEmpty(mEventtitle) && !mEventtitle.equals("")) {
											showNoticeDialog(mEventtitle, mEventmsg);
										} else {
											Intent returnIntent = new Intent();
											setResult(RESULT_OK, returnIntent);
											finish();	
										}
									} else {
										Intent intent = new Intent();
										intent.setComponent(new ComponentName(getApplication()
												.getPackageName(), getApplication()
												.getPackageName() + ".PhotoUploadActivity"));
										Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
										intent.putExtra("mode", "user");
										intent.putExtra("fileAbsolutePath", mCurPhotoPath);
										startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
									}
								} else {
									Log.i(TAG, "Weibo login success!");
									Intent returnIntent = new Intent();
									setResult(RESULT_OK, returnIntent);
									finish();	
								}
							} else {
								Toast.makeText(getApplication(), json.getString("errormsg"), Toast.LENGTH_SHORT).show();
							}
						 } catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			} else if (resultCode == RESULT_CANCELED) {
				 Log.e(TAG, "Weibo Login Fail!");
				 Toast.makeText(getApplicationContext(), getString(R.string.weibo_login_fail), Toast.LENGTH_SHORT).show();
			}
			
		} else if (requestCode == WEIXIN_REGISTER_REQUEST) {
			// The id and nickname come from shared preferences rather than the result intent, and
			// resultCode is not checked. logintype is set to weixin before the check, and an empty
			// stored myname skips the server call.
			final String wxapiIdstr = AppSharedPreferences.getStringSharedPreferences(this,
							"myname");
			final String wxapiNickname = AppSharedPreferences.getStringSharedPreferences(this,
					"nickname");
			AppSharedPreferences.setStringSharedPreferences(this, "logintype", TYPE_WEIXIN);
			if(!wxapiIdstr.equals("")){
				Log.d(TAG, "wxapi idstr : " + wxapiIdstr + "  nickname : " + wxapiNickname);
				String url = GlobalAppConstant.SERVER_REGISTER;
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				final String appver = MyInfo.app_ver;
				String appname = getString(R.string.app_name);
				String wxapiNickname_utf = "";
				try {
					appname = URLEncoder.encode(appname, "UTF-8");
					wxapiNickname_utf = URLEncoder.encode(wxapiNickname, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				nvps.add(new BasicNameValuePair("appver", appver));
				nvps.add(new BasicNameValuePair("appname", appname));
				nvps.add(new BasicNameValuePair("myname", wxapiIdstr));
				nvps.add(new BasicNameValuePair("nickname", wxapiNickname_utf));
				nvps.add(new BasicNameValuePair("type", TYPE_WEIXIN));
				Map<String, Object> params = new HashMap<String, Object>();
				try {
					params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// No preferences are written in this callback; the stored myname and nickname read
				// above stay in place. The mode handling after success matches the Weibo path.
				mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
					public void callback(String url, JSONObject json, AjaxStatus status) {
						try {
							Log.d(TAG, "json : " + json);
							int id = json.getInt("id");
							Log.d(TAG, "id : " + json.getInt("id"));
							if(id>=0){
								Toast.makeText(getApplication(), json.getString("msg"), Toast.LENGTH_SHORT).show();
								
								Log.d(TAG, "myname : " + mLoginID + "  type : weixin");
								if(json.getString("mode").equals("register")){
									Log.i(TAG, "Weixin register success!");
									mEventtitle = json.getString("eventtitle");
									mEventmsg = json.getString("eventmsg");
									
									Log.d(TAG, "mEventtitle ： " + mEventtitle);
									
									if (mCurPhotoPath.contains("default")) {
										upload_noimage(wxapiIdstr, mCurPhotoPath);
										if(!TextUtils.isEmpty(mEventtitle) && !mEventtitle.equals("")) {
											showNoticeDialog(mEventtitle, mEventmsg);
										} else {
											Intent returnIntent = new Intent();
											setResult(RESULT_OK, returnIntent);
											finish();	
										}
									} else {
										Intent intent = new Intent();
										intent.setComponent(new ComponentName(getApplication()
												.getPackageName(), getApplication()
												.getPackageName() + ".PhotoUploadActivity"));
										Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
										intent.putExtra("mode", "user");
										intent.putExtra("fileAbsolutePath", mCurPhotoPath);
										startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
									}
								} else {
									Log.i(TAG, "Weixin login success!");
									Intent returnIntent = new Intent();
									setResult(RESULT_OK, returnIntent);
									finish();	
								}
							} else {
								Toast.makeText(getApplication(), json.getString("errormsg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} else if (requestCode == REQ_CODE_TAKE_PHOTO) {
			// The camera wrote its image into the file whose path preparePhotoFile put in
			// mCurPhotoPath. That path, not the returned intent, is used as the photo source
			// below.
			Log.i(TAG, "User Image by taking Picture");
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				if(data != null){
					Uri uri = data.getData();
					if(uri != null){
						intent.setData(uri);
						Log.d(TAG, "uri is not null");
					}
				}
				mBuilder.dismiss();
				// If the EXIF data cannot be read, the orientation falls back to
				// ORIENTATION_NORMAL, so the photo is shown unrotated.
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(mCurPhotoPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				int exifOrientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
						: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				final int orientation = mPhotoProcess.exifOrientationToDegrees(exifOrientation);
				Log.d(TAG, "orientation :" + orientation);

				// Loads the local file into the user icon with AQuery's memory and file caching
				// enabled, a target width of 0 and no fallback image, while the progress view is
				// shown.
				AQuery imgQuery = mAQuery.id(R.id.imgviewUser)
						.progress(R.id.progressUser)
				.image(mCurPhotoPath, true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							Bitmap bitmap;
							// For 90 or 270 degrees the target width and height are swapped before
							// scaling, so that after rotation the icon comes out right x bottom.
							// For example, a 270 x 202 target is scaled to 202 x 270, and the
							// rotation turns it into 270 x 202.
							if (orientation == 90 || orientation == 270 ) {
								bitmap = Bitmap.createScaledBitmap(bm, (int) mRectFUserIcon.bottom,
										(int) mRectFUserIcon.right, true);
							} else {
								bitmap = Bitmap.createScaledBitmap(bm, (int) mRectFUserIcon.right,
										(int) mRectFUserIcon.bottom, true);
							}
							bitmap = mPhotoProcess.rotate(bitmap, orientation);
							// From Jelly Bean onward the rounded image is set as the view's
							// drawable. Older versions set it as the background, with a different
							// corner radius and the icon rectangle.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.USER_ROUND_PIXEL));
							} else {
								setBackground(mImgviewUser, new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserIcon));
							}
						}
					}
				});
				// Tapping the icon afterwards reloads the server image, which also resets
				// mCurPhotoPath to the server file name.
				imgQuery.visible().clicked(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	startHttpClient_userimage();
			        }
			    });
			} else {
				// 取消拍照时照片文件是空的，恢复服务器的用户图片
				startHttpClient_userimage();
			}
		}else if (requestCode == REQ_CODE_SELECT_PHOTO) {
			Log.i(TAG, "User Image from Gallery");
			Intent intent = new Intent();
			if(data != null){
				Uri uri = data.getData();
				if(uri != null){
					intent.setData(uri);
					mBuilder.dismiss();
					// 无法取得文件路径的图片不替换当前的用户图片
					String path = getPathFromUri(uri);
					if (path != null)
						this.mCurPhotoPath = path;
					// When the URI could not be resolved to a path, the EXIF read and the image
					// load below use the previous mCurPhotoPath.
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(mCurPhotoPath);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					int exifOrientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
							: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					final int orientation = mPhotoProcess.exifOrientationToDegrees(exifOrientation);
					Log.d(TAG, "orientation :" + orientation);
					
					AQuery imgQuery = mAQuery.id(R.id.imgviewUser)
							.progress(R.id.progressUser)
					.image(mCurPhotoPath, true, true, 0, 0, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (bm != null) {
								Bitmap bitmap;
								if (orientation == 90 || orientation == 270 ) {
									bitmap = Bitmap.createScaledBitmap(bm, (int) mRectFUserIcon.bottom,
											(int) mRectFUserIcon.right, true);
								} else {
									bitmap = Bitmap.createScaledBitmap(bm, (int) mRectFUserIcon.right,
											(int) mRectFUserIcon.bottom, true);
								}
								bitmap = mPhotoProcess.rotate(bitmap, orientation);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.USER_ROUND_PIXEL));
								} else {
									setBackground(mImgviewUser, new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserIcon));
								}
							}
						}
					});
					imgQuery.visible().clicked(new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	startHttpClient_userimage();
				        }
				    });
				} else {
					Log.e(TAG, "uri is null");
				}	
			} else {
				Log.e(TAG, "data is null");
			}
		}else if(requestCode == REQ_CODE_UPLOAD_PHOTO){
			// Runs for any result code from PhotoUploadActivity, and performs the same
			// notice-or-finish step that follows upload_noimage.
			if(!TextUtils.isEmpty(mEventtitle) && !mEventtitle.equals("")) {
				showNoticeDialog(mEventtitle, mEventmsg);
			} else {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();	
			}
		}
	}
	
	/**
	 * Reads the MediaStore DATA column from the first row of the query. It returns null when the
	 * cursor is null, has no rows or lacks that column, and it closes any cursor that was opened.
	 */
	String getPathFromUri(Uri uri) {
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		String path = null;
		if (c != null) {
			if (c.moveToNext() && c.getColumnIndex(Media.DATA) >= 0) {
				path = c.getString(c.getColumnIndex(Media.DATA));
			}
			c.close();
		}
		return path;
	}
		
	/**
	 * Requests the server user record without parameters and reads its user_img URL. Any failure
	 * reading it, including a null reply, returns silently and leaves the current image. The image
	 * is loaded with both caches off, so each call fetches it again.
	 */
	public void startHttpClient_userimage() {
		// 从服务器取得用户图片并显示
		String url = GlobalAppConstant.SERVER_LOGIN_USER;
		mAQuery.ajax(url, null, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				String userIconPath;
				try {
					userIconPath = json.get("user_img").toString();
					Log.d(TAG, "userIconPath :" + userIconPath);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				// Only the last path segment is kept; for example, "a/b/c.jpg" becomes "c.jpg".
				// That file name is what a later registration passes to upload_noimage.
				mCurPhotoPath = getFileName(userIconPath);
				mAQuery.id(R.id.imgviewUser).progress(R.id.progressUser)
				.image(userIconPath, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if(bm != null) {
							Bitmap bitmap = Bitmap.createScaledBitmap(bm,
									(int) mRectFUserIcon.right, (int) mRectFUserIcon.bottom, true);
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.USER_ROUND_PIXEL));
							} else {
								setBackground(mImgviewUser, new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserIcon));
							}
						}
					}
				}).visible().clicked(new View.OnClickListener(){
					public void onClick(View v){
						startHttpClient_userimage();
					}
				});
			}
		});
	}
	
	/**
	 * Posts the account name and "/user/" followed by the given path; for example, "c.jpg" is sent
	 * as "/user/c.jpg". The reply is ignored.
	 */
	public void upload_noimage(final String myname, String path) {
		String url = GlobalAppConstant.SERVER_UPLOAD_USER;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("param2", "" + myname));
		nvps.add(new BasicNameValuePair("param8", ""));
		nvps.add(new BasicNameValuePair("param12", "/user/" + path));
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
			}
		});
	}

	/**
	 * Asks the package manager whether any activity handles picking an image. If none does, the
	 * request is only logged and the menu dialog stays open.
	 */
	public void startSelectImageIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		Log.d(TAG, "startSelectImageIntent()");
		PackageManager packageMgr = getPackageManager();
		List<ResolveInfo> activities = packageMgr.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (activities.size() <= 0) {
			Log.d(TAG, "no image picker intent on this hardware");
		} else {
			startActivityForResult(intent, REQ_CODE_SELECT_PHOTO);
		}
	}

	/**
	 * Starts the camera only if an activity can resolve the capture intent. The camera receives a
	 * file Uri as EXTRA_OUTPUT, so it writes the full image into the prepared file.
	 */
	public void startTakePhotoIntent() {
		Log.d(TAG, "startTakePhotoIntent()");
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = preparePhotoFile();
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			} catch (IOException e) {
				Log.e(TAG, "  IOException while preparePhotoFile()");
				e.printStackTrace();
				// mCurPhotoPath 保持原值（服务器的默认头像或之前选择的图片），没有照片文件就不启动相机
				Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_error), Toast.LENGTH_LONG).show();
				return;
			}

			startActivityForResult(takePhotoIntent, REQ_CODE_TAKE_PHOTO);
		}
	}

	/**
	 * mCurPhotoPath is assigned only after the file has been created, so a failed creation leaves
	 * the previous path in place.
	 */
	private File preparePhotoFile() throws IOException {
		Log.d(TAG, "preparePhotoFile");
		File photoFile = createImageFile();
		mCurPhotoPath = photoFile.getAbsolutePath();
		Log.d(TAG, "preparePhotoFile: " + mCurPhotoPath);
		return photoFile;
	}

	private File createImageFile() throws IOException {
		Log.d(TAG, "createImageFile()");
		// Names begin with "Camera_" followed by the yyyyMMdd_HHmmss timestamp. createTempFile
		// adds random digits before ".jpg", so two photos taken in the same second still get
		// different files. If the gallery directory is null, createTempFile falls back to the
		// system temp directory.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = IMG_FILE_PREFIX + timeStamp;
		File albumFile = getGalleryDir();
		File imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumFile);
		Log.d(TAG, "  imageFile: " + imageFile.getAbsolutePath());
		return imageFile;
	}

	private String getGalleryName() {
		return getString(R.string.gallery_name);
	}

	/**
	 * Chooses the directory factory by SDK level and asks it for the album directory only while
	 * external storage is mounted. mkdirs also returns false when the directory already exists, so
	 * the exists check separates that case from a real failure. The result is null when storage is
	 * unmounted or the directory could not be created.
	 */
	private File getGalleryDir() {
		Log.d(TAG, "getGalleryDir()");
		File storageDir = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getGalleryName());
			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.e(TAG, "  failed to create directory: "
								+ storageDir.getAbsolutePath());
						storageDir = null;
					} else {
						Log.d(TAG, "  succeeded to create directory: "
								+ storageDir.getAbsolutePath());
					}
				}
			}
		} else {
			Log.e(TAG, "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}
	
	/**
	 * Returns the text after the last "/". Without any "/", lastIndexOf gives -1 and the whole
	 * string is returned; for example, "c.jpg" stays "c.jpg".
	 */
	public String getFileName(String pathFile) {
		Log.d(TAG, "getFileName[pathFile: " + pathFile + "]");
		int lastIndex = pathFile.lastIndexOf("/");
		Log.d(TAG, "  lastIndex: " + lastIndex);
		String fileName = pathFile.substring(lastIndex + 1);
		Log.d(TAG, "  fileName: " + fileName);
		return fileName;
	}
	
	/**
	 * The assignment shows that ImageHelper is a Drawable. It is applied through the older
	 * setBackgroundDrawable call, which the pre-Jelly Bean branches use.
	 */
	private void setBackground(ImageView iv, ImageHelper imageHelper){
		Log.d(TAG, "setBackgroundDrawable");
		@SuppressWarnings("deprecation")
		Drawable drawable = imageHelper;
		iv.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Serves both as a field filter and as a direct validity check. The pattern accepts one or
	 * more letters, digits or the characters @ . _ + -. A null return keeps the typed text; ""
	 * drops it and shows the register_rule toast. An empty source, as passed when characters are
	 * deleted, does not match and also triggers the toast.
	 */
	protected InputFilter filterAlphaNum = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			
			Pattern ps = Pattern.compile("^[a-zA-Z0-9@._+-]+$");  
			String str =  null;
			if (!ps.matcher(source).matches()){
				
				Toast.makeText(LoginActivity.this, getString(R.string.register_rule), Toast.LENGTH_SHORT).show();
				str = "";
			} 
			return str;
		}
	};
}
