/*
 * Robolectric tests of the saha flavor's MainActivity: the start page and registered plugins,
 * WebView downloads handed to DownloadManager, the wake intent that shows the activity over the
 * lock screen for a limited time, and window insets applied as padding to the WebView's parent.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The saha flavor's start and MainActivity's own WebView jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithCapacitorStartPageAndPlugins() {
        Page page = Page.start();
        page.advance(3000);
        assertEquals("com.dravario.saha", page.activity.getPackageName());
        assertEquals("https://localhost", page.webView.getUrl());
        // These six plugins are on the bridge, while VpnHelper and BirnetFtp are absent in this
        // flavor.
        for (String p : new String[] {"SpeechDictate", "DigomoWake", "DigomoTts", "ThermalPrinter", "AppUpdate",
                "ScreenBrightness"}) {
            assertNotNull(p, page.activity.getBridge().getPlugin(p));
        }
        assertNull(page.activity.getBridge().getPlugin("VpnHelper"));
        assertNull(page.activity.getBridge().getPlugin("BirnetFtp"));
    }

    private static String header(DownloadManager.Request request, String name) {
        // Returns the first header with that name, or null when the request has none.
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        for (Pair<String, String> h : headers) if (h.first.equals(name)) return h.second;
        return null;
    }

    @Test
    public void webViewDownloadsGoToDownloadManager() {
        Page page = Page.start();
        // The cookie is set on the server host, not on localhost, so the request has to carry the
        // server's cookies.
        CookieManager.getInstance().setCookie("https://saha.cityhall.example", "SAHA_SID=abc");
        DownloadListener listener = shadowOf(page.webView).getDownloadListener();
        ShadowDownloadManager dm = shadowOf((DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // A localhost URL is sent to the server origin with its path and query kept, named after
        // its last path segment, saved under Download, and carries the WebView's user agent and
        // the server's cookies.
        listener.onDownloadStart("https://localhost/api/rapor/ozet.pdf?ay=5", "SahaUA", null, "application/pdf", 10);
        DownloadManager.Request request = dm.getRequest(dm.getRequestCount() - 1);
        assertEquals("https://saha.cityhall.example/api/rapor/ozet.pdf?ay=5", shadowOf(request).getUri().toString());
        assertEquals("ozet.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/ozet.pdf"));
        assertEquals("SahaUA", header(request, "User-Agent"));
        assertTrue(header(request, "Cookie").contains("SAHA_SID=abc"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals("İndiriliyor: ozet.pdf", ShadowToast.getTextOfLatestToast());

        // A relative path resolves against the server; with no file name in it, the title becomes
        // indirme- plus digits with the apk extension, matching the package mime type.
        listener.onDownloadStart("/app-update/", "SahaUA", null, "application/vnd.android.package-archive", 10);
        request = dm.getRequest(dm.getRequestCount() - 1);
        assertEquals("https://saha.cityhall.example/app-update/", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getTitle().toString().matches("indirme-\\d+\\.apk"));

        int count = dm.getRequestCount();
        // A blank URL queues nothing and only shows a toast naming the reason.
        listener.onDownloadStart(" ", "SahaUA", null, null, 0);
        assertEquals(count, dm.getRequestCount());
        assertEquals("İndirme başlatılamadı: Boş adres", ShadowToast.getTextOfLatestToast());
    }

    private static boolean shownOverLock(Page page) {
        // Keep-screen-on, show-when-locked and turn-screen-on must agree; the helper returns their
        // shared value.
        boolean keepOn = (page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        boolean locked = shadowOf(page.activity).getShowWhenLocked();
        assertEquals(keepOn, locked);
        assertEquals(keepOn, shadowOf(page.activity).getTurnScreenOn());
        return keepOn;
    }

    @Test
    public void wakeIntentShowsOverTheLockScreenFor75Seconds() {
        Intent wake = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("digomo_wake", true);
        Page page = Page.start(wake);
        assertTrue(shownOverLock(page));
        // The extra is removed from the activity's intent once it is handled.
        assertFalse(page.activity.getIntent().hasExtra("digomo_wake"));
        // Still shown at 74 s and gone by 75.5 s, so the window ends between the two.
        page.advance(74000);
        assertTrue(shownOverLock(page));
        page.advance(1500);
        assertFalse(shownOverLock(page));

        // A new wake intent shows the activity over the lock screen again, and stopping the
        // activity clears that before the time runs out.
        page.controller.newIntent(new Intent(wake).putExtra("digomo_wake", true));
        assertTrue(shownOverLock(page));
        page.controller.pause().stop();
        assertFalse(shownOverLock(page));
    }

    @Test
    public void systemBarAndKeyboardInsetsPadTheWebViewParent() {
        Page page = Page.start();
        View parent = (View) page.webView.getParent();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900));
        // With the keyboard hidden, the padding is left 30 from the cutout, top 60 and bottom 48
        // from the system bars.
        ViewCompat.dispatchApplyWindowInsets(parent, insets.setVisible(WindowInsetsCompat.Type.ime(), false).build());
        assertEquals("30,60,0,48", parent.getPaddingLeft() + "," + parent.getPaddingTop() + ","
                + parent.getPaddingRight() + "," + parent.getPaddingBottom());
        // With the keyboard shown, the bottom padding becomes the keyboard's 900 instead of the
        // bar's 48.
        ViewCompat.dispatchApplyWindowInsets(parent, insets.setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(900, parent.getPaddingBottom());
    }
}
