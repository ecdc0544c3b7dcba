/*
 * Exercises the app's WebView screens under Robolectric: SubActivity, the modal and main screens,
 * the JavaScript bridge named "calvivan", the file chooser, JavaScript alerts and the badge.
 * PostShadow replaces WebView.postUrl and the static setWebContentsDebuggingEnabled, recording
 * their arguments in the static fields posted and debugging, which the assertions then read. sub
 * builds a resumed SubActivity, next pops the next started activity and checks its type, and idle
 * runs queued main-looper work. Only the exit-dialog test loads pages from the shared ShopServer;
 * the others use the fixed URL.
 */
package com.calvivan.dolfood;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apphost.AppHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreensTest.PostShadow.class)
public class WebScreensTest {
    static final String URL = "http://127.0.0.1:1/page";
    static ShopServer server;
    /**
     * Static so that values recorded in the shadow reach the test.
     */
    static String posted;
    /**
     * Stays null until the app calls setWebContentsDebuggingEnabled, so assertLockedDown fails
     * unless the screen turns debugging off explicitly.
     */
    static Boolean debugging;
    Application app;

    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Records the URL and the form body joined by a space, the form checked against the
            // encoded JSON post in the first test.
            posted = url + " " + new String(data);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = AppHost.startStandIn(0);
        }
        AppHost.setUpDevice();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A null POST_PARAM means the page is loaded with headers; a JSON string means it is posted as
     * a form.
     */
    SubActivity sub(String post) {
        Intent i = new Intent(app, SubActivity.class).putExtra(SubActivity.WEB_URL, URL).putExtra(SubActivity.POST_PARAM, post);
        return Robolectric.buildActivity(SubActivity.class, i).setup().get();
    }

    /**
     * getNextStartedActivity pops the queue and gives null when nothing was started, which fails
     * here with a NullPointerException.
     */
    Intent next(Class<?> type) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertLockedDown(WebView w) {
        assertEquals(false, debugging);
        assertFalse(w.getSettings().getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.getSettings().getMixedContentMode());
    }

    @Test
    public void subLoadsWithHeadersOrPostsFormAndSlidesOut() {
        SubActivity a = sub(null);
        ShadowWebView w = shadowOf(a.webview);
        assertEquals(URL, w.getLastLoadedUrl());
        assertEquals(a.getWebViewHeader(), w.getLastAdditionalHttpHeaders());
        assertLockedDown(a.webview);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(R.anim.cacaostory_end_exit, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        // In the form encoding, spaces become +, & becomes %26, = becomes %3D, and the Korean
        // character is percent-encoded as its UTF-8 bytes, so a value holding "&" cannot split
        // into extra fields.
        a = sub("{\"a\":\"1 & c=3\",\"b\":\"한\"}");
        assertEquals(URL + " a=1+%26+c%3D3&b=%ED%95%9C", posted);
        // A posted page does not also go through loadUrl.
        assertNull(shadowOf(a.webview).getLastLoadedUrl());
    }

    @Test
    public void modalShowsOneOrTwoButtonsAndEachCloses() {
        // ids[0] is the close icon of the one-button layout, and the other two belong to the
        // two-button layout, so each iteration builds the modal in the matching mode.
        int[] ids = {R.id.imageview_cancle, R.id.button_modal_cancel, R.id.button_modal_yes};
        for (int id : ids) {
            boolean one = id == ids[0];
            Intent i = new Intent(app, ModalWebViewActivity.class).putExtra(ModalWebViewActivity.WEB_URL, URL)
                    .putExtra(ModalWebViewActivity.IS_ONE_BUTTON, one);
            ModalWebViewActivity m = Robolectric.buildActivity(ModalWebViewActivity.class, i).setup().get();
            assertEquals(one ? VISIBLE : GONE, m.linearlayout_one_btn_area.getVisibility());
            assertEquals(one ? GONE : VISIBLE, m.linearlayout_two_btn_area.getVisibility());
            m.findViewById(id).performClick();
            assertTrue(m.isFinishing());
        }
    }

    @Test
    public void backShowsExitDialogThatOpensSubOrLeaves() throws Exception {
        Intent i = new Intent(app, MainActivity.class).putExtra("MAIN_URL", server.url() + "main");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertLockedDown(a.webview);
        BooleanSupplier ready = () -> a.mWebViewDialog != null;
        // The exit dialog is set some time after setup. This polls up to 500 times at 20 ms, about
        // ten seconds, running main-looper tasks between waits.
        for (int n = 0; n < 500 && !ready.getAsBoolean(); n++) {
            idle();
            Thread.sleep(20);
        }
        // The first back press shows the dialog, whose WebView loads the server's exit page.
        a.onBackPressed();
        WebViewDialog d = a.mWebViewDialog;
        assertTrue(d.isShowing());
        WebView w = d.findViewById(R.id.webview);
        assertEquals(server.url() + "exit", shadowOf(w).getLastLoadedUrl());
        ((WebViewDialog.WebAppSubInterface) shadowOf(w).getJavascriptInterface("calvivan")).openSubActivity(URL);
        assertEquals(URL, next(SubActivity.class).getStringExtra(SubActivity.WEB_URL));
        assertFalse(d.isShowing());
        // A second back press shows the dialog again, and its right button finishes the main
        // activity.
        a.onBackPressed();
        d.findViewById(R.id.btn_right).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeOpensScreensKeepsDataAndCloses() {
        SubActivity a = sub(null);
        BaseActivity.WebAppInterface js = (BaseActivity.WebAppInterface) shadowOf(a.webview).getJavascriptInterface("calvivan");
        js.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js.setData("k", "v");
        // getData returns the stored value, or the given default d for a key that was never set.
        assertEquals("v", js.getData("k", "d"));
        assertEquals("d", js.getData("x", "d"));
        js.openExternalBrowser(URL);
        Intent i = shadowOf(app).getNextStartedActivity();
        // The external browser gets an ACTION_VIEW intent for the URL; action and data are
        // compared in one string.
        assertEquals(Intent.ACTION_VIEW + URL, i.getAction() + i.getDataString());
        // The "Y" argument gives the modal its one-button layout.
        js.openAdWebView(URL, "Y");
        i = next(ModalWebViewActivity.class);
        assertTrue(i.getBooleanExtra(ModalWebViewActivity.IS_ONE_BUTTON, false));
        assertEquals(URL, i.getStringExtra(ModalWebViewActivity.WEB_URL));
        js.openSubActivity(URL);
        assertEquals(URL, next(SubActivity.class).getStringExtra(SubActivity.WEB_URL));
        js.openSubActivity(URL, "{}");
        i = next(SubActivity.class);
        assertEquals(URL + "{}", i.getStringExtra(SubActivity.WEB_URL) + i.getStringExtra(SubActivity.POST_PARAM));
        js.openMainActivity(URL);
        i = next(MainActivity.class);
        assertEquals(URL, i.getStringExtra("MAIN_URL"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The sub URL s is stored on BaseApplication, while the intent carries only the main URL.
        js.openMainActivityAndSub(URL, "s");
        assertEquals(URL, next(MainActivity.class).getStringExtra("MAIN_URL"));
        assertEquals("s", BaseApplication.getInstance().getSubUrl());
        js.closeActivity();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fileChooserAsksPermissionThenHandsPickedUriOrNull() {
        SubActivity a = sub(null);
        WebChromeClient c = shadowOf(a.webview).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Each round first asks for both storage permissions and starts nothing else; got is not
        // cleared between rounds.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            c.onShowFileChooser(a.webview, got::add, null);
            ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer, answer}));
            // After the denial, got holds one null. After the grant, the callback is not called at
            // all and the chooser starts instead, so got still holds only that null.
            assertArrayEquals(new Uri[][] {null}, got.toArray());
        }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // With storage already granted, later calls skip the permission request and start the
        // chooser directly.
        shadowOf(app).grantPermissions(storage);
        Uri uri = Uri.parse("content://media/1");
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            c.onShowFileChooser(a.webview, got::add, null);
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            got.clear();
            shadowOf(a).receiveResult(chooser, result, new Intent().setData(uri));
            // RESULT_OK hands [uri] to the callback; RESULT_CANCELED hands null.
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[] {uri} : null, got.get(0));
        }
    }

    @Test
    public void jsAlertAndConfirmAskWithAppNameAndAnswer() {
        SubActivity a = sub(null);
        WebChromeClient c = shadowOf(a.webview).getWebChromeClient();
        // 0 stands for an alert, which has only a positive button; the other values answer a
        // confirm with that button.
        for (int button : new int[] {0, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            JsResult r = new JsResult(x -> {});
            if (button == 0) {
                c.onJsAlert(a.webview, URL, "m", r);
            } else {
                c.onJsConfirm(a.webview, URL, "m", r);
            }
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.app_name), shadowOf(d).getTitle());
            d.getButton(button == 0 ? AlertDialog.BUTTON_POSITIVE : button).performClick();
            // AlertDialog delivers button clicks through a main-looper message, so the result is
            // read only after idling.
            idle();
            boolean cancel = button == AlertDialog.BUTTON_NEGATIVE;
            // Positive confirms the JsResult (result true); negative cancels it (result false,
            // marked cancelled).
            assertEquals(!cancel, r.getResult());
            assertEquals(cancel, shadowOf(r).wasCancelled());
        }
    }

    @Test
    public void badgeShowsCountAndHidesAtZero() {
        LinearLayout badge = new LinearLayout(app);
        TextView count = new TextView(app);
        // A count of "0" hides the whole badge, while "3" shows it with the text 3.
        BaseActivity.setBadgeCount(badge, count, "0");
        assertEquals(GONE, badge.getVisibility());
        BaseActivity.setBadgeCount(badge, count, "3");
        assertEquals(VISIBLE, badge.getVisibility());
        assertEquals("3", count.getText().toString());
    }
}
