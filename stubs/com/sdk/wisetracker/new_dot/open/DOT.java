// Stand-in for Wisetracker's analytics SDK (DOT), which no package registry serves: only the
// static members the app calls, each doing nothing but a debug log line.
package com.sdk.wisetracker.new_dot.open;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * Each public method only logs one debug line under the tag DOT with the call's name, adding the
 * token, intent, URL, reason or referrer where one is passed; nothing is stored.
 */
public class DOT {
    private static final String TAG = "DOT";

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void initialization(Context context) {
        log("initialization");
    }

    public static void setPushToken(String token) {
        log("setPushToken " + token);
    }

    public static void setPushClick(Context context, Intent intent) {
        log("setPushClick " + intent);
    }

    public static void setDeepLink(Context context, Intent intent) {
        log("setDeepLink " + intent);
    }

    public static void setWebView(WebView webView) {
        log("setWebView");
    }

    public static void injectSdkToHtmlDocument(WebView webView, boolean enable) {
        log("injectSdkToHtmlDocument");
    }

    public static void injectJavascriptWithDomSearch(WebView webView, String url, boolean enable) {
        log("injectJavascriptWithDomSearch " + url);
    }

    public static void onStopPage() {
        log("onStopPage");
    }

    public static void receiveFailFacebookReferrer(int reason) {
        log("receiveFailFacebookReferrer " + reason);
    }

    public static void setFacebookReferrer(Bundle referrer) {
        log("setFacebookReferrer " + referrer);
    }
}
