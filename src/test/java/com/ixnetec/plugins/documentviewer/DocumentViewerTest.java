/*
 * Robolectric tests for the DocumentViewer Cordova plugin against a local JDK HTTP server. Each
 * test starts the app, takes the plugin from the web view's plugin manager, and runs an action
 * through execute. It then checks the reported PluginResult, the downloaded file and the viewer
 * intent. The server serves a small body under two paths with different Content-Disposition
 * headers and records the Cookie header it receives. A third path answers 404. Because the plugin
 * answers asynchronously, execute polls for the result. One test calls DownloadUtils.getStorageDir
 * directly with a name that would leave the downloads folder.
 */
package com.ixnetec.plugins.documentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.ixnetec.kronos.MainActivity;
import com.ixnetec.kronos.MainActivityTest;
import com.ixnetec.util.DownloadUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {

    /**
     * Body served on both document paths. Its length is sent as the response length and later
     * compared with the saved file's size.
     */
    private static final byte[] DOCUMENT = "%PDF-1.4 test document".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String cookieSeen;
    private MainActivity activity;
    private CordovaPlugin plugin;
    private PluginResult result;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the OS pick a free port. base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveDocument("/files/report", "attachment; filename=\"report.pdf\"");
        // Unquoted filename followed by another parameter, so the test can check that the saved
        // name stops at the semicolon.
        serveDocument("/files/notes", "attachment; filename=notes.txt; size=22");
        server.createContext("/missing", exchange -> {
            // A length of -1 sends no body, so the client gets a bare 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        activity = MainActivityTest.start();
        // Looked up by the service name under which Cordova registered the plugin.
        plugin = MainActivityTest.webView(activity).pluginManager.getPlugin("DocumentViewer");
    }

    private void serveDocument(String path, String disposition) {
        server.createContext(path, exchange -> {
            cookieSeen = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Content-Disposition", disposition);
            exchange.sendResponseHeaders(200, DOCUMENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DOCUMENT);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean execute(String action, JSONArray args) throws Exception {
        // The callback id is arbitrary. Overriding sendPluginResult stores the result in the field
        // instead of passing it to the web view.
        CallbackContext callback = new CallbackContext("DocumentViewer1", MainActivityTest.webView(activity)) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
        boolean accepted = plugin.execute(action, args, callback);
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // main-thread work the plugin posts can run. It skips waiting when the action was refused,
        // since a refused action is expected to send nothing.
        for (int i = 0; accepted && result == null && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return accepted;
    }

    @Test
    public void viewDocumentDownloadsWithCookieAndOpensViewer() throws Exception {
        // Cookie set for the server's origin. The download request is expected to carry it.
        CookieManager.getInstance().setCookie(base, "session=abc123");

        assertTrue(execute("viewDocument", new JSONArray().put(base + "/files/report").put("application/pdf")));

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("", result.getStrMessage());
        assertEquals("session=abc123", cookieSeen);
        // Files go in a folder named after the MIME subtype, pdf from application/pdf, under the
        // name from Content-Disposition. resource.pdf must not appear there.
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pdf");
        File file = new File(dir, "report.pdf");
        assertEquals(new String(DOCUMENT, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "resource.pdf").exists());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void unquotedFilenameIsKeptWholeWithoutLaterParameters() throws Exception {
        assertTrue(execute("viewDocument", new JSONArray().put(base + "/files/notes").put("text/plain")));

        assertEquals("", result.getStrMessage());
        // text/plain maps to the plain folder. The name is notes.txt, without the size parameter
        // that follows it.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plain/notes.txt");
        assertEquals(Uri.fromFile(file), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(DOCUMENT.length, file.length());
    }

    @Test
    public void failedDownloadReportsErrorAndStartsNothing() throws Exception {
        assertTrue(execute("viewDocument", new JSONArray().put(base + "/missing").put("application/pdf")));

        // A failed download is reported as JSON_EXCEPTION. Its message is the exception text,
        // which starts with FileNotFoundException and includes the requested path.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("java.io.FileNotFoundException"));
        assertTrue(result.getStrMessage(), result.getStrMessage().contains("/missing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingUrlIsJsonExceptionAndOtherActionIsRefused() throws Exception {
        // An empty argument array still returns true, with the error sent through the callback. An
        // unknown action returns false and sends nothing.
        assertTrue(execute("viewDocument", new JSONArray()));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), result.getStatus());
        assertNotNull(result.getStrMessage());

        // Cleared so the next execute can wait for a fresh result, and so the null check covers
        // only the refused call.
        result = null;
        assertFalse(execute("openDocument", new JSONArray().put(base + "/files/report")));
        assertNull(result);
    }

    @Test
    public void storageDirRefusesNameLeavingDownloads() {
        try {
            // A name containing .. must throw before anything is created, which the final check on
            // the x folder confirms.
            DownloadUtils.getStorageDir(activity, "../x");
            fail("a name outside the downloads folder was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid directory name: ../x", expected.getMessage());
        }
        assertFalse(new File(activity.getExternalFilesDir(null), "x").exists());
    }
}
