/*
 * Runs the tracker end to end against the shared ShopServer. setUp opens a SubActivity on the
 * server and takes its "calvivan" bridge, whose calls produce JSON posts to /tracker. hits filters
 * every request the server has recorded by that path and a body substring, and posted waits for a
 * match and parses the latest. A post made during an earlier test therefore still counts.
 * trackerStatus sets the endpoint's response code, reset to 200 before each test.
 */
package fenrivex.core;

import static apphost.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import apphost.AppHost;
import app.billing.BillingClient;
import com.calvivan.dolfood.BaseActivity;
import com.calvivan.dolfood.R;
import com.calvivan.dolfood.SubActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kakao.ad.tracker.KakaoAdTracker;
import fenrivex.core.util.AppState;
import fenrivex.core.util.Preferences;
import java.io.File;
import java.lang.reflect.Field;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    static ShopServer server;
    // Robolectric makes an app per test but the tracker is set up once, in the first: as in one process, it
    // keeps that app's preferences and files and follows each test's app into the foreground.
    static Application first;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<SubActivity> front;
    BaseActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice();
        if (server == null) {
            first = app;
            server = AppHost.startStandIn(0);
        }
        // AppState is re-initialised only when the test's app differs from the one it holds.
        if (AppState.INSTANCE.getContext() != app) AppState.INSTANCE.init(app);
        Preferences.INSTANCE.init(first);
        server.trackerStatus(200);
        front = Robolectric.buildActivity(SubActivity.class, new Intent().putExtra(SubActivity.WEB_URL, server.url())).setup();
        WebView w = front.get().findViewById(R.id.webview);
        bridge = (BaseActivity.WebAppInterface) shadowOf(w).getJavascriptInterface("calvivan");
    }

    @After
    public void tearDown() {
        // Stopping the front activity takes it out of the foreground before the next test builds
        // its own.
        front.stop();
    }

    static Stream<ShopServer.Request> hits(String s) {
        return server.requests().stream().filter(r -> r.path.equals("/tracker") && r.body.contains(s));
    }

    static JsonObject posted(String s) throws InterruptedException {
        await(() -> hits(s).count() > 0);
        // reduce keeps the last matching request.
        return JsonParser.parseString(hits(s).reduce((a, b) -> b).get().body).getAsJsonObject();
    }

    @Test
    public void installOnFirstStartThenLaunch() throws Exception {
        String id = first.getString(R.string.kakao_ad_track_id);
        // app_install comes from the tracker's first setup, in whichever test ran first; the
        // search covers all recorded requests.
        assertEquals(id, posted("\"app_install\"").get("track_id").getAsString());
        // A later start: the app leaves the foreground, a new process makes the tracker again.
        front.stop();
        new FenriVex(id);
        front.start();
        assertEquals(id, posted("\"app_launch\"").get("track_id").getAsString());
    }

    @Test
    public void bridgeEventsReachEndpoint() throws Exception {
        bridge.kakaoad_search("x");
        JsonObject j = posted("\"search_string\":\"x\"");
        assertEquals(first.getString(R.string.kakao_ad_track_id), j.get("track_id").getAsString());
        assertEquals("{\"identifier\":\"com.calvivan.dolfood\",\"app_version\":\"1.0\"}", j.get("site").toString());
        assertEquals("{\"type\":\"AA\",\"version\":\"0.3.2\"}", j.get("sdk").toString());
        assertEquals("{\"dnt\":\"Y\",\"carrier\":\"UNKNOWN\",\"network\":\"3G\"}", j.get("device").toString());
        assertEquals("search", j.get("event_code").getAsString());
        // The integer price 1500 is sent as 1500.0, and the currency is KRW where none is given.
        bridge.kakaoad_purchase(2, 3000.0, "[{\"name\":\"a\",\"price\":1500,\"quantity\":2}]");
        assertEquals("{\"total_quantity\":2,\"total_price\":3000.0,\"currency\":\"KRW\",\"products\":[{\"name\":\"a\",\"price\":1500.0,\"quantity\":2}]}",
                posted("\"purchase\"").get("params").toString());
    }

    /**
     * While the endpoint answers 500, the retry1 post fails and its entry stays in kakaoad_cache.
     * After the switch back to 200, sending retry2 also resends retry1, so retry1 is seen twice
     * and the directory empties.
     */
    @Test
    public void failedPostStaysForALaterFlush() throws Exception {
        File dir = new File(first.getFilesDir(), "kakaoad_cache");
        server.trackerStatus(500);
        bridge.kakaoad_search("retry1");
        await(() -> hits("retry1").count() == 1);
        server.trackerStatus(200);
        bridge.kakaoad_search("retry2");
        await(() -> hits("retry1").count() == 2 && hits("retry2").count() == 1 && dir.list().length == 0);
    }

    @Test
    public void installReferrerReachesNextPayload() throws Exception {
        // The referrer broadcast is kept on the FenriVex companion and sent as page.ref_url in the
        // next event.
        Intent i = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=ad", FenriVex.Companion.getInstallReferrer());
        bridge.kakaoad_search("ref");
        assertEquals("{\"ref_url\":\"utm_source=ad\"}", posted("\"ref\"").get("page").toString());
    }

    @Test
    public void purchaseTrackedWithSkuDetails() throws Exception {
        BillingClient.Companion.getInstance().registerSkuDetails("inapp", "sku1",
                "{\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Gem\"}");
        // The tracker's FenriVex instance sits in a private field, so it is read by reflection to
        // call trackPurchase directly.
        Field f = KakaoAdTracker.class.getDeclaredField("fenriVex");
        f.setAccessible(true);
        FenriVex v = (FenriVex) f.get(KakaoAdTracker.getInstance());
        v.trackPurchase("{\"productId\":\"sku1\"}");
        // The purchase JSON and an intent holding it under INAPP_PURCHASE_DATA each produce one
        // post; 1,990,000 micros become 1.99 USD.
        v.trackPurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sku1\"}"));
        await(() -> hits("in_app_purchase").count() == 2);
        assertEquals("{\"total_quantity\":1,\"total_price\":1.99,\"currency\":\"USD\",\"products\":[{\"name\":\"Gem\",\"price\":1.99,\"quantity\":1}]}",
                posted("in_app_purchase").get("params").toString());
    }
}
