/*
 * Base activity for the app's web-view screens. In onCreate it builds a Retrofit client on OkHttp,
 * which subclasses reach through calvivanNet, and logout uses it. It also provides a JavaScript
 * bridge that lets page scripts store values, open other screens, send ad-tracker events and log
 * out, a WebChromeClient field for page dialogs and file choosing, and a static WebViewClient that
 * hands non-web links to other apps. A page file upload runs in order: onShowFileChooser or
 * openFileChooser stores the page's callback, checkPermission may first ask for storage access,
 * imageChooser starts a picker, and onActivityResult answers the stored callback and clears it.
 */
package com.calvivan.dolfood;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kakao.ad.common.json.Product;
import com.kakao.ad.common.json.Purchase;
import com.kakao.ad.common.json.Search;
import com.kakao.ad.common.json.ViewCart;
import com.kakao.ad.common.json.ViewContent;
import com.kakao.ad.tracker.KakaoAdTracker;
import com.calvivan.dolfood.RevPacket.RevBase;
import com.calvivan.dolfood.RevPacket.RevMainInfo;
import com.calvivan.dolfood.util.AddHeaderInterceptor;
import com.calvivan.dolfood.util.CustomPreferences;
import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.RealPathUtil;
import com.calvivan.dolfood.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the network client, the upload callbacks and the shared web helpers; subclasses inherit
 * all of them, so changes here affect every screen that extends it.
 */
public class BaseActivity  extends AppCompatActivity{
    /**
     * Stays null until onCreate has run, so logout and any subclass call must come after
     * super.onCreate.
     */
    protected CalvivanNet calvivanNet;

    protected BaseApplication mBaseApplication;
    protected String appendUrl;

    protected RevMainInfo.DrawerInfo drawerInfo;
    protected RevMainInfo.Navigation navigationInfo;

    private final String LOG_TAG = "ABXRM_HYBRID";
    private final String WEB_URL = "http://tech.ad-brix.com/adbrix_hybrid_sample_web/index.html";

    /**
     * Both pickers start with this code, and onActivityResult only delivers a file when the result
     * carries this code together with RESULT_OK.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Matched in onRequestPermissionsResult to resume or cancel a file choice that was waiting on
     * storage permission.
     */
    private static final int MY_PERMISSION_STORAGE = 1000;

    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final int REQUEST_FILE_CHOOSER = 3;

    /**
     * Pending single-Uri callback from the openFileChooser path. It is answered with a Uri or
     * null, then set to null so it is never answered twice.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending array callback from onShowFileChooser. There is at most one at a time, and a newer
     * request first answers the old one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * getResultUri falls back to this path when the picker result has no data; while it is null,
     * that fallback gives null.
     */
    private String mCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBaseApplication = BaseApplication.getInstance();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response sent through
        // this client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        // Define supplies both timeout values, and TimeUnit.SECONDS means they are counted in
        // seconds.
        okHttpBuilder.connectTimeout(Define.NET_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(Define.NET_READ_TIMEOUT, TimeUnit.SECONDS);
        okHttpBuilder.addInterceptor(loggingInterceptor);
        // interceptors().add appends to the same list as addInterceptor, so the header interceptor
        // runs after the logging one. The logged request therefore does not yet show the headers
        // it adds.
        okHttpBuilder.interceptors().add(new AddHeaderInterceptor(this));


        // Retrofit requires Define.BASE_URL to end in "/"; otherwise build throws
        // IllegalArgumentException, and this activity fails in onCreate.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Define.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpBuilder.build())
                .build();

        calvivanNet = retrofit.create(CalvivanNet.class);
    }

    /**
     * Returns true only for a non-null body whose result is exactly "ok", compared
     * case-sensitively. A null body, such as response.body() on a non-2xx reply, gives false.
     */
    public boolean isNetSuccess(RevBase rev) {
        if (null == rev) {
            return false;
        }
        if ("ok".equals(rev.result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 이미지 업로드
     */

    private void imageChooser() {
        // The main option is a GET_CONTENT image picker, and the gallery PICK intent is added as
        // an extra initial choice. Both results return under INPUT_FILE_REQUEST_CODE, so
        // onActivityResult handles them the same way.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent photoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(intent, "이미지 선택");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoIntent});
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Offers camera capture next to an openable image picker, with the same request code. The
     * capture intent has no output extra, so a photo comes back in the result data or not at all.
     */
    private void imageChooserOld(){
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectIntent.setType("image/*");

        Intent[] intentArray = new Intent[]{takePhotoIntent};
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        // The file name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_". createTempFile then
        // adds a unique number and ".jpg", so two calls in the same second still get distinct
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Throws IOException if the public Pictures directory cannot be written. Callers must
        // catch it.
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }


    /**
     * Page scripts call these methods once the object is registered with addJavascriptInterface.
     * WebView runs them on its own background thread, not the UI thread.
     */
    public class WebAppInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            // Context for toasts and preferences. The screen-opening methods use BaseActivity.this
            // instead.
            mContext = c;
        }

        /*
         *   Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void setData(String key, String data) {
            // Stores the page's string under the page's key through CustomPreferences. getData
            // reads it back through the same helper.
            CustomPreferences.putString(mContext, key, data);
        }

        @JavascriptInterface
        public String getData(String key, String defaultValue) {
            // defaultValue comes from the page and is returned when nothing is stored under the
            // key.
            return CustomPreferences.getString(mContext, key, defaultValue);
        }

        @JavascriptInterface
        public void openExternalBrowser(String url) {
            // Uri.parse does no validation. If no app handles the result, startActivity throws
            // ActivityNotFoundException, which nothing here catches.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void openAdWebView(String input, String searchBar) {
            // Only the exact string "Y" turns the search bar on; "y", "N" or null all give false.
            boolean isSearchBar = "Y".equals(searchBar);
            ModalWebViewActivity.startWebViewActivity(BaseActivity.this, input, isSearchBar);
        }


        @JavascriptInterface
        public void openSubActivity(String url) {
            SubActivity.startWebViewActivity(BaseActivity.this, url);
        }
        @JavascriptInterface
        public void openSubActivity(String url,String track) {
            // Same as the one-argument form, but the track string is also passed to SubActivity.
            SubActivity.startWebViewActivity(BaseActivity.this, url,track);
        }

        @JavascriptInterface
        public void openMainActivity(String url) {
            MainActivity.startWebViewActivity(BaseActivity.this, url);
        }
        @JavascriptInterface
        public void openMainActivityAndSub(String url,String subUrl) {
            // The sub URL is stored on the application before MainActivity starts, so it is
            // already set when that screen starts up.
            BaseApplication.getInstance().setSubUrl(subUrl);
            MainActivity.startWebViewActivity(BaseActivity.this, url);
        }

        @JavascriptInterface
        public void closeActivity() {
            // Plain finish, without the exit animations that finishAni or modalFinish add.
            BaseActivity.this.finish();
        }

        /**
         * KakaoAd Pixel
         */
        // ViewContent 이벤트 로깅
        @JavascriptInterface
        public void kakaoad_viewcontent(String id) {
            // Each tracker method catches every exception and only logs it, so the page script
            // gets no error back and the event is simply not sent.
            try {
                ViewContent event = new ViewContent();
                event.content_id = id;
                KakaoAdTracker.getInstance().sendEvent(event);
            } catch (Exception e){
                MhLog.e("parameter error w/ " + e.getMessage(), e);
            }
        }

        // Search 이벤트 로깅
        @JavascriptInterface
        public void kakaoad_search(String string) {
            try {
                Search event = new Search();
                event.search_string = string;
                KakaoAdTracker.getInstance().sendEvent(event);
            } catch (Exception e){
                MhLog.e("parameter error w/ " + e.getMessage(), e);
            }
        }

        // ViewCart 이벤트 로깅
        @JavascriptInterface
        public void kakaoad_viewcart() {
            try {
                ViewCart event = new ViewCart();
                KakaoAdTracker.getInstance().sendEvent(event);
            } catch (Exception e){
                MhLog.e("parameter error w/ " + e.getMessage(), e);
            }
        }

        // Purchase 이벤트 로깅
        @JavascriptInterface
        public void kakaoad_purchase(int total_quantity, double total_price, String purchaseJson) {
            // purchaseJson must be an array of objects with name, price and quantity, for example
            // [{"name":"A","price":3000,"quantity":2}], which gives one Product. getInt truncates
            // a fractional price such as 3000.5 to 3000. One missing key or malformed JSON throws,
            // and then no event is sent at all.
            try {
                List<Product> products = new ArrayList<Product>();
                JSONArray array = new JSONArray(purchaseJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Product product = new Product();
                    product.name = json.getString("name");
                    product.price = json.getInt("price");
                    product.quantity = json.getInt("quantity");
                    products.add(product);
                }
                Purchase event = new Purchase();
                event.products = products;
                // The currency is always the won, taken from Locale.KOREA, whatever the device
                // locale.
                event.currency = Currency.getInstance(Locale.KOREA);
                // The page supplies the totals as given; they are not computed from the product
                // list.
                event.total_quantity = total_quantity;
                event.total_price = total_price;
                KakaoAdTracker.getInstance().sendEvent(event);
            } catch (Exception e){
                MhLog.e("parameter error w/ " + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public void logout() {
            // Forwards to the activity's logout, which makes the network call and, on success,
            // opens the main screen.
            BaseActivity.this.logout();
        }
    }

    public final void moveActivity(Intent intent) {
        startActivity(intent);
        // overridePendingTransition has to follow startActivity directly to apply to that
        // transition.
        overridePendingTransition(R.anim.cacaostory_start_enter, R.anim.cacaostory_start_exit);
    }

    public final void moveModalActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.activity_down_up_open, R.anim.activity_stop);
    }

    public void finishAni() {
        // super.finish() calls the framework finish, so an override of finish() in a subclass is
        // skipped on this path.
        super.finish();
        overridePendingTransition(R.anim.cacaostory_end_enter, R.anim.cacaostory_end_exit);
    }
    public final void modalFinish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stop, R.anim.activity_down_up_close);
    }

    /**
     * Asynchronous: Retrofit on Android runs the callback on the main thread. A failed call, or a
     * reply that isn't "ok", is ignored, and the user stays on the current screen.
     */
    public void logout() {
        calvivanNet.logout().enqueue(new Callback<RevBase>() {
            @Override
            public void onResponse(Call<RevBase> call, Response<RevBase> response) {
                RevBase revLogout = response.body();
                if (isNetSuccess(revLogout)) {
                    MainActivity.startWebViewActivity(BaseActivity.this, BaseApplication.getInstance().getMainUrl());
                }
            }
            @Override
            public void onFailure(Call<RevBase> call, Throwable t) {
            }
        });
    }

    /**
     * Extra headers for page loads. The uuid header is an empty string until a value is stored
     * under Define.SHARE_KEY_UUID.
     */
    public Map<String, String> getWebViewHeader() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("weedshopscheme", "dolfood");
        headers.put("weedshopkey", "SHOP_KEY_PLACEHOLDER");
        headers.put("weedshopdeviceos", Define.OS_NAME);
        headers.put("weedshopuuid", CustomPreferences.getString(this, Define.SHARE_KEY_UUID, ""));
        headers.put("weedshopappv", "1.0");
        return headers;
    }


    /**
     * count must be a decimal integer string; null or text such as "3+" makes parseInt throw
     * NumberFormatException. "0" hides the badge, while any other value, negatives included, shows
     * it with the original text, so "007" shows as "007".
     */
    public static void setBadgeCount(LinearLayout badge, TextView badgeCount, String count) {
        int badgeCountInt = Integer.parseInt(count);
        if (badgeCountInt != 0) {
            badge.setVisibility(View.VISIBLE);
            badgeCount.setText(count);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancel, or any other request code, answers both pending callbacks with null and clears
        // them. So a result from an unrelated activity also ends a waiting upload.
        if (requestCode != INPUT_FILE_REQUEST_CODE || resultCode != RESULT_OK) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // From Lollipop on, the page waits on the array callback; before that, it waits on the
        // single-Uri one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // Always an array of one element. If getResultUri finds nothing, the page gets [null]
            // rather than null.
            Uri[] results = new Uri[]{getResultUri(intent)};
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri result = getResultUri(intent);
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * A result with no data string is treated as a possible camera shot and falls back to
     * mCameraPhotoPath. Otherwise the Uri comes from the returned data.
     */
    private Uri getResultUri(Intent intent) {
        Uri result = null;
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            // if there is not data, then we may have taken a photo
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath = "";
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                //Lollipop 이상 - 데이터 문자열(content://)을 그대로 사용
                filePath = intent.getDataString();
            }
            else {
                //Lollipop 미만 - 절대경로
                filePath = "file:"+ RealPathUtil.getRealPath(this, intent.getData());
            }
            result = Uri.parse(filePath);
        }
        return result;
    }



    /**
     * Returns true only when write access is already granted. Both false outcomes leave
     * mFilePathCallback pending, so the flow resumes in onRequestPermissionsResult or when the
     * callback is next replaced.
     */
    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            {
                // A rationale is due after an earlier denial. The dialog cannot be cancelled:
                // "settings" opens this app's detail page, and "OK" ends the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle("알림")
                            .setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                            .setNeutralButton("설정", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 그냥 종료
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    return false;
                } else {
                    // Asks for write and read together. Each answer arrives in
                    // onRequestPermissionsResult under MY_PERMISSION_STORAGE.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_STORAGE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the storage request code is handled. Any denied entry shows a toast and cancels the
     * waiting upload. An empty grantResults array skips the loop and goes on to open the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_STORAGE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(BaseActivity.this, "해당 권한을 활성화 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                        // A page waiting on the file chooser gets no file.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                        return;
                    }
                }
                // The file chooser that waited for the permission opens now.
                if (mFilePathCallback != null) {
                    // Only the array callback is checked here; a pending mUploadMessage does not
                    // reopen the chooser.
                    imageChooser();
                }
                break;
        }
    }


    /**
     * Returned dialogs and file requests from pages are routed back into this activity's fields
     * and result handling.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        // Stores the single-Uri callback and builds the same two-option image chooser as
        // imageChooser. Unlike onShowFileChooser, it runs no permission check.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");

            Intent photoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "이미지 선택");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoIntent});

            //Intend to Gallery
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // An empty capture string makes this the three-argument form.
            openFileChooser(uploadMsg, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // acceptType and capture are ignored, so the picker always offers images.
            mUploadMessage = uploadMsg;
            imageChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier page request still waiting is answered with null before it is replaced,
            // so it does not hang.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            // If permission is missing, the chooser opens later from onRequestPermissionsResult,
            // once every requested permission is granted.
            if(checkPermission()) {
                imageChooser();
            }
            // Returning true tells WebView this code owns the callback and will answer it, even
            // when no picker has opened yet.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            String title = getResources().getString(R.string.app_name);
            // No dialog is built while the activity is finishing, because showing one then would
            // need a window that is going away.
            if (!BaseActivity.this.isFinishing()) {
                new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setCancelable(false).create().show();
            }
            return true;
        }

        // confirm 실행
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            String title = getResources().getString(R.string.app_name);
            if (!BaseActivity.this.isFinishing()) {
                // OK answers the page's confirm() with true and Cancel with false. The dialog
                // cannot be cancelled, so one of the two must be pressed.
                new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .create().show();
            }

            return true;
        }

    };


    /**
     * Static and tied to no activity: each launch goes through webView.getContext(), so it can
     * serve any screen.
     */
    public static class CustomWebViewClient extends WebViewClient{

        /**
         * BROWSABLE limits the target to activities that accept links. Clearing the component and
         * selector keeps a URL from naming the exact target. Masking off the URI-grant flags keeps
         * a link from passing read or write grants on to the app it opens.
         */
        private static void restrictToBrowsable(Intent intent) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Returns true when the link was handed to another app and false when WebView should
            // load it itself.
            String url = request.getUrl().toString();
            if (url.contains("play.google.com")&&!url.startsWith("intent://")) {
                String appList[] = url.split("details");
                // A store URL without "details" splits into one part and goes on to the checks
                // below.
                if(appList.length>1)
                {
                    url = "market://details" +  appList[1];
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            // Sent straight to the store app. No catch here, so a device without a store throws
            // ActivityNotFoundException.
            if (url.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webView.getContext().startActivity(intent);
                return true;
            }

            // Http 로 시작하는 url 이 아닌경우
            if (url.startsWith("http:") ||
                    url.startsWith("https:")) {
                // Plain web links stay in the WebView, because the default implementation returns
                // false.
                return super.shouldOverrideUrlLoading(webView, request);
            }

            Intent intent = null;
            try {
                // An "intent:" URI yields its target package and extras; any other scheme becomes
                // an ACTION_VIEW intent with the URL as data.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                MhLog.e("[" + url + "]" +  e.getMessage(), e);
                // An unparsable link is logged and left for WebView to handle itself.
                return false;
            }
            // Done before launching, so the link's own component, selector and grant flags never
            // take effect.
            restrictToBrowsable(intent);

            try {
                // On success the method returns true further down, so WebView does not try to load
                // the custom scheme itself.
                webView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // From here on, no installed app accepted the link. Each known payment scheme
                // sends the user to that app's download or store page instead. Only the first
                // check reads the raw url; the rest read the parsed data string.
                if (url.startsWith("ispmobile://")) {
                    Intent intentVPayAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
                    webView.getContext().startActivity(intentVPayAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("hdcardappcardansimclick://")) {
                    Intent intentHyundaiKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyundaicard.appcard"));
                    webView.getContext().startActivity(intentHyundaiKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("shinhan-sr-ansimclick://")) {
                    Intent intentShinhanKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.shcard.smartpay"));
                    webView.getContext().startActivity(intentShinhanKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("mpocket.online.ansimclick://")) {
                    Intent intentSamsungKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
                    webView.getContext().startActivity(intentSamsungKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("lottesmartpay://")) {
                    Intent intentLotteKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lotte.lottesmartpay"));
                    webView.getContext().startActivity(intentLotteKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("lotteappcard://")) {
                    Intent intentLotteKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lcacApp"));
                    webView.getContext().startActivity(intentLotteKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("kb-acp://")) {
                    Intent intentKhbKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kbcard.cxh.appcard"));
                    webView.getContext().startActivity(intentKhbKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("hanaansim://")) {
                    Intent intentHanaKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ilk.visa3d"));
                    webView.getContext().startActivity(intentHanaKVPAndroidStats1);
                    return true;
                }

                // The check is on the scheme prefix only, with no "://", and it opens a store
                // search rather than a details page.
                if(intent.getDataString()!=null && intent.getDataString().startsWith("droidxantivirusweb"))
                {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                    webView.getContext().startActivity(intent1);
                    return true;
                }

                // Any other intent: link that names a package goes to Util.gotoMarket with the
                // parsed intent.
                if (url.startsWith("intent:") && intent.getPackage() != null) {
                    Util.gotoMarket(intent, webView.getContext());
                    return true;
                }

                // The RuntimeException is there only to give the log a stack trace. Returning
                // false leaves the unknown link to WebView.
                MhLog.e("[" + url + "]",  new RuntimeException("Payment"));
                return false;
            }

            return true;
        }

        /**
         * The String overload covers WebView versions older than API 24, which do not call the
         * WebResourceRequest form. It repeats the same steps, so a change to one must be made in
         * both.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The same store-link rewrite as the request overload; a URL without "details" falls
            // through.
            if (url.contains("play.google.com")&&!url.startsWith("intent://")) {
                String appList[] = url.split("details");
                if(appList.length>1)
                {
                    url = "market://details" +  appList[1];
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            if (url.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webView.getContext().startActivity(intent);
                return true;
            }

            // Http 로 시작하는 url 이 아닌경우
            if (url.startsWith("http:") ||
                    url.startsWith("https:")) {
                // Web links load inside the WebView through the default String handling.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            Intent intent = null;
            try {
                // Parsed the same way as the request overload, with intent: URIs keeping their
                // package and extras.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                MhLog.e("[" + url + "]" +  e.getMessage(), e);
                return false;
            }
            // The same restrictions apply before launch as in the other overload.
            restrictToBrowsable(intent);

            try {
                webView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If nothing handled the link, the known payment schemes go to install pages,
                // checked in the same order as above.
                if (url.startsWith("ispmobile://")) {
                    Intent intentVPayAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
                    webView.getContext().startActivity(intentVPayAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("hdcardappcardansimclick://")) {
                    Intent intentHyundaiKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyundaicard.appcard"));
                    webView.getContext().startActivity(intentHyundaiKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("shinhan-sr-ansimclick://")) {
                    Intent intentShinhanKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.shcard.smartpay"));
                    webView.getContext().startActivity(intentShinhanKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("mpocket.online.ansimclick://")) {
                    Intent intentSamsungKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
                    webView.getContext().startActivity(intentSamsungKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("lottesmartpay://")) {
                    Intent intentLotteKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lotte.lottesmartpay"));
                    webView.getContext().startActivity(intentLotteKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("lotteappcard://")) {
                    Intent intentLotteKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lcacApp"));
                    webView.getContext().startActivity(intentLotteKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("kb-acp://")) {
                    Intent intentKhbKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kbcard.cxh.appcard"));
                    webView.getContext().startActivity(intentKhbKVPAndroidStats1);
                    return true;
                }

                if (intent.getDataString() != null && intent.getDataString().startsWith("hanaansim://")) {
                    Intent intentHanaKVPAndroidStats1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ilk.visa3d"));
                    webView.getContext().startActivity(intentHanaKVPAndroidStats1);
                    return true;
                }

                if(intent.getDataString() != null && intent.getDataString().startsWith("droidxantivirusweb"))
                {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                    webView.getContext().startActivity(intent1);
                    return true;
                }

                // A remaining intent: link with a package goes to the store through
                // Util.gotoMarket.
                if (url.startsWith("intent:") && intent.getPackage() != null) {
                    Util.gotoMarket(intent, webView.getContext());
                    return true;
                }

                // Unmatched links are logged with a stack trace and returned to WebView with
                // false.
                MhLog.e("[" + url + "]",  new RuntimeException("Payment"));
                return false;
            }
            return true;
        }
    }

    /**
     * Animation
     */
    protected Animation inFromBottomAnimation() {
        // The Y offset goes from 1.0 to 0.0 of the parent's height, so the view slides up from
        // just below its parent into place over 500 ms, speeding up as it goes.
        Animation inFromBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromBottom.setDuration(500);
        inFromBottom.setInterpolator(new AccelerateInterpolator());
        return inFromBottom;
    }

    protected Animation outToUpAnimation() {
        // The Y offset goes from 0.0 to -1.0 of the parent's height, so the view slides up and out
        // through the top over 500 ms.
        Animation outToUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
        outToUp.setDuration(500);
        outToUp.setInterpolator(new AccelerateInterpolator());
        return outToUp;
    }

    protected void setFont(TextView textView){
        // Builds a new Typeface from assets on every call. If "nanumgothic.ttf" is missing from
        // assets, createFromAsset throws a RuntimeException.
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "nanumgothic.ttf"));
    }
}
