/*
 * Runs the startup screen, which waits for three things before leaving: the service check that
 * supplies the main URL and latest Android version, a 900 ms splash delay, and a deep link from a
 * VIEW intent, a push payload, a Firebase dynamic link or a Facebook deferred link. The delay, the
 * service check and the dynamic-link lookup each call gotoNext. gotoNext moves on once all three
 * are met and BaseApplication's already-called flag is clear, then showUpdatePopup either asks the
 * user to update or opens MainActivity with the main URL. Alongside this, onCreate initializes DOT
 * and Firebase, posts the FCM token with settoken and makes sure a device UUID is stored. Any deep
 * link found is left on BaseApplication for MainActivity to open.
 */
package com.calvivan.dolfood;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.calvivan.dolfood.RevPacket.RevBase;
import com.calvivan.dolfood.RevPacket.RevCheckService;
import com.calvivan.dolfood.util.AddHeaderInterceptor;
import com.calvivan.dolfood.util.CustomPreferences;
import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.Util;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SplashActivity extends BaseActivity {

    @BindView(R.id.imageview_splash)
    ImageView imageview_splash;

    /**
     * mainUrl stays null until checkService succeeds, and gotoNext treats null as not ready.
     */
    public String mainUrl = null;
    public String mVersion;
    public String android_v = null;

    /**
     * Set when the deep link step is settled. It is set synchronously for a VIEW intent or a push
     * payload, from the Firebase callbacks otherwise, and also by the Facebook handler when it
     * finds a target URL.
     */
    public boolean isCompletedLink = false;
    public boolean isCompletedAnim = false;
    // Matches a trailing URL fragment
    Pattern pattern = Pattern.compile("#(\\w|[-%])+$", Pattern.CASE_INSENSITIVE);
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MhLog.d("@@@@@@@@@@@@@ dolfood onCreate");
        super.onCreate(savedInstanceState);

        /**
         * Initialization Wisetracker SDK
         */
        MhLog.d("@@@@@@@@@@@@@ DOT.initialization... ");
        // DOT is initialized before the Facebook lookup and the push click handling below, both of
        // which report to it.
        DOT.initialization(this);

        // Facebook DeepLink for WiseTrackerSDK
        getFacebookDeferredAppLinkDataForWiseTrackerSDK();

        // If starting Firebase throws, the error is logged and startup continues without the token
        // upload.
        try {
            FirebaseApp.initializeApp(this);

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // The token task completes later; a failed task is logged, and nothing is
                        // stored or sent.
                        if (!task.isSuccessful()) {
                            MhLog.e("FCM Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        final String token = task.getResult();

                        // Log
                        MhLog.d("FCM push token: " + token);

                        /**
                         * Set push notification registration token.
                         * @param token acquired token
                         */
                        DOT.setPushToken(token);
                        // The token is saved first, so the settoken body below, read back from
                        // preferences, carries it, and later readers such as MainActivity find it
                        // there.
                        CustomPreferences.putString(getApplicationContext(), Define.SHARE_KEY_TOKEN, token);

                        SendMainParam param = new SendMainParam();
                        param.token = CustomPreferences.getString(getApplicationContext(), Define.SHARE_KEY_TOKEN, "");
                        // A separate Retrofit client is built here with the Define timeouts, full
                        // body logging and AddHeaderInterceptor. Its reply is only logged, so
                        // settoken success or failure never affects navigation.
                        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        builder.connectTimeout(Define.NET_CONNECT_TIMEOUT, TimeUnit.SECONDS);// 연결 타임아웃 시간 설정
                        builder.readTimeout(Define.NET_READ_TIMEOUT, TimeUnit.SECONDS);// 읽기 타임아웃 시간 설정
                        builder.addInterceptor(loggingInterceptor); // Interceptor
                        builder.interceptors().add(new AddHeaderInterceptor(this));
                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl(Define.BASE_URL)
                                .addConverterFactory(GsonConverterFactory.create())
                                .client(builder.build())
                                .build();
                        CalvivanNet calvivanNet = retrofit.create(CalvivanNet.class);
                        calvivanNet.settoken(param).enqueue(new Callback<RevBase>() {
                            @Override
                            public void onResponse(Call<RevBase> call, Response<RevBase> response) {
                                RevBase res = response.body();
                                MhLog.d("Transfer Success on Push Token: " + res + " [" + token + "]");
                            }

                            @Override
                            public void onFailure(Call<RevBase> call, Throwable t) {
                                MhLog.e("Transfer Error on Push Token", t);
                            }
                        });
                    });
        } catch (Exception e) {
            MhLog.e("FirebaseApp initializing Error: " + e.getMessage(), e);
        }


        /**
         * Push notification click handling
         */
        DOT.setPushClick(this, getIntent());

        // The push payload arrives as a JSON string in the RW_push_payload_WP extra. Gson returns
        // null for a null string, so a launch without that extra takes the else branch. The
        // payload's deeplink entry is stored as the sub URL and marks the link step done without
        // calling gotoNext, leaving the delay or the service check to advance.
        Intent it = getIntent();
        if (it != null){
            Bundle extras = it.getExtras();
            if(extras != null) {
                Log.e("Bundle",  "WisetrackerPush bundle : " + extras);
                String payload = extras.getString("RW_push_payload_WP");
                Map<String, String> dic = new Gson().fromJson(payload, Map.class);
                if (dic != null) {
                    String strLink = dic.get("RW_push_payload_deeplink");
                    BaseApplication.getInstance().setSubUrl(strLink);
                    isCompletedLink = true;
                    MhLog.d("PUSH deepLink: " + strLink);
                } else {
                    MhLog.d("PUSH dictionary was NULL, intent.getData(): " + it.getData() + ", intent.getExtras(): " + it.getExtras());
                }
            } else {
                MhLog.d("PUSH bundle was NULL");
            }
        } else {
            MhLog.d("PUSH intent was NULL");
        }

        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);

        // Clears the application-wide one-shot flag, so a new splash instance can navigate again
        // even if an earlier one already did.
        BaseApplication.getInstance().setAlreadyCall(false);
        Glide.with(this)
                .asBitmap()
                .load(R.raw.android_splash)
                .into(imageview_splash);
        // The Handler is created on the UI thread, so this runs there after 900 ms, marks the
        // delay done and checks whether everything else is ready.
        new Handler().postDelayed(() -> {
            isCompletedAnim = true;
            gotoNext();
        }, 900);

        makeDevicesUUID(this);

        Intent intent = this.getIntent();
        Uri data = intent.getData();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        MhLog.d("INTENT data: "+data+"\n\textras: "+extras+"\n\taction: "+action);
        // A VIEW intent carries the target page in its url query parameter and settles the link
        // step at once; any other launch asks Firebase for a dynamic link.
        if (Intent.ACTION_VIEW.equals(action)) {
            //Assign parsed parameter to variable
            String subUrl = data.getQueryParameter("url");
            String strPath = data.toString();
            // Append the url fragment
            Matcher matcher = pattern.matcher(strPath);
            if (matcher.find() && subUrl != null) {
                String strBack = matcher.group(0);
                subUrl += strBack;
            }
            MhLog.d("INTENT url: "+subUrl);
            BaseApplication.getInstance().setSubUrl(subUrl);
            isCompletedLink = true;
        } else {
            // Success with or without a link, and failure alike, settle the link step and call
            // gotoNext, so a missing dynamic link never holds up the splash.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }
                            if (deepLink != null) {
                                BaseApplication.getInstance().setSubUrl(deepLink.toString());
                            }
                            isCompletedLink = true;
                            gotoNext();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            isCompletedLink = true;
                            gotoNext();
                        }
                    });
        }

        // On success, the main URL and Android version come from the reply, the URL is also
        // published on BaseApplication, and gotoNext is tried. An unsuccessful result or a network
        // failure finishes the splash without navigating. A null returl leaves mainUrl null, so
        // gotoNext never proceeds.
        calvivanNet.checkService().enqueue(new Callback<RevCheckService>() {
            @Override
            public void onResponse(Call<RevCheckService> call, Response<RevCheckService> response) {
                RevCheckService result = response.body();
                if (isNetSuccess(result) == true) {
                    mainUrl = result.data.returl;
                    android_v = result.data.android_v;
                    BaseApplication.getInstance().setMainUrl(mainUrl);
                    gotoNext();
                } else {
                    finish();
                } 
            }

            @Override
            public void onFailure(Call<RevCheckService> call, Throwable t) {
                MhLog.e("Fail", t);
                finish();
            }
        });
    }

    /**
     * Runs only when the Facebook SDK is already initialized, and any exception is printed so
     * onCreate carries on. A fetched link bundle is passed to DOT; a missing link or missing
     * bundle is reported with code 1 or 2.
     */
    private void getFacebookDeferredAppLinkDataForWiseTrackerSDK() {
        try {
            if (FacebookSdk.isInitialized()) {
                MhLog.d("Facebook sdk initialized. ( Success !!!! ) " + FacebookSdk.getApplicationId());
                AppLinkData.CompletionHandler handler = new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData == null) {
                            DOT.receiveFailFacebookReferrer(1);
                            return;
                        }

                        Bundle extra = appLinkData.getArgumentBundle();
                        if (extra == null) {
                            DOT.receiveFailFacebookReferrer(2);
                            return;
                        }

                        DOT.setFacebookReferrer(extra);
                        // target_url is preferred, and APPLINK_NATIVE_URL is used when target_url
                        // is missing or empty.
                        if (extra.containsKey("target_url") || extra.containsKey("com.facebook.platform.APPLINK_NATIVE_URL") ) {
                            String realTargetURL = extra.getString("target_url");
                            if (TextUtils.isEmpty(realTargetURL)) {
                                realTargetURL = extra.getString("com.facebook.platform.APPLINK_NATIVE_URL");
                            }
                            MhLog.d("Find target url :: " + realTargetURL);
                            if (realTargetURL != null && realTargetURL.indexOf("?url=") >= 0) {
                                String finalTargetURL = realTargetURL.substring(realTargetURL.indexOf("?url=") + 5, realTargetURL.length());
                                if (finalTargetURL.indexOf("&w_start") >= 0) {
                                    finalTargetURL = finalTargetURL.substring(0, finalTargetURL.indexOf("&w_start"));
                                }
                                MhLog.d("Find target url( final )  :: " + finalTargetURL);
                                BaseApplication.getInstance().setSubUrl(finalTargetURL);
                                isCompletedLink = true;
                            }
                        }
                    }
                };

                AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A new intent delivered to this running activity is only handed to DOT as a deep link and a
     * push click; it does not change the sub URL or restart the routing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        /**
         * Sets the user deep link.
         */
        DOT.setDeepLink(getApplicationContext(), intent);
        DOT.setPushClick(this, intent);
    }

    public void gotoNext() {
        // Runs once, after the service check, the splash delay and the deep link are all done.
        if (mainUrl != null && isCompletedAnim == true && isCompletedLink == true
                && BaseApplication.getInstance().isAlreadyCalled() == false) {
            // The flag is set before the popup, so any later call, from whichever step finishes
            // last, returns without opening a second screen.
            BaseApplication.getInstance().setAlreadyCall(true);
            showUpdatePopup(android_v);
        }
    }

    /**
     * Compares dotted versions part by part as numbers (1.10 is above 1.9); a missing part counts
     * as 0 and a missing version is never newer.
     */
    static boolean isNewerVersion(String version, String current) {
        if (version == null || current == null) {
            return false;
        }
        String[] v = version.trim().split("\\."), c = current.trim().split("\\.");
        for (int i = 0; i < Math.max(v.length, c.length); i++) {
            // Parts are compared in turn and the first difference decides. For 2.1.3 against 2.1,
            // the code compares 2 with 2, 1 with 1, then 3 with a missing part taken as 0, so
            // 2.1.3 is newer. For 2.1 against 2.1.0 the versions are equal and the method returns
            // false.
            int d = Long.compare(versionPart(v, i), versionPart(c, i));
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        // Keeps only the leading digits of a part, cutting at the first non-digit: 3-beta gives 3,
        // and rc1 gives an empty string, which is taken as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Makes an ID only when none is stored. The fixed prefix, ANDROID_ID and suffix are joined,
     * and the string's 32-bit hashCode fills both UUID halves. The same ANDROID_ID therefore
     * always yields the same ID, which is saved for later launches.
     */
    private void makeDevicesUUID(Context context) {
        String strUUID = CustomPreferences.getString(context, Define.SHARE_KEY_UUID, "");
        if (Util.isEmptyStr(strUUID) == true) {
            final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String string = "sm7396" + androidId + "ANDROID";
            strUUID = new UUID(string.hashCode(), ((long) string.hashCode() << 32) | string.hashCode()).toString();
            CustomPreferences.putString(context, Define.SHARE_KEY_UUID, strUUID);
        }
    }

    /**
     * The back key does nothing here; the splash leaves only by navigating or finishing.
     */
    @Override
    public void onBackPressed() {
        //Disable back press
    }


    /**
     * Reads the installed versionName and compares it with the server's version. When the server's
     * version is newer, a non-cancelable dialog offers the store page through a market URI, and
     * the splash finishes whichever button is chosen; declining opens MainActivity without
     * CLEAR_TOP. Otherwise MainActivity opens at once with CLEAR_TOP. Both paths that open
     * MainActivity pass mainUrl in MAIN_URL.
     */
    public void showUpdatePopup(String updateVersion) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mVersion = packageInfo.versionName;

        if (isNewerVersion(updateVersion, mVersion)) {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setTitle("업데이트 안내");
                builder.setMessage("새로운 버전이 출시되었습니다. 업데이트 하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("예",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                        marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
                                        startActivity(marketLaunch);
                                        finish();
                                    } // end onClick
                                })
                        .setNegativeButton("아니오",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                        // Continue to the main screen
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        intent.putExtra("MAIN_URL", mainUrl);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            });

        } else {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("MAIN_URL", mainUrl);
            startActivity(intent);
            finish();
        }

    }
}
