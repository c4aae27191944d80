/*
 * Robolectric test of the vatandas build that starts a Page, advances it by 1000 and checks how
 * the activity set up its WebView. It checks that the user agent ends with exactly one EvezneFrame
 * token and that the client returns false for a subframe request but true for a main-frame request
 * to the same URL. Finally it reads the private evezneWatcherInstalled flag by reflection, since
 * document-start scripts are unsupported here.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** The vatandas (citizens) flavor: EVEZNE frame support. */
@RunWith(RobolectricTestRunner.class)
public class VatandasTest {

    /**
     * Builds a GET request with a user gesture, no headers and no redirect; only the URL and the
     * main-frame flag vary, so differing answers from the client come from those two alone.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void evezneFrameSupportIsInstalledOnce() throws Exception {
        Page page = Page.start();
        page.advance(1000);
        assertEquals("com.dravario.saha.vatandas", page.activity.getPackageName());
        String ua = page.webView.getSettings().getUserAgentString();
        // Equal first and last positions mean the token occurs at most once; together with the
        // endsWith check it occurs exactly once, so installing it twice would fail here.
        assertEquals(ua.indexOf("DikmenVatandas-EvezneFrame/1"), ua.lastIndexOf("DikmenVatandas-EvezneFrame/1"));
        assertTrue(ua.endsWith(" DikmenVatandas-EvezneFrame/1"));

        WebViewClient client = page.webView.getWebViewClient();
        assertEquals("SubframeInAppClient", client.getClass().getSimpleName());
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://online.cityhall.example/borc", false)));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://online.cityhall.example/borc", true)));

        // Robolectric's WebView has no document-start scripts: no watcher, and no failed attempt.
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT));
        // Reflection is needed because the field is private; false is expected since the feature
        // check above reports no support.
        Field installed = MainActivity.class.getDeclaredField("evezneWatcherInstalled");
        installed.setAccessible(true);
        assertFalse(installed.getBoolean(page.activity));
    }
}
