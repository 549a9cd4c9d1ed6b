/*
 * Robolectric tests for BrowserHelper's WebView handling: URL filtering in its WebViewClient, the
 * long-press save dialog, and saving http and data: images to the pictures folder. Each test
 * starts from GameActivity with game2 open. AsyncTask work runs inline on the calling thread and
 * the main looper is idled, so a save has finished before its toast is read. The saved file's path
 * is taken from the toast text, and the file is deleted once read.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.cyrevo.h5webview.GameActivity;
import com.cyrevo.h5webview.GameActivityTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserHelperTest {
    /**
     * Toast prefix that comes before the saved file's absolute path; savedBytes cuts it off to
     * find the file.
     */
    static final String SAVED = "图片已保存至：";
    GameActivity activity;
    WebView webView;

    @Before
    public void openGame() {
        activity = GameActivityTest.launch();
        webView = GameActivityTest.openGame(activity);
        // Runs AsyncTask work on the calling thread, so the save completes during the OK click and
        // the idle in longPressSave.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Long-presses an image with this URL, taps OK and returns the toast. */
    String longPressSave(String url) {
        // Fakes the hit test so the long-click listener sees an image at this URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存到手机", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so posted results such as the toast are delivered before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the file named in the toast, then deletes it so later file counts in the pictures
     * folder are not thrown off.
     */
    static byte[] savedBytes(String toast) throws Exception {
        // The toast is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(toast, toast.startsWith(SAVED + "/sdcard/Pictures/QiYuan/"));
        File file = new File(toast.substring(SAVED.length()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    @Test
    public void urlFilter() {
        BrowserHelper.AdBlockWebViewClient client = (BrowserHelper.AdBlockWebViewClient) shadowOf(webView).getWebViewClient();
        // A filtered URL returns true and reloads homeUrl instead of the requested page; the same
        // holds for the second host and for a path match.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://activity.doumob.com/x"));
        assertEquals(client.homeUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ad.gdt.qq.com/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://qq.com/gdt/x"));
        assertEquals(client.homeUrl, shadowOf(webView).getLastLoadedUrl());
        // Other http URLs are still intercepted, but they are loaded as given, so the last loaded
        // URL becomes them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://site3.example/next"));
        assertEquals("http://site3.example/next", shadowOf(webView).getLastLoadedUrl());

        // A non-http scheme goes to another app through a browsable VIEW intent, and the WebView
        // stays on the previous page, as the last assertion checks.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://x"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://x", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://site3.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void longPressOnlyOnAnImage() {
        // Only an image hit result starts the save flow; for a link the listener returns false and
        // no dialog appears.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://x/"));
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savesAnHttpImage() throws Exception {
        byte[] served = { 1, 2, 3, (byte) 0xff };
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/img/a.jpg");
            // Only /img/a.jpg is served; any other path gets a 404 with length -1, which means no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
            if (found) {
                exchange.getResponseBody().write(served);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String toast = longPressSave(base + "/img/a.jpg");
            assertTrue(toast.endsWith(".jpg"));
            // The saved file must hold exactly the served bytes, including the 0xff byte.
            assertArrayEquals(served, savedBytes(toast));
            // A 404 must give exactly the plain failure text, while the bad data URL below only
            // has to start with a related prefix.
            assertEquals("图片保存失败！", longPressSave(base + "/missing.png"));
        } finally {
            // stop(0) shuts the server down without waiting, even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void savesADataImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 3x2 PNG is encoded so the data URL carries valid image bytes, and NO_WRAP keeps
        // the base64 on one line.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        String toast = longPressSave("data:image/png;base64," + data);
        assertTrue(toast.endsWith(".png"));
        assertArrayEquals(png.toByteArray(), savedBytes(toast));

        // Counting files before and after shows that a failed decode leaves no partial file
        // behind.
        File[] before = new File("/sdcard/Pictures/QiYuan/").listFiles();
        // A leading @ is outside the base64 alphabet, so decoding fails and a failure toast is
        // shown instead of a path.
        assertTrue(longPressSave("data:image/png;base64,@" + data).startsWith("图片保存失败："));
        assertEquals(before.length, new File("/sdcard/Pictures/QiYuan/").listFiles().length);
    }
}
