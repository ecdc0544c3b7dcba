/*
 * Handles Firebase Cloud Messaging events. A new token is stored in preferences, passed to DOT and
 * sent to the server through a Retrofit client built for that call. Each incoming data message
 * becomes a system notification, with its title, body, link and image taken from the data map;
 * values inside a JSON string under RW_push_payload_WP override them. When there is an image URL,
 * PictureStyleNotification downloads the bitmap off the main thread and then calls
 * sendNotificationOld; otherwise that method is reached directly with no bitmap.
 * sendNotificationOld chooses the tap target from the deep link and the app's foreground state,
 * and showNotification posts the result on the "default" channel.
 */
package com.calvivan.dolfood;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.calvivan.dolfood.RevPacket.RevBase;
import com.calvivan.dolfood.util.AddHeaderInterceptor;
import com.calvivan.dolfood.util.CustomPreferences;
import com.calvivan.dolfood.util.MhLog;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FcmService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MhLog.d("FCM push token: " + token);
        // 광고 분석을 위한 토큰 셋팅
        DOT.setPushToken(token);

        // The token is written to preferences first and the request reads it back, so the server
        // receives the value other code finds under SHARE_KEY_TOKEN.
        CustomPreferences.putString(getApplicationContext(), Define.SHARE_KEY_TOKEN,token);
        SendMainParam sendMainParam = new SendMainParam();
        sendMainParam.token = CustomPreferences.getString(getApplicationContext(),Define.SHARE_KEY_TOKEN,"");

        // A fresh OkHttp client and Retrofit instance are built on every token change. BODY level
        // logs full request and response bodies, and those include the token.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(Define.NET_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpClient.readTimeout(Define.NET_READ_TIMEOUT, TimeUnit.SECONDS);
        httpClient.addInterceptor(loggingInterceptor);
        // This interceptor is added after the logging one, so any headers it sets are not shown in
        // the logged request.
        httpClient.interceptors().add(new AddHeaderInterceptor(this));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Define.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        CalvivanNet calvivanNet = retrofit.create(CalvivanNet.class);
        // enqueue runs the call asynchronously, so onNewToken returns before the server answers.
        // Both outcomes are only logged.
        calvivanNet.settoken(sendMainParam).enqueue(new Callback<RevBase>() {
            @Override
            public void onResponse(Call<RevBase> call, Response<RevBase> response) {
                // body() is null on a non-2xx response, and that case logs as "null".
                RevBase revBase = response.body();
                MhLog.d("Transfer Success on Push Token: " + revBase + " [" + token + "]");
            }

            @Override
            public void onFailure(Call<RevBase> call, Throwable t) {
                MhLog.e("Transfer Error on Push Token", t);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the data map yields null, so any of these four values may be null.
        Map<String,String> rootDict = remoteMessage.getData();
        String title = rootDict.get("title");
        String body = rootDict.get("body");
        String deepLink = rootDict.get("url");
        String imageUrl = rootDict.get("image");
        MhLog.d("@@@@@@@@@@@@@ shopapp onMessageReceived rootDict: "+rootDict);
        String rw_push_payload_WP = rootDict.get("RW_push_payload_WP");
        // The nested payload is a JSON object string. Its RW_push_payload_TT, _BD, _deeplink and
        // _IM keys replace the title, body, url and image values; any key it lacks keeps the
        // top-level value.
        if(rw_push_payload_WP!=null && !rw_push_payload_WP.isEmpty()) {
            Gson gson = new Gson();
            Map<String, String> resultMap = gson.fromJson(rw_push_payload_WP,Map.class);
            if (resultMap != null && !resultMap.isEmpty()){
                if(resultMap.containsKey("RW_push_payload_TT")) title = resultMap.get("RW_push_payload_TT");
                if(resultMap.containsKey("RW_push_payload_BD")) body = resultMap.get("RW_push_payload_BD");
                if(resultMap.containsKey("RW_push_payload_deeplink")) deepLink = resultMap.get("RW_push_payload_deeplink");
                if(resultMap.containsKey("RW_push_payload_IM")) imageUrl = resultMap.get("RW_push_payload_IM");
                MhLog.d("PUSH title: " + title +", body: "+body+", deepLink: "+deepLink+", imageUrl: "+imageUrl);
            }else
                MhLog.e("PUSH dictionary was NULL, rootDict: "+rootDict, new RuntimeException("PUSH Dictionary null"));

        }

        MhLog.d("PUSH title : " + title + "\n\tbody : " + body + "\n\turl : " + deepLink + "\n\timageUrl : " + imageUrl);

        // The image path posts its notification later, after the download finishes. The plain path
        // posts right away.
        if (imageUrl!=null && !imageUrl.isEmpty())        //이미지 존재 시 대형 배너 , 없는 경우 기존 포멧의 알림 발송
            new PictureStyleNotification(getApplicationContext(), title, body, deepLink, imageUrl).execute();
        else
            sendNotification(title,body,deepLink);
        // Runs when the message arrives, not when the user taps it; the message is converted to an
        // intent for DOT.
        DOT.setPushClick(getApplicationContext(), remoteMessage.toIntent());
    }

    private void sendNotification(String  title, String body, String deepLink) {
        // Passing a null bitmap means showNotification applies no big-picture style.
        sendNotificationOld(title,body,deepLink,null);
    }

    private void sendNotificationOld(String  title, String body, String deepLink, Bitmap bitmap) {
        // A null or empty link opens the app. Any other link becomes a VIEW intent on the app's
        // own deep-link scheme.
        if ("".equals(deepLink) || deepLink == null) {

            // Both checks must pass: the process importance from the system and the activity count
            // kept by BaseApplication.
            if (isAppRunning(this) && BaseApplication.getInstance().isForeground()) {
                Intent intent = new Intent();
                MhLog.d("shopapp call intent 1");
                int nFlag = PendingIntent.FLAG_ONE_SHOT;
                // From Android 12 (S) on, a PendingIntent must declare mutability. Here
                // FLAG_IMMUTABLE replaces FLAG_ONE_SHOT rather than being added to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    nFlag = PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, nFlag);
                showNotification(title, body, deepLink, bitmap, pendingIntent);
            } else {
                Intent intent;
                // If the process is running but not counted as foreground, MainActivity is brought
                // to the top with the stored main URL. If it is not running, the app starts from
                // SplashActivity.
                if (isAppRunning(this)) {
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("MAIN_URL", BaseApplication.getInstance().getMainUrl());
                } else {
                    intent = new Intent(this, SplashActivity.class);
                }
                MhLog.d("shopapp call intent 2");
                int nFlag = PendingIntent.FLAG_ONE_SHOT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    nFlag = PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, nFlag);
                showNotification(title, body, deepLink, bitmap, pendingIntent);
            }
        } else {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Encoding keeps the whole deep link, with its own query and fragment, as the url value.
            intent.setData(Uri.parse(getResources().getString(R.string.app_deeplink_scheme)+"://weed?url=" + Uri.encode(deepLink)));
            MhLog.d("shopapp call intent 3");

            int nFlag = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                nFlag = PendingIntent.FLAG_IMMUTABLE;
            // Every call uses request code 0. When an equal intent already has a PendingIntent,
            // the system returns that existing one, and its old extras are kept.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, nFlag);
            showNotification(title, body, deepLink,bitmap,pendingIntent);
        }
    }
    /**
     * Unlike sendNotificationOld, this overload adds an "actiontype" extra and ORs FLAG_IMMUTABLE
     * onto FLAG_ONE_SHOT.
     */
    private void sendNotification(String  title, String body, String deepLink,Bitmap bitmap) {
        if ("".equals(deepLink) || deepLink == null) {

            // When the app is running, both link-less branches here build the same MainActivity
            // intent with the stored main URL.
            if (isAppRunning(this) && BaseApplication.getInstance().isForeground()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("MAIN_URL", BaseApplication.getInstance().getMainUrl());

                int nFlag = PendingIntent.FLAG_ONE_SHOT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    nFlag |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, nFlag);
                showNotification(title, body, deepLink,bitmap, pendingIntent);
            } else {
                Intent intent;
                if (isAppRunning(this)) {
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("MAIN_URL", BaseApplication.getInstance().getMainUrl());
                } else {
                    intent = new Intent(this, SplashActivity.class);
                }

                int nFlag = PendingIntent.FLAG_ONE_SHOT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    nFlag |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, nFlag);
                showNotification(title, body, deepLink,bitmap, pendingIntent);
            }
        } else {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // URLEncoder form-encodes the link, so a space becomes '+' here, whereas
                // Uri.encode above gives %20.
                intent.setData(Uri.parse(getResources().getString(R.string.app_deeplink_scheme)+"://weed?url=" + URLEncoder.encode(deepLink, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // Java platforms always support UTF-8, so this unencoded fallback runs only if
                // that lookup fails.
                intent.setData(Uri.parse(getResources().getString(R.string.app_deeplink_scheme)+"://weed?url=" + deepLink));
            }

            intent.putExtra("actiontype","push");

            int nFlag = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                nFlag |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, nFlag);
            showNotification(title, body, deepLink,bitmap,pendingIntent);
        }
    }

    public void showNotification(String title,String body,String deepLink,Bitmap bmp, PendingIntent pendingIntent) {
        MhLog.d("showNotification: " + pendingIntent);

        // The builder's "default" channel id must match the channel created below on Android O and
        // later, or the notification is not shown there.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.noti_largeicon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.noti_largeicon)) //PNG 파일을 로딩하여 이미지를 생성한다.
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        if(pendingIntent != null)
            notificationBuilder.setContentIntent(pendingIntent);
        if (bmp != null)
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every post keeps an existing "default" channel and the
            // user's settings for it.
            NotificationChannel channel = new NotificationChannel("default",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
    /**
     * Returns true only if some running process has the package's name and IMPORTANCE_FOREGROUND.
     * A null process list counts as not running. The context argument is used only for its package
     * name.
     */
    private boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (null != procInfos) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    //확장버전 : 배너처럼 이미지를 읽어 백그라운드 스레드에서 처리
    public class PictureStyleNotification extends AsyncTask<String, Void, Bitmap> {
        /**
         * These fields hold the message values until onPostExecute passes them on. url is the deep
         * link, and imageUrl is the picture to fetch.
         */
        private Context mContext;
        private String title, message, imageUrl, url;

        public PictureStyleNotification(Context context, String title, String message, String url, String imageUrl) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.url = url;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            InputStream in;
            try {
                URL url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try {
                    in = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return myBitmap;
                } finally {
                    // Disconnects both when the bitmap is returned and when getInputStream throws.
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Example: a failed download gives a null result, and then sendNotificationOld posts
            // an ordinary notification with no big picture.
            sendNotificationOld(this.title, this.message, this.url, result);
        }
    }

}
