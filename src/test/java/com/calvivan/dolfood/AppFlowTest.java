/*
 * Robolectric tests that drive the splash, main and sub screens against a local shop server
 * started through AppHost, then check the intents each screen starts, the dialogs it shows and
 * which API paths the server saw with which UUID. The server sits in a static field, so it is
 * started once and reused by later tests in the same JVM; setUp only resets its service-open flag
 * and reported Android version.
 */
package com.calvivan.dolfood;

import static android.os.Looper.getMainLooper;
import static apphost.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import apphost.AppHost;
import com.calvivan.dolfood.util.CustomPreferences;
import com.facebook.applinks.AppLinkData;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Shared by all tests; the launch test stops it and restarts it on the same port, so main
     * stays valid.
     */
    static ShopServer server;
    static String main;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice();
        if (server == null) {
            server = AppHost.startStandIn(0);
            main = server.url() + "main";
        }
        server.serviceOpen(true).androidVersion("1.0");
        // Clears any deferred app link an earlier test set, so a plain launch does not pick it up.
        AppLinkData.setDeferredAppLinkData(null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls through AppHost.await, which idles the main looper between tries, and skips
     * permission-request intents, returning the first other started intent.
     */
    static Intent next() throws InterruptedException {
        Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(i[0].getAction()));
        return i[0];
    }

    static void assertOpens(Intent i, Class<?> type, String extra, String url) {
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra(extra));
    }

    static boolean got(String path, String uuid) {
        return server.requests().stream().anyMatch(r -> r.path.equals(path) && uuid.equals(r.uuid));
    }

    static SplashActivity splash(Intent i) {
        return Robolectric.buildActivity(SplashActivity.class, i).setup().get();
    }

    static String uuid() {
        return CustomPreferences.getString(app(), "SHARE_KEY_UUID", "");
    }

    /**
     * The UUID is saved before MainActivity is built, so the headers it sends carry it.
     */
    static MainActivity main(String uuid) {
        CustomPreferences.putString(app(), "SHARE_KEY_UUID", uuid);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MAIN_URL", main)).setup().get();
    }

    /**
     * Waits until the splash has its main URL, then advances the looper 900 ms so the delayed step
     * runs, and returns the latest dialog.
     */
    static AlertDialog updateDialog() throws InterruptedException {
        SplashActivity s = splash(new Intent());
        await(() -> s.mainUrl != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchOpensMainAfterDelayOrFinishesWhenClosed() throws Exception {
        SplashActivity s = splash(new Intent());
        String uuid = uuid();
        assertFalse(uuid.isEmpty());
        // The image is loaded and the app holds the main URL, yet no activity has started: opening
        // MainActivity waits on the 900 ms advanced below.
        await(() -> s.imageview_splash.getDrawable() != null && main.equals(BaseApplication.getInstance().getMainUrl()));
        assertTrue(got("/Api/checkService", uuid));
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertOpens(next(), MainActivity.class, "MAIN_URL", main);
        s.gotoNext();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With the service closed the splash finishes instead of opening main and keeps the stored
        // UUID; with the server stopped it finishes too.
        server.serviceOpen(false);
        SplashActivity closed = splash(new Intent());
        assertEquals(uuid, uuid());
        await(closed::isFinishing);
        server.stop();
        SplashActivity offline = splash(new Intent());
        await(offline::isFinishing);
        // Restarts on the old port, because main and later tests still point there.
        server = AppHost.startStandIn(Uri.parse(main).getPort());
    }

    @Test
    public void newerVersionAsksToUpdate() throws Exception {
        // 1.1 is newer than the app's 1.0, so the positive button opens the market page for the
        // app's own package.
        server.androidVersion("1.1");
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent market = next();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.calvivan.dolfood", market.getDataString());
        // 1.0.1 also brings the dialog, and declining goes on to MainActivity; with no version
        // reported, MainActivity opens as well.
        server.androidVersion("1.0.1");
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpens(next(), MainActivity.class, "MAIN_URL", main);
        server.androidVersion(null);
        updateDialog();
        assertOpens(next(), MainActivity.class, "MAIN_URL", main);
    }

    @Test
    public void deepLinkOpensSubPageWithFragment() throws Exception {
        String sub = server.url() + "sub#frag";
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("dolfood://weed?url=" + sub)));
        assertEquals(sub, BaseApplication.getInstance().getSubUrl());
        // MainActivity opens the pending sub URL in SubActivity and then clears it from
        // BaseApplication.
        main("u3");
        assertOpens(next(), SubActivity.class, SubActivity.WEB_URL, sub);
        assertNull(BaseApplication.getInstance().getSubUrl());
    }

    @Test
    public void pushPayloadAndDeferredLinkSetSubUrl() {
        // A push payload's deeplink field and a deferred link's url parameter both become the sub
        // URL; the deferred link's other query parts are dropped.
        splash(new Intent().putExtra("RW_push_payload_WP", "{\"RW_push_payload_deeplink\":\"https://x/p\"}"));
        assertEquals("https://x/p", BaseApplication.getInstance().getSubUrl());
        Bundle link = new Bundle();
        link.putString("target_url", "https://x/?url=https://x/s&w_start=1");
        AppLinkData.setDeferredAppLinkData(link);
        splash(new Intent());
        assertEquals("https://x/s", BaseApplication.getInstance().getSubUrl());
    }

    @Test
    public void mainLoadsPageWithHeadersAndBridge() throws Exception {
        MainActivity m = main("u6");
        WebView w = m.webview;
        assertEquals(main, shadowOf(w).getLastLoadedUrl());
        // Sorted into a TreeMap so the headers compare as one string; weedshopkey is only checked
        // for presence.
        Map<String, String> h = new TreeMap<>(shadowOf(w).getLastAdditionalHttpHeaders());
        assertNotNull(h.remove("weedshopkey"));
        assertEquals("{weedshopappv=1.0, weedshopdeviceos=ANDROID, weedshopscheme=dolfood, weedshopuuid=u6}", h.toString());
        assertTrue(w.getSettings().getUserAgentString().contains("weedshopagent{"));
        assertTrue(shadowOf(w).getJavascriptInterface("calvivan") instanceof BaseActivity.WebAppInterface);
        assertTrue(Arrays.asList(shadowOf(m).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        await(() -> got("/Api/maininfo", "u6"));
    }

    @Test
    public void logoutReopensMainOnMainUrl() throws Exception {
        MainActivity m = main("u14");
        // logout reopens MainActivity on whatever main URL is set at that moment, here changed to
        // home, with CLEAR_TOP set.
        BaseApplication.getInstance().setMainUrl(server.url() + "home");
        ((BaseActivity.WebAppInterface) shadowOf(m.webview).getJavascriptInterface("calvivan")).logout();
        Intent i = next();
        assertOpens(i, MainActivity.class, "MAIN_URL", server.url() + "home");
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(got("/Api/logout", "u14"));
    }
}
