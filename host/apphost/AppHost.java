/*
 * The start command's host (tools/start.sh): it starts the stand-in shop server (stubs/shopstub),
 * points the app's API base URL and the tracker endpoint at it, then does Android's part under
 * Robolectric: it creates the application and what Robolectric leaves out, launches the launcher activity, starts each activity
 * that the app asks for and prints each screen it reaches (the activity and the URL its WebView
 * loads) until MainActivity shows the main URL, then lets the tracker's queue go out.
 */
package apphost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final long TIMEOUT_MILLIS = 30000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Does what a device does and Robolectric leaves out: it creates the manifest's content
     * providers (Facebook's SDK initializes itself in one), and, as Retrofit hands its callbacks to
     * the main thread only where java.vm.name says Dalvik, it makes Retrofit's platform while the
     * name says so.
     */
    public static void setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the stand-in shop server and points the API base URL and the tracker endpoint at it. */
    public static ShopServer startStandIn(int port) throws IOException {
        ShopServer server = new ShopServer(port).start();
        System.setProperty("shop.api.url", server.apiUrl());
        System.setProperty("kakaoad.tracker.endpoint", server.trackerUrl());
        return server;
    }

    @Test
    public void run() throws Exception {
        setUpDevice();
        ShopServer server = startStandIn(Integer.getInteger("shop.port", 0));
        System.out.println("[host] stand-in shop API at " + server.apiUrl() + ", tracker at " + server.trackerUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String mainUrl = server.url() + "main";
            String shown = null;
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            while (intent != null || (System.currentTimeMillis() < end && !mainUrl.equals(shown))) {
                String url = intent == null ? null : show(intent);
                shown = url == null ? shown : url;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                intent = shadowOf(app).getNextStartedActivity();
                Thread.sleep(20);
            }
            if (!mainUrl.equals(shown)) {
                throw new AssertionError("MainActivity did not show " + mainUrl);
            }
            // The tracker posts its queue once the advertising id lookup answers.
            for (long stop = System.currentTimeMillis() + 7000; System.currentTimeMillis() < stop
                    && server.requests().stream().noneMatch(r -> r.path.equals("/tracker")); Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } finally {
            server.stop();
        }
    }

    /** Waits up to ten seconds for the condition, running the main looper's tasks meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean ok;
        for (int i = 0; !(ok = condition.getAsBoolean()) && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok);
    }

    /** Starts the activity that the intent names and returns the URL its WebView loads, if any. */
    private static String show(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("[host] intent " + intent.getAction() + " " + intent.getDataString() + " (not the app's)");
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        System.out.println("[host] screen " + type.getSimpleName()
                + (url == null ? "" : " loads " + url + " with headers " + shadowOf(webView).getLastAdditionalHttpHeaders()));
        return url;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
