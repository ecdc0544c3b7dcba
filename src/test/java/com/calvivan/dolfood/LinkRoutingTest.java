/*
 * Passes each URL in CASES to both shouldOverrideUrlLoading overloads of
 * BaseActivity.CustomWebViewClient and checks whether the client claims the load and which VIEW
 * intent it starts. A null expectation means the client must return false and start nothing;
 * otherwise it must return true and start an intent with exactly that data string.
 */
package com.calvivan.dolfood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    static final String MARKET = "market://details?id=";
    /**
     * Each row pairs a URL with the data string of the intent it should start, or null. An intent
     * URL resolves to its own scheme when a registered activity takes it and to the market page of
     * its package otherwise; payment schemes map to fixed market or download pages.
     */
    static final String[][] CASES = {
        {"https://play.google.com/store/apps/details?id=x", MARKET + "x"},
        {MARKET + "y", MARKET + "y"},
        {"https://shop.example/p", null},
        {"intent://go#Intent;scheme=myapp;component=o.p/.A;SEL;scheme=q;launchFlags=0x3;end", "myapp://go"},
        {"ispmobile://pay", "http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"},
        {"hdcardappcardansimclick://a", MARKET + "com.hyundaicard.appcard"},
        {"shinhan-sr-ansimclick://a", MARKET + "com.shcard.smartpay"},
        {"mpocket.online.ansimclick://a", MARKET + "kr.co.samsungcard.mpocket"},
        {"lottesmartpay://a", MARKET + "com.lotte.lottesmartpay"},
        {"lotteappcard://a", MARKET + "com.lcacApp"},
        {"kb-acp://a", MARKET + "com.kbcard.cxh.appcard"},
        {"hanaansim://a", MARKET + "com.ilk.visa3d"},
        {"droidxantivirusweb://a", "market://search?q=net.nshc.droidxantivirus"},
        {"intent://a#Intent;scheme=pay;package=com.pay.app;end", MARKET + "com.pay.app"},
        {"other://a", null},
        {"intent:#Intent;x", null},
    };

    @Test
    public void bothOverloadsRouteEachKindOfLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities on, startActivity throws when no activity matches, so only the
        // market, http and myapp schemes registered on Store below can actually be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName(activity, "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : new String[] {"market", "http", "myapp"}) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        WebView view = new WebView(activity);
        BaseActivity.CustomWebViewClient client = new BaseActivity.CustomWebViewClient();
        for (String[] c : CASES) {
            // Every method of the proxy returns the parsed URI, which covers getUrl on the request
            // overload.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(c[0]));
            for (boolean byRequest : new boolean[] {false, true}) {
                boolean handled = byRequest ? client.shouldOverrideUrlLoading(view, request)
                        : client.shouldOverrideUrlLoading(view, c[0]);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(c[0], c[1] != null, handled);
                assertEquals(c[0], c[1], started == null ? null : started.getDataString());
                if (started != null) {
                    // The started intent must keep no component or selector from the intent URL,
                    // must not carry the URI-grant flags 0x1 and 0x2 that its launchFlags=0x3 asks
                    // for, and must be BROWSABLE only in the myapp case.
                    assertNull(started.getComponent());
                    assertNull(started.getSelector());
                    assertEquals(c[1].startsWith("myapp"), started.hasCategory(Intent.CATEGORY_BROWSABLE));
                    assertEquals(0, started.getFlags() & 3);
                }
            }
        }
    }
}
