/*
 * Tests the tracker's parts against the current Robolectric app, after AppState and Preferences
 * are initialised with it. They cover the advertising-id cache's timeout, the disk cache's order,
 * commit and eviction, the network monitor's subscriptions, and purchase handling through the
 * BillingClient stub. into adapts a Kotlin callback so that every value it receives is appended to
 * a list the test inspects.
 */
package fenrivex.core;

import static apphost.AppHost.await;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import app.billing.BillingClient;
import app.billing.PurchaseProcessor;
import com.google.gson.Gson;
import com.kakao.ad.common.json.InAppPurchase;
import fenrivex.core.util.AppState;
import fenrivex.core.util.Preferences;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// A plain Application, so that the app's own tracker does not run beside the parts under test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerRulesTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.INSTANCE.init(app);
        Preferences.INSTANCE.init(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kotlin function types called from Java must return Unit, hence Unit.INSTANCE.
     */
    static <T> Function1<T, Unit> into(List<T> list) {
        return v -> {
            list.add(v);
            return Unit.INSTANCE;
        };
    }

    @Test
    public void adIdAnswersWithinFiveSecondsThenFromCache() throws Exception {
        List<String> got = new ArrayList<>();
        Function2<String, Boolean, Unit> cb = (id, limited) -> into(got).invoke(id + " " + limited);
        AdIdCache.INSTANCE.requestAdId(app, cb);
        // Waits past the five-second limit. The first answer is a null id with the limit flag
        // true, delivered once the looper idles, and a line containing Timeout is logged under
        // FenriVex.
        Thread.sleep(5500);
        idle();
        assertEquals(asList("null true"), got);
        assertTrue(ShadowLog.getLogsForTag("FenriVex").stream().anyMatch(l -> l.msg.contains("Timeout")));
        // The second request answers at once from the cache, with no sleep or idle.
        AdIdCache.INSTANCE.requestAdId(app, cb);
        assertEquals(2, got.size());
    }

    @Test
    public void fileCacheKeepsWriteOrderCommitsSentKeepsOthersDropsOldest() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // The sender records each entry's first two characters and commits only entries starting
        // with s, so k entries stay on disk.
        FileCacheManager m = new FileCacheManager(app, e -> {
            got.add(e.readData().substring(0, 2));
            if (e.readData().startsWith("s")) e.commit();
            return Unit.INSTANCE;
        });
        // Writes into the directory the manager reads: the ten entries written here are exactly
        // what its flush sends, in write order.
        DiskCache d = new DiskCache(app.getFilesDir() + "/kakaoad_cache", 1 << 20);
        List<String> written = new ArrayList<>();
        for (int i = 0; i < 10; i++) written.add("s" + i);
        for (String s : written) d.write(1L, s);
        assertEquals(written, d.readers().stream().map(DiskCache.Reader::getData).collect(toList()));
        m.flush();
        await(() -> got.size() == 10 && m.getSize() == 0);
        assertEquals(written, got);
        got.clear();
        m.writeAsync(() -> "k1" + "x".repeat(600_000));
        // The short sleeps keep the three asynchronous writes in submission order.
        Thread.sleep(5);
        m.writeAsync(() -> "s1");
        Thread.sleep(5);
        m.writeAsync(() -> "k2" + "x".repeat(500_000));
        // The three entries total 600,002 + 2 + 500,002 = 1,100,006 characters, yet the size
        // settles at 500,004, so the oldest entry, k1, was dropped.
        await(() -> m.getSize() == 500_004);
        m.flush();
        // s1 is committed and removed, while k2 is sent but not committed, so 500,002 remains and
        // the next flush sends k2 again.
        await(() -> m.getSize() == 500_002);
        m.flush();
        await(() -> got.size() == 3);
        assertEquals(asList("s1", "k2", "k2"), got);
    }

    /**
     * A subscriber gets the current state at once, false while no activity is started. Starting an
     * activity emits true and stopping it emits false. The later subscriber b gets false, then
     * true alongside a.
     */
    @Test
    public void networkMonitorFollowsForegroundNetworkAndDispose() {
        List<Boolean> a = new ArrayList<>(), b = new ArrayList<>();
        NetworkMonitor m = new NetworkMonitor();
        Disposable da = m.subscribe(into(a));
        assertEquals(asList(false), a);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(asList(false, true), a);
        c.stop();
        assertEquals(asList(false, true, false), a);
        Disposable db = m.subscribe(into(b));
        c.start();
        assertEquals(asList(false, true), b);
        da.dispose();
        // After a is disposed, losing the active network reaches only b, as false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(asList(false, true, false, true), a);
        assertEquals(asList(false, true, false), b);
        db.dispose();
        // Once both subscriptions are disposed, no NetworkReceiver remains registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof NetworkReceiver));
    }

    /**
     * Unparseable JSON, a productId with no registered details, and an empty result intent all end
     * without a callback.
     */
    @Test
    public void purchaseWithoutDetailsIsSkipped() {
        List<InAppPurchase> got = new ArrayList<>();
        Function1<InAppPurchase, Unit> cb = into(got);
        PurchaseProcessor.INSTANCE.purchase(app, "not json", cb);
        PurchaseProcessor.INSTANCE.purchase(app, "{\"productId\":\"unknown\"}", cb);
        PurchaseProcessor.INSTANCE.handleResult(app, new Intent(), cb);
        assertTrue(got.isEmpty());
    }

    /**
     * Details that are not JSON still yield a purchase with an empty name and zero price, while
     * 2,500,000 micros become 2.5. The product registered under subs is found too, and neither
     * result has a currency field.
     */
    @Test
    public void oddSkuDetailsStillDelivered() {
        BillingClient.Companion.getInstance().registerSkuDetails("inapp", "odd", "not json");
        BillingClient.Companion.getInstance().registerSkuDetails("subs", "zzz",
                "{\"price_amount_micros\":2500000,\"price_currency_code\":\"ZZZ\",\"title\":\"T\"}");
        List<InAppPurchase> got = new ArrayList<>();
        Function1<InAppPurchase, Unit> cb = into(got);
        PurchaseProcessor.INSTANCE.purchase(app, "{\"productId\":\"odd\"}", cb);
        PurchaseProcessor.INSTANCE.purchase(app, "{\"productId\":\"zzz\"}", cb);
        assertEquals("[{\"total_quantity\":1,\"total_price\":0.0,\"products\":[{\"name\":\"\",\"price\":0.0,\"quantity\":1}]},"
                + "{\"total_quantity\":1,\"total_price\":2.5,\"products\":[{\"name\":\"T\",\"price\":2.5,\"quantity\":1}]}]",
                new Gson().toJson(got));
    }
}
