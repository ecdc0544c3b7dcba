/*
 * Shows a single URL in a WebView, with either a one-button or a two-button bar below it, chosen
 * by the IS_ONE_BUTTON extra. The page gets the same calvivan JavaScript bridge, DOT page hooks
 * and header-bearing user agent as MainActivity. The close image, both buttons and the back key
 * all call the inherited modalFinish, so each exit path closes the screen the same way.
 */
package com.calvivan.dolfood;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.Util;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.util.Map;

public class ModalWebViewActivity extends BaseActivity {
    /**
     * These are the intent extra keys shared by startWebViewActivity and onCreate.
     */
    public static String WEB_URL = "web_url";
    public static String IS_ONE_BUTTON = "one_button";
    @BindView(R.id.modal_webview)
    WebView modal_webview;

    @BindView(R.id.linearlayout_one_btn_area)
    LinearLayout linearlayout_one_btn_area;

    @BindView(R.id.linearlayout_two_btn_area)
    LinearLayout linearlayout_two_btn_area;

    public static void startWebViewActivity(BaseActivity from, String url, boolean oneButton) {
        Intent intent = new Intent(from, ModalWebViewActivity.class);
        intent.putExtra(WEB_URL, url);
        intent.putExtra(IS_ONE_BUTTON, oneButton);
        from.moveModalActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_web_view);
        ButterKnife.bind(this);

        // A missing extra counts as one button. The unused bar is set to GONE, so it takes no
        // space.
        boolean isOneButton = getIntent().getBooleanExtra(IS_ONE_BUTTON, true);
        if (isOneButton == true) {
            linearlayout_two_btn_area.setVisibility(View.GONE);
            linearlayout_one_btn_area.setVisibility(View.VISIBLE);
        } else {
            linearlayout_one_btn_area.setVisibility(View.GONE);
            linearlayout_two_btn_area.setVisibility(View.VISIBLE);
        }
        modal_webview.getSettings().setJavaScriptEnabled(true);
        modal_webview.addJavascriptInterface(new WebAppInterface(this), "calvivan");
        modal_webview.setWebViewClient(new WebViewClient() {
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
        modal_webview.setWebChromeClient(chromeClient);
        // The header map is appended to the user agent as weedshopagent{...} and is also sent as
        // request headers with the load.
        String url = getIntent().getStringExtra(WEB_URL);

        String uA = modal_webview.getSettings().getUserAgentString();
        Map<String, String> header = getWebViewHeader();
        String modalHeaderUA = "weedshopagent{" + Util.mapToString(header) + "}";
        modal_webview.getSettings().setUserAgentString(uA + " " + modalHeaderUA);

        modal_webview.loadUrl(url, header);
    }

    @OnClick(R.id.imageview_cancle)
    void onClickClose() {
        modalFinish();
    }

    @OnClick(R.id.button_modal_cancel)
    void onClickLeft() {
        modalFinish();
    }

    /**
     * Confirm does the same as cancel: it only closes the modal.
     */
    @OnClick(R.id.button_modal_yes)
    void onClickRight() {
        modalFinish();
    }

    @Override
    public void onBackPressed() {
        modalFinish();
    }

    /**
     * Reports the page stop to DOT after the base pause, as MainActivity does.
     */
    @Override
    public void onPause() {
        super.onPause();
        DOT.onStopPage();
    }
}
