/*
 * Lets a signed-in user pick an attraction and then a photo, from the camera or the gallery, and
 * hands both to PhotoUploadActivity. At creation it sizes the user and photo panels from the
 * screen metrics and posts the stored user name to the server, then fills in the nickname, user
 * name and a rounded user icon from the JSON reply. Each qualifying edit of the search field
 * starts a SearchKeyword task whose JSON array of attractions fills mList, which the list view
 * shows through mArrayAdapter. Picking a row or pressing search sets mAttractionId and
 * mAttractionName and saves them to shared preferences. The camera and gallery buttons start their
 * intents only when both are non-empty, and onActivityResult forwards the chosen image with those
 * values.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.runaway.image.AlbumStorageDirFactory;
import com.elvirix.runaway.image.BaseAlbumDirFactory;
import com.elvirix.runaway.image.FroyoAlbumDirFactory;
import com.elvirix.travel.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the bottom menu buttons; the other buttons get their own
 * anonymous listeners.
 */
public class UploadMainActivity extends Activity implements OnClickListener {
    // Log Tag
    private static final String TAG = "RunAwayUploadMain";
    // for onActivityResult
    private final static int REQ_CODE_TAKE_PHOTO = 100;
    private final static int REQ_CODE_SELECT_PHOTO = 101;
    /**
     * Request code for the PhotoUploadActivity launch; onActivityResult has no case for it, so its
     * result passes through the switch without action.
     */
    private final static int REQ_CODE_UPLOAD_PHOTO = 102;
    // layout for upload
    ImageButton mBtnTakePhoto;
    ImageButton mBtnSelectPhoto;

    // for login type
    static final String TYPE_WEIBO = "weibo";
    /**
     * Compared with mType in startHttpClient, where a WeChat login leaves the user name view
     * without the server's "username" value.
     */
    static final String TYPE_WEIXIN = "weixin";
    static final String TYPE_EMAIL = "email";

    // View
    private TextView mTxtViewTitle;
    private ImageButton mAppIcon;
    ImageButton mImgbtnChina;
    ImageButton mImgbtnKorea;
    ImageButton mImgbtnMypage;
    ImageButton mImgbtnNear;
    ImageButton mImgbtnSearch;
    ImageButton mImgbtnClose;
    private ImageView mImgviewUserIcon;
    private RelativeLayout mRltvLayoutPhoto;
    private RelativeLayout mRltvLayoutUser;
    // Keyboard input method
    InputMethodManager mInputMethodManager;
    // device width and height
    private Integer mDeviceWidth = 0;
    /**
     * Screen size in pixels, set once in onCreate and used to size the user panel, the photo panel
     * and the user icon rectangle.
     */
    private Integer mDeviceHeight = 0;
    // user icon image view
    private RectF mRectFUserIcon = new RectF(0, 0, 0, 0);
    // for taking picture
    private String mCurPhotoPath = null;
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * With the timestamp built in createImageFile this forms the prefix of each camera file name,
     * and JPEG_FILE_SUFFIX becomes its extension.
     */
    private static final String IMG_FILE_PREFIX = "Camera_";
    /**
     * Chosen in onCreate by API level; getGalleryDir asks it for the album directory that camera
     * pictures are written to.
     */
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
    // for network query
    private AQuery mAQuery = null;

    // myname to send to server
    String mMyname;
    /**
     * Login type read from preferences; startHttpClient compares it with TYPE_WEIXIN.
     */
    String mType;
    String mNickname;
    // attraction search
    EditText mEditTxtSearch = null;
    ListView mListView;
    TextView mTxtviewSearchResult;
    /**
     * Backing list handed to mArrayAdapter, so the code changes it directly and then calls
     * notifyDataSetChanged; each element is one search result with "id" and "name" keys.
     */
    ArrayList<JSONObject> mList = new ArrayList<JSONObject>();
    ArrayAdapter<JSONObject> mArrayAdapter;
    // the latest search; replies of earlier ones are dropped
    SearchKeyword mSearchKeyword;
    private View mView = null;
    // attraction ID for photo and comment
    String mAttractionId = "";
    /**
     * An empty id or name means no attraction is chosen; the camera and gallery buttons check both
     * before starting their intents.
     */
    String mAttractionName = "";

    /**
     * Runs in a fixed order: read login details, restore the pending photo path, pick the album
     * factory, measure the screen, restore the attraction and build the search UI, size the
     * panels, request the user info, and wire the photo and menu buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_main);
        Log.i(TAG, "Photo Upload starts");
        // Get myName, login type, nickname from Preference
        mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
        mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
        mNickname = AppSharedPreferences.getStringSharedPreferences(this,"nickname");
        Log.d(TAG, "Myname : " + mMyname);
        Log.d(TAG, "Type : " + mType);
        Log.d(TAG, "Nickname : " + mNickname);

        // The camera writes to the file at mCurPhotoPath while this activity may be destroyed and
        // recreated, so the path is restored here for onActivityResult to forward.
        if (savedInstanceState != null) {
            mCurPhotoPath = savedInstanceState.getString("mCurPhotoPath");
            Log.d(TAG, "mCurPhotoPath: " + mCurPhotoPath);
        }
        // Froyo and later get FroyoAlbumDirFactory, older releases BaseAlbumDirFactory; the same
        // choice is made again further down in this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        // find title view
        findTitleView();
        // save window width and height
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        mDeviceWidth = metrics.widthPixels;
        mDeviceHeight = metrics.heightPixels;
        // find Search view
        findSearchView();
        // user icon size
        mRectFUserIcon.right = mDeviceWidth / 4;
        // Icon rectangle has a 4:3 width to height ratio; on a 1080-pixel-wide screen, right is
        // 1080 / 4 = 270 and bottom is 270 * 3 / 4 = 202.5, cut to 202 when the bitmap is scaled.
        mRectFUserIcon.bottom = mRectFUserIcon.right * 3 / 4;
        // set size for mRltvLayoutUser
        mRltvLayoutUser = (RelativeLayout) findViewById(R.id.rltvLayoutUser);
        ViewGroup.LayoutParams params = mRltvLayoutUser.getLayoutParams();
        // Panel spans the screen less both horizontal margins; with a 1080-pixel width and a
        // 32-pixel margin this is 1080 - 64 = 1016.
        params.width = mDeviceWidth - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        // One fifth of the screen height less one vertical margin; with a 1920-pixel height and a
        // 32-pixel margin, 384 - 32 = 352.
        params.height = mDeviceHeight / 5 - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        Log.d(TAG, "params.width : " + params.width + "  params.height : " + params.height);
        mRltvLayoutUser.setLayoutParams(params);
        // find user icon, NickName, UserName
        mImgviewUserIcon = (ImageView) findViewById(R.id.imgviewUser);
        // mAQuery has to exist before startHttpClient, which both posts the request and fills the
        // views through it.
        mAQuery = new AQuery(this);
        // start HTTP Client for id, NickName and user icon
        startHttpClient();
        // find photo view
        mRltvLayoutPhoto = (RelativeLayout) findViewById(R.id.rltvLayoutPhoto);
        params = mRltvLayoutPhoto.getLayoutParams();
        params.width = mDeviceWidth - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        // Photo panel takes a quarter of the height instead of a fifth; with 1920 pixels and a
        // 32-pixel margin, 480 - 32 = 448.
        params.height = mDeviceHeight / 4 - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        Log.d(TAG, "params.width : " + params.width + "  params.height : " + params.height);
        mRltvLayoutPhoto.setLayoutParams(params);
        // find photo select view
        findPhotoSelectView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }
        // find Bottom Menu
        findBottomMenu();
    }

    /**
     * Rereads the user name each time the screen comes back, so a login done elsewhere is used by
     * the next photo handoff.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Get myName, login type, nickname from Preference
        mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
        // Type and nickname are refreshed only when a user name is stored, so a blank name keeps
        // the values read earlier.
        if (!mMyname.equals("")) {
            mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
            mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The framework keeps view state such as the search text; the attraction is restored from
        // preferences in findSearchView.
        outState.putString("mCurPhotoPath", mCurPhotoPath);
    }

    /**
     * Handles only the camera and gallery request codes; on success each builds an explicit intent
     * for PhotoUploadActivity in this package, saves the attraction to preferences and passes mode
     * "photo", the user name and the attraction id and name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onAcitivityResult: requestCode(" + requestCode + "), resultCode(" + resultCode + ")");
        switch (requestCode) {
            case REQ_CODE_TAKE_PHOTO:
                Log.i(TAG, "Photo by taking Picture");
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent();
                    // A do-while(false) block used so break can skip the URI step when no data
                    // intent came back, which can happen when the camera was given EXTRA_OUTPUT.
                    do {
                        if (data == null)
                            break;
                        Uri uri = data.getData();
                        if (uri != null) {
                            intent.setData(uri);
                            Log.d(TAG, "uri is not null");
                        }
                    } while (false);
                    intent.setComponent(new ComponentName(getApplication().getPackageName(),
                            getApplication().getPackageName() + ".PhotoUploadActivity"));
                    Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
                    // Camera path set by preparePhotoFile, or restored in onCreate; it is null
                    // when file creation failed.
                    intent.putExtra("fileAbsolutePath", mCurPhotoPath);
                    intent.putExtra("myname", mMyname);
                    // save attraction ID and name
                    AppSharedPreferences.setStringSharedPreferences(this, "attractionID", mAttractionId);
                    AppSharedPreferences.setStringSharedPreferences(this, "attractionName", mAttractionName);
                    Log.d(TAG, "attractionId : " + mAttractionId + "attractionName : " + mAttractionName);
                    if (mAttractionId.equals("")) {
                        Log.e(TAG, "mAttractionId empty!!!");
                    }
                    intent.putExtra("mode", "photo");
                    intent.putExtra("attractionId", mAttractionId);
                    intent.putExtra("attractionName", mAttractionName);
                    // Only this request has the intent's component set, so the explicit target is
                    // what routes it to PhotoUploadActivity.
                    startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Take photo is cancelled
                    Log.e(TAG, "camera cancel");
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_cancel), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Failed to take photo
                    Log.e(TAG, "camera error");
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_error), Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case REQ_CODE_SELECT_PHOTO:
                Log.i(TAG, "Photo from Gallery");
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent();
                    // Unlike the camera branch, nothing is started unless the gallery returned
                    // both a data intent and a URI; each missing piece is only logged.
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            intent.setData(uri);
                            intent.setComponent(new ComponentName(getApplication().getPackageName(),
                                    getApplication().getPackageName() + ".PhotoUploadActivity"));
                            intent.putExtra("myname", mMyname);
                            // save attraction ID and name
                            AppSharedPreferences.setStringSharedPreferences(this, "attractionID", mAttractionId);
                            AppSharedPreferences.setStringSharedPreferences(this, "attractionName", mAttractionName);
                            Log.d(TAG, "attractionId : " + mAttractionId + "attractionName : " + mAttractionName);
                            intent.putExtra("mode", "photo");
                            intent.putExtra("attractionId", mAttractionId);
                            intent.putExtra("attractionName", mAttractionName);
                            startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
                        } else {
                            Log.e(TAG, "uri is null");
                        }
                    } else {
                        Log.e(TAG, "data is null");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Select photo is cancelled
                    Log.e(TAG, "gallery cancel");
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_gallery_cancel), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Failed to select photo
                    Log.e(TAG, "gallery error");
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_gallery_error), Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }

    /**
     * Sets the title text and makes the app icon close this activity.
     */
    private void findTitleView() {
        mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
        mTxtViewTitle.setText(R.string.upload_photo);
        // close this screen when AppIcon is clicked
        mAppIcon = (ImageButton) findViewById(R.id.appIcon);
        mAppIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * find Bottom Menu ID
     */
    private void findBottomMenu() {
        // find China in Bottom Menu
        mImgbtnChina = (ImageButton) findViewById(R.id.imgbtnChina);
        // Every bottom menu button routes to this activity's onClick, which tells them apart by
        // view id.
        mImgbtnChina.setOnClickListener(this);
        // find Korea in Bottom Menu
        mImgbtnKorea = (ImageButton) findViewById(R.id.imgbtnKorea);
        mImgbtnKorea.setOnClickListener(this);
        // find Mypage in Bottom Menu
        mImgbtnMypage = (ImageButton) findViewById(R.id.imgbtnMyPage);
        mImgbtnMypage.setOnClickListener(this);
        // find Near in Bottom Menu
        mImgbtnNear = (ImageButton) findViewById(R.id.imgbtnNear);
        mImgbtnNear.setOnClickListener(this);
    }

    /**
     * onClick for Button click event
     */
    @Override
    public void onClick(View v) {
        // print View ID
        String viewId = String.format("0x%08x%n", v.getId());
        // Formats the id as eight hex digits plus a line separator, so id 0x7f0a0012 logs as
        // "0x7f0a0012" followed by a newline.
        Log.d(TAG, "onClick : " + viewId);
        // Button click to call the Activity
        switch (v.getId()) {
            // mark Near as selected
            case R.id.imgbtnNear:
                // Near only shows as selected and starts nothing.
                mImgbtnNear.setSelected(true);
                break;

            // start KoreaMainActivity
            case R.id.imgbtnKorea:
                mImgbtnKorea.setSelected(true);
                Intent koreaMainIntent = new Intent(getApplicationContext(), KoreaMainActivity.class);
                startActivity(koreaMainIntent);
                break;

            // start MyPageActivity
            case R.id.imgbtnMyPage:
                mImgbtnMypage.setSelected(true);
                Intent myPageIntent = new Intent(getApplicationContext(), MyPageActivity.class);
                startActivity(myPageIntent);
                break;

            // start ChinaMainActivity
            case R.id.imgbtnChina:
                mImgbtnChina.setSelected(true);
                Intent chinaMainIntent = new Intent(getApplicationContext(), ChinaMainActivity.class);
                // China is the only target started with FLAG_ACTIVITY_NEW_TASK and extras, mode
                // "hotplace" plus the localized China name.
                chinaMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chinaMainIntent.putExtra("mode", "hotplace");
                chinaMainIntent.putExtra("name", getString(R.string.china));
                startActivity(chinaMainIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Both buttons enforce the same precondition, a chosen attraction id and name, and otherwise
     * show the choose-attraction toast.
     */
    private void findPhotoSelectView() {
        // Take Photo
        mBtnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
        mBtnTakePhoto.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //check attraction ID and name exists
                if(!mAttractionId.equals("") && !mAttractionName.equals("")) {
                    startTakePhotoIntent();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.choose_attraction), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // Select Photo
        mBtnSelectPhoto = (ImageButton) findViewById(R.id.btnSelectImageGallery);
        mBtnSelectPhoto.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //check attraction ID and name exists
                if(!mAttractionId.equals("") && !mAttractionName.equals("")) {
                    startSelectImageIntent();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.choose_attraction), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * start HTTP Client post to get user info
     */
    public void startHttpClient() {
        // Posts the form field myname to the user endpoint and, from the JSON reply, sets the
        // nickname, the user name and the user icon through mAQuery.
        String url = GlobalAppConstant.SERVER_USER;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Prefixing with "" turns a null name into the text "null" instead of throwing.
        nvps.add(new BasicNameValuePair("myname", "" + mMyname));
        // Set Name Value Pair
        Map<String, Object> params = new HashMap<String, Object>();
        // On an encoding failure the entity is left out of params, so the request goes out without
        // the form body.
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
            params.put(AQuery.POST_ENTITY, entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //AQuery HTTP Post
        mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                String userIconPath;
                // A null reply or a missing "user_img" key throws here, and the catch returns
                // before any view is touched.
                try {
                    userIconPath = json.get("user_img").toString();
                    Log.d(TAG, "userIconPath :" + userIconPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // set user NickName View
                mAQuery.id(R.id.txtviewNickName).text(json.optString("nickname"));
                // WeChat don't have the UserName
                if (mType.equals(TYPE_WEIXIN)) {
                    mAQuery.id(R.id.txtviewUserName).text(json.optString(""));
                } else { // Weibo and Email
                    // set user UserName View
                    mAQuery.id(R.id.txtviewUserName).text(json.optString("username"));
                }

                //process user icon picture
                mAQuery.id(R.id.imgviewUser).progress(R.id.progressUser).image(userIconPath, true,
                        true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                if (bm == null) {
                                    return;
                                }
                                // Scales to the icon rectangle from onCreate, for example 270 by
                                // 202 pixels on a 1080-pixel-wide screen, before rounding the
                                // corners.
                                Bitmap bitmap = Bitmap.createScaledBitmap(bm, (int) mRectFUserIcon.right,
                                        (int) mRectFUserIcon.bottom, true);
                                // use ImageHelper Drawable for rounded corners
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API >= 16
                                    // API 16 and later set the rounded drawable as the image of
                                    // the view the callback passes in.
                                    iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.USER_ROUND_PIXEL));
                                } else { // API < 16
                                    // Below API 16 the rounded drawable goes to the background
                                    // instead, using PHOTO_ROUND_PIXEL and the icon rectangle as
                                    // extra arguments.
                                    setBackground(mImgviewUserIcon, new ImageHelper(bitmap,
                                            GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserIcon));
                                }
                            }
                        });
            }
        });
    }

    /**
     * set View background, deprecated on API 16
     */
    @SuppressWarnings("deprecation")
    private void setBackground(ImageView iv, ImageHelper imageHelper) {
        // Wrapper so the deprecated setBackgroundDrawable call carries the warning suppression in
        // one place.
        Log.d(TAG, "setBackgroundDrawable");
        iv.setBackgroundDrawable(imageHelper);
    }

    /**
     * start Select Image Intent
     */
    public void startSelectImageIntent() {
        // An ACTION_PICK intent for any image type; the picked URI returns through
        // onActivityResult under REQ_CODE_SELECT_PHOTO.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");

        Log.d(TAG, "startSelectImageIntent()");

        // When no activity can handle the pick intent, the case is only logged and the user sees
        // nothing.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() <= 0) {
            Log.d(TAG, "no image picker intent on this hardware");
        } else {
            startActivityForResult(intent, REQ_CODE_SELECT_PHOTO);
        }
    }

    /**
     * start Take Photo Intent
     */
    public void startTakePhotoIntent() {
        // Creates the output file first and passes its URI as EXTRA_OUTPUT, so the camera writes
        // the full picture there and onActivityResult finds it through mCurPhotoPath.
        Log.d(TAG, "startTakePhotoIntent()");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app to resolve the intent, the method does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = preparePhotoFile();
                // If createImageFile throws, this put is skipped and the catch below runs instead.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } catch (IOException e) {
                Log.e(TAG, "  IOException while preparePhotoFile()");
                e.printStackTrace();
                // Cleared so a stale path from an earlier capture is not forwarded later.
                mCurPhotoPath = null;
                Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_error), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
        }
    }

    /**
     * Creates the file and records its absolute path in mCurPhotoPath, which onSaveInstanceState
     * keeps across recreation.
     */
    private File preparePhotoFile() throws IOException {
        Log.d(TAG, "preparePhotoFile");
        File photoFile = createImageFile();
        mCurPhotoPath = photoFile.getAbsolutePath();
        Log.d(TAG, "preparePhotoFile: " + mCurPhotoPath);
        return photoFile;
    }

    /**
     * Creates an empty uniquely named JPEG in the album directory for the camera to fill.
     */
    private File createImageFile() throws IOException {
        Log.d(TAG, "createImageFile()");
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // A capture at 14:03:07 on a given day gives a prefix like Camera_20240131_140307 with
        // yyyyMMdd_HHmmss.
        String imageFileName = IMG_FILE_PREFIX + timeStamp;
        File albumF = getGalleryDir();
        // createTempFile adds a generated string between prefix and suffix, so two captures in the
        // same second still get distinct files; with a null directory it uses the default
        // temporary directory.
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        Log.d(TAG, "  imageFile: " + imageF.getAbsolutePath());
        return imageF;
    }

    private String getGalleryName() {
        return getString(R.string.gallery_name);
    }

    /**
     * Returns the album directory, creating it when needed, or null when external storage is not
     * mounted, the factory returns null or the directory cannot be created.
     */
    private File getGalleryDir() {
        Log.d(TAG, "getGalleryDir()");
        File storageDir = null;

        // Only the fully mounted state qualifies, so read-only or removed storage falls through to
        // the error branch.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getGalleryName());

            if (storageDir != null) {
                // mkdirs also returns false when the directory already exists, so exists decides
                // whether that is a failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.e(TAG, "  failed to create directory: " + storageDir.getAbsolutePath());
                        storageDir = null;
                    } else {
                        Log.d(TAG, "  succeeded to create directory: " + storageDir.getAbsolutePath());
                    }
                }
            }

        } else {
            Log.e(TAG, "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Restores the attraction from preferences, binds mList to the list view, and wires the search
     * field, its touch handling, the text watcher, the clear button and the search button.
     */
    void findSearchView() {
        // retrieve attraction ID for user input
        mAttractionId = AppSharedPreferences.getStringSharedPreferences(this, "attractionID");
        // Loaded before the search field is built so a saved attraction name can be shown in it
        // below.
        mAttractionName = AppSharedPreferences.getStringSharedPreferences(this, "attractionName");
        Log.d(TAG, "findSearchView - mAttractionId : " + mAttractionId + "  mAttractionName : " + mAttractionName);

        mListView = (ListView) findViewById(R.id.listview);
        // LayoutInflater can create view outside of Activity
        LayoutInflater layoutInflater = getLayoutInflater();
        // Template row inflated only so mTxtviewSearchResult can be looked up; the adapter
        // inflates its own rows in getView.
        mView = layoutInflater.inflate(R.layout.search_list_item, null, false);
        // get textview of search view
        mTxtviewSearchResult = (TextView) mView.findViewById(R.id.txtviewSearchResult);

        // get ArrayAdapter for JSONObject
        // 3rd: ArrayAdapter<T> mItem/mObjects
        mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.search_list_item, mList) {
            /**
             * Renders a list row for a search result.
             */
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Shows the "name" value of each result; the id is read as well but only logged.
                Log.d(TAG, "getView position: " + position);
                // Reuses a recycled row when the list offers one and inflates a new row only
                // otherwise.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.search_list_item, null);
                }
                // Item from mList, T <JSONObject>
                JSONObject jsonObject = getItem(position);
                TextView txtviewSearchResult = (TextView) view.findViewById(R.id.txtviewSearchResult);
                // get JSONObject value by name
                try {
                    // A result without "id" or "name" throws here, and the row keeps whatever text
                    // it had before.
                    String id = jsonObject.get("id").toString();
                    String attraction = jsonObject.get("name").toString();
                    Log.d(TAG, "id : " + id + "  attraction : " + attraction);
                    txtviewSearchResult.setText(attraction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return view;
            }
        };
        // set adapter to bind data to the listview
        mListView.setAdapter(mArrayAdapter);
        // Grab the clicks of the TextView
        mListView.setOnItemClickListener(new OnItemClickListener() {
            // Takes the id and name of the tapped row as the current attraction, saves them,
            // empties the results and hides the keyboard.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.i(TAG, "ItemClick - position:" + position + " id:" + id);
                String attraction_id = "";
                String attraction_name = "";
                // get JSONObject value by name
                try {
                    JSONObject jsonObject = mList.get(position);
                    attraction_id = jsonObject.get("id").toString();
                    attraction_name = jsonObject.get("name").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // set the text without triggering the watcher
                mEditTxtSearch.removeTextChangedListener(watcher);
                mEditTxtSearch.setText(attraction_name);
                mEditTxtSearch.addTextChangedListener(watcher);
                mAttractionId = attraction_id;
                mAttractionName = attraction_name;
                // update attraction ID for later send to server
                AppSharedPreferences.setStringSharedPreferences(UploadMainActivity.this, "attractionID", mAttractionId);
                AppSharedPreferences.setStringSharedPreferences(UploadMainActivity.this, "attractionName",
                        mAttractionName);
                Log.d(TAG, "attractionId : " + mAttractionId);
                // clear mList for new data
                mList.clear();
                mArrayAdapter.notifyDataSetChanged();
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mEditTxtSearch.getWindowToken(), 0);
                }
            }
        });
        // search input field
        mEditTxtSearch = (EditText) findViewById(R.id.editTxtSearch);
        // Shows the saved attraction name; with none saved the field keeps its layout text.
        if (!mAttractionId.equals("")) {
            mEditTxtSearch.setText(mAttractionName);
        }
        // Places the cursor after the last character of whatever text the field now holds.
        mEditTxtSearch.setSelection(mEditTxtSearch.length());
        mEditTxtSearch.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mEditTxtSearch.getClass() == v.getClass()) {

                }
                // On finger up: show the keyboard, then either move the cursor to the touch point
                // or clear the field when it holds the hint text or the current attraction name.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // open Keyboard
                    mInputMethodManager.showSoftInput(mEditTxtSearch, 0);
                    // check whether what we get is correct
                    if (mEditTxtSearch.getClass() == v.getClass()) {
                        // place the cursor where touched unless the text is the hint or the current attraction
                        if (!mEditTxtSearch.getText().toString()
                                .equals(getResources().getString(R.string.upload_attraction))
                                && !mEditTxtSearch.getText().toString().equals(mAttractionName)) {
                            final Layout layout = ((EditText) v).getLayout();
                            final float x = event.getX() + mEditTxtSearch.getScrollX();
                            // Adds the scroll offset so a touch on a horizontally scrolled field
                            // maps to the right character.
                            final int offset = layout.getOffsetForHorizontal(0, x);
                            // Past the end of the text the cursor goes to offset; otherwise one
                            // before it, so for "abc" a touch past the end gives 3 and a touch
                            // mapping to offset 2 gives 1.
                            if (offset > 0) {
                                if (x > layout.getLineMax(0)) {
                                    mEditTxtSearch.setSelection(offset);
                                } else {
                                    // set cursor in front of the last word
                                    mEditTxtSearch.setSelection(offset - 1);
                                }
                            }
                        } else { // if the clicked TextView is attraction ,clear
                                 // it
                            mEditTxtSearch.setText("");
                            // Clearing goes through the watcher, which empties the results and
                            // cancels any pending search because the text is empty.
                            mEditTxtSearch.setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                }
                // Returning true consumes the touch, so the field gets keyboard and cursor
                // handling only from the code above.
                return true;
            }
        });

        // add text change listener to process input keyword
        mEditTxtSearch.addTextChangedListener(watcher);

        // X button to clear input text
        mImgbtnClose = (ImageButton) findViewById(R.id.imgbtnClose);
        mImgbtnClose.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                // Goes through the watcher like any edit, so the results are cleared and no search
                // starts for empty text.
                mEditTxtSearch.setText("");
            }
        });
        // Search Button
        mImgbtnSearch = (ImageButton) findViewById(R.id.imgbtnSearch);
        mImgbtnSearch.setOnClickListener(new OnClickListener() {
            // Confirms the typed text: it keeps the current attraction when the text equals its
            // name, otherwise it needs an exact name match in the current results.
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Search button is clicked");
                String attraction_id = "";
                String attraction_name = mEditTxtSearch.getText().toString();
                // check whether the attraction exist
                if (attraction_name.equals(mAttractionName)) {
                    attraction_id = mAttractionId;
                } else {
                    if (mList.isEmpty()) {
                        Toast.makeText(UploadMainActivity.this, "没有您找的景点", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // search the attraction
                    // get JSONObject value by name
                    try {
                        // Takes the first exact, case-sensitive match; typing "Seoul" does not
                        // match a result named "seoul".
                        for (int i = 0; i < mList.size(); i++) {
                            JSONObject jsonObject = mList.get(i);
                            if (attraction_name.equals(jsonObject.get("name").toString())) {
                                attraction_id = jsonObject.get("id").toString();
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (attraction_id == "") {
                        // no matching attraction
                        Toast.makeText(UploadMainActivity.this, "没有您找的景点", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Display the return value
                        Toast.makeText(UploadMainActivity.this, attraction_name, Toast.LENGTH_SHORT).show();
                    }
                }
                // hide the keyboard
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mEditTxtSearch.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // set attractionId and attractionName
                mAttractionId = attraction_id;
                // Selection is saved the same way as a row click, so both paths leave fields and
                // preferences equal.
                mAttractionName = attraction_name;
                // save to Preference to use in other activity
                AppSharedPreferences.setStringSharedPreferences(UploadMainActivity.this, "attractionID", mAttractionId);
                AppSharedPreferences.setStringSharedPreferences(UploadMainActivity.this, "attractionName",
                        mAttractionName);
                // show the selected attraction name
                mEditTxtSearch.setText(mAttractionName);
            }
        });
    }

    /**
     * Server query for search keywords
     */
    class SearchKeyword extends AsyncTask<Object, Object, Object> {
        // GET
        @Override
        protected Object doInBackground(Object... params) {
            // Sends a GET to the URL in params[0] and returns the body of a 200 reply; it returns
            // null when the request throws and a fixed message string for other status codes.
            String strResult = null;
            HttpGet httpRequest = new HttpGet(params[0].toString());
            Log.i(TAG, "SearchKeyword : " + params[0].toString());
            try {
                // 取得HttpResponse
                HttpResponse httpResponse;
                try {
                    // A fresh DefaultHttpClient is created for every search.
                    httpResponse = new DefaultHttpClient().execute(httpRequest);
                } catch (HttpHostConnectException e) {
                    Log.e(TAG, "Server is not reachable");
                    // An unreachable host closes this activity and returns null; onPostExecute
                    // then shows the network toast only if this is still the latest search.
                    UploadMainActivity.this.finish();
                    return strResult;
                }

                // 若状态码为200 ok
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    // 取出响应字符串
                    strResult = EntityUtils.toString(httpResponse.getEntity());
                } else {
                    // This fixed string does not start with a bracket, so the JSONArray parse in
                    // onPostExecute throws, the catch logs it and the list stays empty with no
                    // toast.
                    strResult = "请求出错";
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strResult;
        }

        @Override
        protected void onCancelled(Object result) {
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Results of any search that is no longer the latest are dropped; both this check and
            // the assignment in the watcher run on the UI thread.
            if (this != mSearchKeyword) {
                return;
            }
            try {
                if (result != null) {
                    Log.d(TAG, "result : " + result);
                    // Expects a JSON array of objects and appends them to mList, which the watcher
                    // emptied when it started this search.
                    JSONArray jsonArray = new JSONArray((String) result);
                    Log.d(TAG, "jsonArray.length() : " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        mList.add(jsonObject);
                        // Notifies after every appended item, so the list view refreshes as it
                        // grows.
                        mArrayAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Network connection problem
                    Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * edittext text change listener for input processing
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged : " + s + " start:" + start + " count:" + count + " after:" + after);
        }

        // Starts a search when the text length changes, discarding the earlier search and results.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // only handle input while the search field is focusable
            if (mEditTxtSearch.isFocusable()) {
                Log.d(TAG, "onTextChanged : " + s + " start:" + start + " before:" + before + " count:" + count);
                // Only edits that change the length qualify: typing one character gives before 0
                // and count 1, while replacing "abc" by "abd" gives before 3 and count 3 and is
                // ignored.
                if (count != before) {
                    // Every qualifying edit clears the list first; results then arrive
                    // asynchronously, and only those of the search started last are appended.
                    mList.clear();
                    mArrayAdapter.notifyDataSetChanged();
                    // Reset before the checks below, so empty text or text with a space leaves no
                    // latest search and any pending reply is dropped.
                    mSearchKeyword = null;
                    // only process word without SPACE and empty
                    if (!(s.toString().equals(""))) {
                        // Keywords with a space start no search, so "Seoul Tower" leaves the list
                        // empty.
                        if (!(s.toString().contains(" "))) {
                            String attractionName = s.toString();
                            Log.d(TAG, "onTextChanged : attractionName : " + attractionName);
                            SearchKeyword searchKeyword = new SearchKeyword();
                            // Stored before execution so onPostExecute can recognise it as the
                            // latest search.
                            mSearchKeyword = searchKeyword;
                            // API 11 call method for parallel AsyncTask
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // From Honeycomb on, the thread pool runs overlapping searches in
                                // parallel; the mSearchKeyword check keeps only the newest
                                // results.
                                searchKeyword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        GlobalAppConstant.SERVER_SEARCH + "?mode=hotplace" + "&kw=" + Uri.encode(s.toString()));
                            } else {
                                searchKeyword.execute(GlobalAppConstant.SERVER_SEARCH + "?mode=hotplace" + "&kw="
                                        + Uri.encode(s.toString()));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only logs; all searching happens in onTextChanged.
            Log.d(TAG, "afterTextChanged");
        }
    };
}
