/*
 * Robolectric tests that drive MainActivity through start-up and check what it loads and shows.
 * Online, it should show a spinner over the splash background and load START_URL. Offline, it
 * should show a prompt that back or outside taps cannot dismiss, whose positive button loads the
 * page once a network exists. After a failed load, it should show Cordova's error dialog. The
 * static helpers start and webView give a set-up activity and its CordovaWebView, and the
 * document-viewer tests reuse them. Each test reads its results through Robolectric shadows.
 */
package com.ixnetec.kronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Exact URL the activity is expected to hand the web view, query string included. Both the
     * online test and the offline retry test compare against it.
     */
    static final String START_URL = "https://demo.ixnetec.com/android/demo/index.html?version=1.0";
    /**
     * Text shared by the offline prompt and, with the error code appended in parentheses, by the
     * load-error dialog.
     */
    static final String OFFLINE = "In order to access Demo App, please connect to the internet.";

    /** Records whether the app turned on web contents debugging */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static because the shadowed method is static. The first test's assertFalse holds both
         * when the app passes false and when it never calls the method.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * setup runs the activity through create, start, resume and visible. Idling the main looper
     * afterwards lets work posted to the main thread during start-up run before callers assert on
     * it.
     */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Cordova's web view, which CordovaActivity gives the id 100 */
    public static CordovaWebView webView(MainActivity activity) {
        return (CordovaWebView) activity.findViewById(100);
    }

    /**
     * Null when nothing has been loaded, which the offline test relies on before the retry.
     */
    private static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Installs DebuggingWebView for this test only, so the debugging flag can be read back.
     */
    @Test
    @Config(shadows = DebuggingWebView.class)
    public void onlineStartLoadsComposedUrlAndPageFinishedDismissesSpinner() {
        MainActivity activity = start();
        CordovaWebView view = webView(activity);
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertFalse(DebuggingWebView.debugging);
        Dialog spinner = activity.spinnerDialog;
        assertTrue(spinner.isShowing());
        assertEquals(START_URL, shadowOf(view).getLastLoadedUrl());
        // The splash drawable is expected as the background of the view that holds Cordova's web
        // view, not of the web view itself.
        assertEquals(R.drawable.splash, shadowOf(((View) view.getParent()).getBackground()).getCreatedFromResId());

        // Calling onPageFinished by hand on the client the activity installed marks the end of
        // loading. The spinner must then hide and the field must be cleared to null.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, START_URL);
        assertFalse(spinner.isShowing());
        assertNull(activity.spinnerDialog);
    }

    @Test
    public void recreatedActivityShowsItsOwnSpinner() {
        // Keeps the controller instead of using start, because recreate needs it. The recreated
        // instance must show a new dialog, not the first one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = controller.get().spinnerDialog;
        MainActivity recreated = controller.recreate().get();
        assertTrue(recreated.spinnerDialog.isShowing());
        assertNotSame(first, recreated.spinnerDialog);
    }

    @Test
    public void offlineStartAsksToConnectAndTryAgainLoadsOnceOnline() {
        // Removes every network and the active network info before the activity exists, so
        // start-up sees no connectivity.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Currently Offline", shadowOf(dialog).getTitle().toString());
        assertEquals(OFFLINE, shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(lastLoadedUrl(activity));

        // Wi-Fi is connected before the positive button is pressed. After the looper idles, the
        // prompt must be gone and START_URL loaded.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(START_URL, lastLoadedUrl(activity));
    }

    @Test
    public void loadErrorShowsCordovaErrorWithOfflineMessageAndCode() {
        MainActivity activity = start();
        CordovaWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page-start call precedes the error, in the order a real load follows. The
        // four-argument onReceivedError then reports ERROR_CONNECT.
        client.onPageStarted(view, START_URL, null);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", START_URL);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Error", shadowOf(dialog).getTitle().toString());
        // With ERROR_CONNECT at -6, the expected message is OFFLINE followed by " (-6)".
        assertEquals(OFFLINE + " (" + WebViewClient.ERROR_CONNECT + ")", shadowOf(dialog).getMessage().toString());
    }
}
