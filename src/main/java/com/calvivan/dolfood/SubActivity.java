/*
 * Full-screen web page screen. The static helpers start it with a URL and, optionally, JSON
 * parameters. onCreate configures the WebView and hooks the DOT tracking SDK into page loads. It
 * then either POSTs the parameters as a form body or GETs the URL with extra headers. Navigation
 * and drawer data are copied from the application object at creation, pausing calls
 * DOT.onStopPage, and back press ends through finishAni.
 */
package com.calvivan.dolfood;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.Util;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SubActivity extends BaseActivity {
    @BindView(R.id.webview) WebView webview;

    private final Handler handler = new Handler();

    static public String WEB_URL   = "web_url";
    static public String POST_PARAM  = "post_param";

    static public void startWebViewActivity(BaseActivity activity, String web_url) {
        Intent intent = new Intent(activity, SubActivity.class);
        intent.putExtra(SubActivity.WEB_URL, web_url);
        activity.moveActivity(intent);
    }

    /**
     * post_param must be JSON object text; onCreate turns its keys, in the order keys() yields
     * them, into a URL-encoded form body, so {"a":"1","b":"x y"} becomes a=1&b=x+y.
     */
    static public void startWebViewActivity(BaseActivity activity, String web_url, String post_param) {
        Intent intent = new Intent(activity, SubActivity.class);
        intent.putExtra(SubActivity.WEB_URL, web_url);
        intent.putExtra(SubActivity.POST_PARAM, post_param);
        activity.moveActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub);
        ButterKnife.bind(this);

        navigationInfo = mBaseApplication.getNavigationInfo();
        drawerInfo = mBaseApplication.getDrawerInfo();

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        // Mixed-content mode and third-party cookie settings exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        // Pages reach the WebAppInterface methods through the JavaScript global named calvivan.
        webview.addJavascriptInterface(new WebAppInterface(this), "calvivan");

        webview.setWebViewClient(new CustomWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MhLog.d("onPageStarted" + url);
                // DOT hooks run at both ends of a load: the SDK script is injected at page start,
                // and the DOM-search script at page finish.
                DOT.injectSdkToHtmlDocument(view, true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MhLog.d("onPageFinished" + url);
                DOT.injectJavascriptWithDomSearch(view, url, true);
                super.onPageFinished(view, url);
            }
        });
        webview.setWebChromeClient(chromeClient);

        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Remote debugging of page content follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSettings.setAllowFileAccess(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        String url = getIntent().getStringExtra(WEB_URL);

        // The user agent gains an RW2SDK marker plus the header map in text form, so the page sees
        // those values even on a request that carries no extra headers, such as the POST below.
        String mAgent = webview.getSettings().getUserAgentString();
        Map<String, String> extraHeaders = getWebViewHeader();
        String weedshopagent = "weedshopagent{" + Util.mapToString(extraHeaders) + "}";
        webview.getSettings().setUserAgentString(mAgent + " RW2SDK " + weedshopagent);

        DOT.setWebView(webview);

        String post_param = getIntent().getStringExtra(POST_PARAM);
        // With parameters the page is POSTed; any failure while building the body, such as invalid
        // JSON or an encoding error, falls back to a plain GET with headers.
        if(Util.isEmptyStr(post_param) == false){
            try {
                int pcount = 0;
                String params = "";
                JSONObject post_param_json = new JSONObject(post_param);
                Iterator<String> iter = post_param_json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // pcount puts & only between pairs, so a single key gives k=v with no leading
                    // or trailing separator.
                    if (pcount++ != 0) {
                        params += "&";
                    }
                    params += (URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(post_param_json.getString(key), "UTF-8"));
                }
                // postUrl sends the bytes as the request body but takes no header map, unlike
                // loadUrl.
                webview.postUrl(url, params.getBytes());
            } catch (Exception e) {
                webview.loadUrl(url, extraHeaders);
            }
        } else {
            webview.loadUrl(url, extraHeaders);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DOT.onStopPage();
    }

    @Override
    public void onBackPressed() {
        // Back does not step through the WebView history here; it goes straight to finishAni.
        finishAni();
    }
}
