/*
 * Dimmed full-screen dialog that shows a web page together with a notice text and two buttons
 * whose click handlers come from the caller. onCreate sizes the window, inflates the layout,
 * applies the bundled font and wires the buttons. It then configures the WebView with the owning
 * activity's chrome client and header map and loads the URL. A page can call openSubActivity
 * through the calvivan JavaScript object, which opens the link in SubActivity and then fires the
 * left button, so the caller's left handler also serves as the follow-up action.
 */
package com.calvivan.dolfood;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calvivan.dolfood.util.Util;

import java.util.Map;

public class WebViewDialog extends Dialog {
    private BaseActivity mBaseActivity;

    private WebView mWebView;
    private TextView mTextview_notice;
    private Button mLeftButton;
    private Button mRightButton;

    private String mUrl;

    private View.OnClickListener mLeftClickListener;  //왼쪽 클릭
    private View.OnClickListener mRightClickListener; //오른쪽 클릭

    public WebViewDialog(BaseActivity activity, String url, View.OnClickListener left, View.OnClickListener right) {
        super(activity);

        mBaseActivity = activity;
        mUrl = url;
        mLeftClickListener = left;
        mRightClickListener = right;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // dimAmount ranges from 0 (no dimming) to 1 (fully black), so 0.8 darkens the activity
        // behind heavily.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        lpWindow.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpWindow.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lpWindow);

        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_webview);

        mWebView = findViewById(R.id.webview);
        mTextview_notice = findViewById(R.id.textview_notice);
        mLeftButton = findViewById(R.id.btn_left);
        mRightButton = findViewById(R.id.btn_right);

        //텍스트뷰, 버튼 폰트 조정.
        setFont(mTextview_notice);
        setFont(mLeftButton);
        setFont(mRightButton);

        // A null listener is accepted and leaves that button with no action.
        mLeftButton.setOnClickListener(mLeftClickListener);
        mRightButton.setOnClickListener(mRightClickListener);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(100);

        mWebView.addJavascriptInterface(new WebAppSubInterface(), "calvivan");

        mWebView.setWebViewClient(new BaseActivity.CustomWebViewClient());
        mWebView.setWebChromeClient(mBaseActivity.chromeClient);

        String mAgent = mWebView.getSettings().getUserAgentString();
        Map<String, String> extraHeaders = mBaseActivity.getWebViewHeader();
        String weedshopagent = "weedshopagent{" + Util.mapToString(extraHeaders) + "}";
        // Unlike SubActivity, no RW2SDK marker is added; only the header text is appended to the
        // agent.
        mWebView.getSettings().setUserAgentString(mAgent + " " + weedshopagent);

        mWebView.loadUrl(mUrl,  extraHeaders);
    }

    protected void setFont(TextView textView) {
        // Both overloads load nanumgothic.ttf from the app's assets again on every call.
        Typeface typeface = Typeface.createFromAsset(mBaseActivity.getAssets(), "nanumgothic.ttf");
        textView.setTypeface(typeface);
    }

    protected void setFont(Button button) {
        Typeface typeface = Typeface.createFromAsset(mBaseActivity.getAssets(), "nanumgothic.ttf");
        button.setTypeface(typeface);
    }

    public class WebAppSubInterface {
        @JavascriptInterface
        public void openSubActivity(String link_url) {
            SubActivity.startWebViewActivity(mBaseActivity, link_url);

            mLeftButton.callOnClick();
        }
    }
}
