/*
 * Drives the app's push handling under Robolectric. push turns alternating key/value strings into
 * a data map, clears every notification, passes the map to FcmService.onMessageReceived, and waits
 * until exactly one notification is posted, which it returns. tap reads the intent behind that
 * notification's content PendingIntent, and text joins its title and text. Together they let each
 * test check what a message shows and what tapping it would start. One ShopServer is started into
 * a static field and shared by all tests.
 */
package com.calvivan.dolfood;

import static apphost.AppHost.await;
import static com.calvivan.dolfood.BaseApplication.AppStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvivan.dolfood.util.CustomPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apphost.AppHost;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static ShopServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice();
        if (server == null) {
            server = AppHost.startStandIn(0);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Arguments must come in pairs: push("title", "T") gives {title=T}, and an odd count throws on
     * kv[i + 1].
     */
    private Notification push(String... kv) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clearing first makes size() == 1 and getNotification(0) refer only to this message's
        // notification.
        nm.cancelAll();
        Robolectric.setupService(FcmService.class)
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
        await(() -> shadowOf(nm).size() == 1);
        return shadowOf(nm).getNotification(0);
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * A missing extra shows as "null" in the joined string.
     */
    private static String text(Notification n) {
        return n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT);
    }

    @Test
    public void newTokenIsStoredAndPostedForTheDevice() throws Exception {
        // The device id is stored before the token arrives, because the server is then asked for
        // the token under "dev-1".
        CustomPreferences.putString(app, Define.SHARE_KEY_UUID, "dev-1");
        Robolectric.setupService(FcmService.class).onNewToken("tok-1");
        assertEquals("tok-1", CustomPreferences.getString(app, Define.SHARE_KEY_TOKEN, ""));
        await(() -> "tok-1".equals(server.tokenOf("dev-1")));
    }

    @Test
    public void messageWithUrlAndImageBecomesBigPictureOpeningDeepLink() throws Exception {
        // Serves a 2x2 PNG for every path on a loopback port picked by the system, so the
        // message's image URL can be fetched; a response length of 0 sends the body chunked.
        HttpServer img = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        img.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", x.getResponseBody());
            x.close();
        });
        img.start();
        try {
            Notification n = push("title", "T", "body", "B", "url", "http://s/p?a=1&b=2#f",
                    "image", "http://127.0.0.1:" + img.getAddress().getPort() + "/i.png");
            assertEquals("T|B", text(n));
            assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
            assertEquals("dolfood://weed", tap(n).getScheme() + "://" + tap(n).getData().getHost());
            // The query, the ampersand and the fragment all come back whole, so the original URL
            // must be encoded into the url parameter; unencoded, b=2 and #f would split off.
            assertEquals("http://s/p?a=1&b=2#f", tap(n).getData().getQueryParameter("url"));
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            img.stop(0);
        }
    }

    @Test
    public void payloadOverridesAndUrlLessMessagesOpenTheApp() throws Exception {
        // The JSON under RW_push_payload_WP replaces the title T with T2 and the url u with its
        // deeplink d, while the body B stays.
        Notification n = push("title", "T", "body", "B", "url", "u", "RW_push_payload_WP",
                "{\"RW_push_payload_TT\":\"T2\",\"RW_push_payload_deeplink\":\"d\"}");
        assertEquals("T2|B", text(n));
        assertEquals("dolfood://weed?url=d", tap(n).getDataString());

        // A message without url opens MainActivity, carrying the application's main URL as
        // MAIN_URL.
        BaseApplication.getInstance().setMainUrl("http://m/");
        Intent main = tap(push("title", "T"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://m/", main.getStringExtra("MAIN_URL"));

        // With the running-process list emptied, the same message opens SplashActivity instead.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        assertEquals(SplashActivity.class.getName(), tap(push("title", "T")).getComponent().getClassName());
    }

    /**
     * The first started activity gives RETURNED_TO_FOREGROUND and the second gives FOREGROUND.
     * While the app is in the foreground, a push tap yields an intent equal to an empty Intent,
     * with no action, data or component. Stopping both activities gives BACKGROUND.
     */
    @Test
    public void startedActivitiesSetForegroundStatus() throws Exception {
        BaseApplication b = BaseApplication.getInstance();
        assertFalse(b.isForeground());
        Intent modal = new Intent(app, ModalWebViewActivity.class).putExtra(ModalWebViewActivity.WEB_URL, server.url());
        ActivityController<ModalWebViewActivity> one = Robolectric.buildActivity(ModalWebViewActivity.class, modal).setup();
        assertEquals(RETURNED_TO_FOREGROUND, b.getAppStatus());
        ActivityController<ModalWebViewActivity> two = Robolectric.buildActivity(ModalWebViewActivity.class, modal).setup();
        assertEquals(FOREGROUND, b.getAppStatus());
        assertTrue(tap(push("title", "T")).filterEquals(new Intent()));
        one.pause().stop();
        two.pause().stop();
        assertEquals(BACKGROUND, b.getAppStatus());
    }
}
