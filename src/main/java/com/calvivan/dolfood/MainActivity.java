/*
 * Hosts the main WebView screen, which is opened with the page to show in the MAIN_URL extra.
 * onCreate configures the WebView and loads that page, sending the inherited header map both as
 * request headers and inside the user agent. It then posts the stored push token to maininfo. A
 * successful reply supplies the append URL that builds the exit dialog shown on back presses, and
 * hands any deep link the splash screen left on BaseApplication to SubActivity. Page start, page
 * finish and pause each report to the DOT SDK.
 */
package com.calvivan.dolfood;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvivan.dolfood.RevPacket.RevMainInfo;
import com.calvivan.dolfood.util.CustomPreferences;
import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.Util;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    private final String LOG_TAG = "WISETRACKER_HYBRID";

    public String mainUrl;

    private final Handler handler = new Handler();
    /**
     * A null url is sent as an empty string, and CLEAR_TOP closes any activities stacked above an
     * existing instance of this screen instead of adding another on top.
     */
    public static void startWebViewActivity(BaseActivity from, String url) {
        Intent intent = new Intent(from, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MAIN_URL", url==null?"":url);
        from.moveActivity(intent);
    }

    @BindView(R.id.webview)
    WebView webview;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        mainUrl = getIntent().getStringExtra("MAIN_URL");

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These calls sit inside the API 21 check because setMixedContentMode and
            // setAcceptThirdPartyCookies need Lollipop. HTTPS pages may not load HTTP
            // subresources, while cookies are accepted, third-party ones included.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        // Page scripts reach WebAppInterface as window.calvivan, which depends on the JavaScript
        // setting enabled above.
        webview.addJavascriptInterface(new WebAppInterface(this), "calvivan");
        webview.setWebViewClient(new CustomMainWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MhLog.d("onPageStarted"+url);
                DOT.injectSdkToHtmlDocument(view, true);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                MhLog.d("onPageFinished"+url);
                DOT.injectJavascriptWithDomSearch(view, url, true);
                super.onPageFinished(view, url);
            }
        });
        webview.setWebChromeClient(chromeClient);
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);// 웹 디버거: 디버그 빌드에서만 활성화

        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        String userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(userAgent + " RW2SDK");
        String uA = webview.getSettings().getUserAgentString();
        webview.getSettings().setUserAgentString(uA + " RW2SDK");
        DOT.setWebView(webview);
        loadUrl(mainUrl, false);


        // The token SplashActivity saved is read back, or an empty string if none is stored yet,
        // and sent to maininfo while the page is still loading.
        SendMainParam  param = new SendMainParam();
        param.token = CustomPreferences.getString(getApplicationContext(), Define.SHARE_KEY_TOKEN, "");
        calvivanNet.maininfo(param).enqueue(new Callback<RevMainInfo>() {
            @Override
            public void onResponse(Call<RevMainInfo> call, Response<RevMainInfo> response) {
                RevMainInfo result = response.body();
                if (isNetSuccess(result) == true) {
                    // appendUrl and the dialog exist only after this reply succeeds; before that
                    // mWebViewDialog is null and back presses keep their default behavior. The
                    // dialog's first listener dismisses it and the second finishes this activity.
                    appendUrl = result.data.appendurl;
                    mWebViewDialog = new WebViewDialog(MainActivity.this, appendUrl,
                            v -> mWebViewDialog.dismiss(), v -> finish());
                    // The stored deep link is cleared before SubActivity opens, so it is followed
                    // only once.
                    String subUrl = BaseApplication.getInstance().getSubUrl();
                    if (subUrl != null) {
                        BaseApplication.getInstance().setSubUrl(null);
                        SubActivity.startWebViewActivity(MainActivity.this, subUrl);
                    }
                }
            }

            @Override
            public void onFailure(Call<RevMainInfo> call, Throwable t) {

            }
        });
        checkPermission();
        processList();
    }


    /**
     * Logs the name of each process that getRunningAppProcesses returns, and returns early when
     * the list is null or empty.
     */
    public  void processList(){
        ActivityManager mgr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = mgr.getRunningAppProcesses();
        if(appList == null || appList.isEmpty()){
            return;
        }
        int appListSize = appList.size();
        ActivityManager.RunningAppProcessInfo pInfo;
        for(int i = 0 ; i < appListSize ; i++){
            pInfo = appList.get(i);
            MhLog.d("run Process Package Name : " + pInfo.processName);
        }

    }

    public class CustomMainWebViewClient extends CustomWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog replaces the default back action only when maininfo has built it, it is not
        // already showing, and appendUrl is non-empty.
        if (mWebViewDialog != null && mWebViewDialog.isShowing() == false && Util.isEmptyStr(appendUrl) == false) {
            showWebDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With isBlank true, the URL goes to any external app that handles ACTION_VIEW. Otherwise the
     * inherited header map is appended to the user agent as weedshopagent{...} and also sent as
     * extra request headers.
     */
    public void loadUrl(String url, boolean isBlank) {
        if (isBlank == true) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            String uA = webview.getSettings().getUserAgentString();
            Map<String, String> header = getWebViewHeader();
            String headerUA = "weedshopagent{" + Util.mapToString(header) + "}";
            webview.getSettings().setUserAgentString(uA + " " + headerUA);
            webview.loadUrl(url, header);
        }
    }

    /**
     * Width is 90% and height 80% of the display, truncated by the int casts: a 1080 by 2340
     * display gives 972 by 1872 pixels.
     */
    public void showWebDialog() {
        mWebViewDialog.show();
        // Size the dialog relative to the screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = (int) (size.y * 0.8F);
        int width = (int) (size.x * 0.9F);
        mWebViewDialog.getWindow().setLayout(width, height);
    }

    public WebViewDialog mWebViewDialog;

    @Override
    public void onPause() {
        super.onPause();
        DOT.onStopPage();
    }
}
