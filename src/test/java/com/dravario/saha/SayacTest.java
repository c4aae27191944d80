/*
 * Drives the sayac flavor through Page, which starts MainActivity from a clean state and lets app
 * time pass on the main looper. Each test then checks which URL the WebView shows after timers,
 * resumes, back presses and native calls. Tests that need a usable network call online before
 * Page.start, so the capabilities are in place when the activity is set up. Flushes are counted by
 * scanning every script the WebView was handed; that list only grows, so each check compares a
 * count taken before the step with one taken after it.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The sayac (meter reading) flavor: offline shell, back key and network flush. */
@RunWith(RobolectricTestRunner.class)
public class SayacTest {
    private static final String SHELL = "https://localhost/sayac-app.html";
    private static final String MESSAGES = "https://saha.cityhall.example/mesajlar";

    /** Robolectric's ConnectivityManager stands for the network: the active one gets these. */
    static void network(int transport, boolean internet) {
        // The capabilities replace those of whatever network is currently active rather than
        // adding a network; with internet false only the transport is set, so the network has a
        // transport but no internet capability.
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void online() {
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
    }

    @Test
    public void startsOnTheOfflineShellWithItsPlugins() {
        Page page = Page.start();
        assertEquals("com.dravario.saha.sayac", page.activity.getPackageName());
        assertEquals(SHELL, page.webView.getUrl());
        assertNotNull(page.activity.getBridge().getPlugin("VpnHelper"));
        assertNotNull(page.activity.getBridge().getPlugin("BirnetFtp"));
    }

    @Test
    public void timersPutTheShellBackOverStubAndErrorPages() {
        Page page = Page.start();
        // Time adds up across the steps: from 3500 ms each advance lands just past the timer in
        // its comment, at 4100, 5100, 8100 and 10100 ms, so reordering the rows or changing a
        // delay moves every later step.
        page.advance(3500);
        String[][] steps = {
            {"about:blank", "600"},                          // ensure at 4 s
            {"https://saha.cityhall.example/", "1000"},      // recover at 5 s
            {"https://localhost/index.html", "3000"},        // ensure at 8 s
            {"chrome-error://chromewebdata/", "2000"},       // recover at 10 s
        };
        // Each URL is loaded over the shell and must be replaced by the next timer; the URL is
        // also the assertion message, so a failure names its step.
        for (String[] step : steps) {
            page.webView.loadUrl(step[0]);
            page.advance(Long.parseLong(step[1]));
            assertEquals(step[0], SHELL, page.webView.getUrl());
        }
    }

    @Test
    public void liveMessageAndLoginPagesAreKept() {
        online();
        Page page = Page.start();
        page.advance(3500);
        page.webView.loadUrl(MESSAGES);
        // Twenty seconds and then thirty more pass on live pages without any timer swapping them
        // for the shell, and a pause and resume over the login page keeps it too.
        page.advance(20000);
        assertEquals(MESSAGES, page.webView.getUrl());
        String login = "https://saha.cityhall.example/saha/giris?app=sayac";
        page.webView.loadUrl(login);
        page.advance(30000);
        assertEquals(login, page.webView.getUrl());
        assertEquals(login, page.resumeOver(login));
    }

    @Test
    public void resumeRestoresTheShellOnlyInsideTheGuard() {
        Page page = Page.start();
        // At 45 s a resume over a blank page still brings the shell back; after 160 s more (205 s
        // in all) the same resume leaves the blank page, so the guard ends somewhere between those
        // times.
        page.advance(45000);
        assertEquals(SHELL, page.resumeOver("about:blank"));
        page.advance(160000);
        assertEquals("about:blank", page.resumeOver("about:blank"));
    }

    @Test
    public void returnToShellAndReleaseFromNative() {
        online();
        Page page = Page.start();
        page.advance(45000);
        page.webView.loadUrl(MESSAGES);
        MainActivity.returnToOfflineShell();
        // The idle call runs any work queued on the main looper before the URL is checked.
        page.idle();
        assertEquals(SHELL, page.webView.getUrl());

        // After the native return even a resume over the live root shows the shell; only once
        // releaseOfflinePreference has run does a resume keep the live page.
        assertEquals(SHELL, page.resumeOver("https://saha.cityhall.example/"));
        MainActivity.releaseOfflinePreference();
        assertEquals("https://saha.cityhall.example/", page.resumeOver("https://saha.cityhall.example/"));
    }

    @Test
    public void backKeyFollowsMessagePages() {
        online();
        Page page = Page.start();
        page.advance(45000);
        for (String url : new String[] {MESSAGES, MESSAGES + "/42"}) {
            page.webView.loadUrl(url);
            // Each page is both loaded and pushed into the shadow's history, since the shadow
            // WebView needs history entries for goBack to have somewhere to go.
            shadowOf(page.webView).pushEntryToHistory(url);
        }
        // The first back press goes back in WebView history exactly once, to MESSAGES; the second
        // returns to the shell without finishing; only the third, pressed on the shell, finishes
        // the activity.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertEquals(MESSAGES, page.webView.getUrl());

        page.activity.getOnBackPressedDispatcher().onBackPressed();
        page.idle();
        assertEquals(SHELL, page.webView.getUrl());
        assertFalse(page.activity.isFinishing());

        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void networkFlushRunsOnlyOnAUsableNetwork() {
        Page page = Page.start();
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback the app registered at start is taken from the shadow and invoked by hand
        // with the active network.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = cm.getActiveNetwork();
        // Each row sets the active network, fires onAvailable and waits 13 s; a flush must follow
        // for WiFi, cellular, ethernet and VPN with internet, and none for Bluetooth or for WiFi
        // without internet.
        int[][] cases = {   // transport, internet, flushed
            {NetworkCapabilities.TRANSPORT_WIFI, 1, 1},
            {NetworkCapabilities.TRANSPORT_CELLULAR, 1, 1},
            {NetworkCapabilities.TRANSPORT_ETHERNET, 1, 1},
            {NetworkCapabilities.TRANSPORT_VPN, 1, 1},
            {NetworkCapabilities.TRANSPORT_BLUETOOTH, 1, 0},
            {NetworkCapabilities.TRANSPORT_WIFI, 0, 0},
        };
        for (int[] c : cases) {
            network(c[0], c[1] == 1);
            int before = count(page, "__sayacFlush()");
            callback.onAvailable(net);
            page.advance(13000);
            assertEquals(c[0] + "/" + c[1], c[2] == 1, count(page, "__sayacFlush()") > before);
        }
        // Setting the capabilities again while the callback is registered must bring exactly two
        // more flushes within 4 s.
        int before = count(page, "__sayacFlush()");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);   // the shadow reports the capability change
        page.advance(4000);
        assertEquals(before + 2, count(page, "__sayacFlush()"));
        // After onLost the newest script handed to the WebView must report the network as down.
        callback.onLost(net);
        page.idle();
        assertTrue(page.scripts().get(page.scripts().size() - 1).contains("__sayacNetworkUp=false"));
        // Destroying the activity must leave no registered network callback behind.
        page.controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /**
     * Counts scripts that contain part, once per script however many times part appears inside it.
     */
    static int count(Page page, String part) {
        int n = 0;
        for (String s : page.scripts()) if (s.contains(part)) n++;
        return n;
    }
}
