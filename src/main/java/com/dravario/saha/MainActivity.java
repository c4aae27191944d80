/*
 * Starts a Capacitor bridge activity whose behaviour depends on the package-name suffix. ".fatura"
 * builds keep loading a local invoice shell. ".sayac" builds pin the WebView to a local offline
 * meter shell, register two extra plugins, ask page script to flush its queue when the network
 * returns, and handle Back on message pages. Staggered posts on the main handler re-read the
 * WebView URL and sort it with the is*Url predicates; preferOfflineShell, offlineGuardUntilMs and
 * offlineShellLoaded decide whether a check pulls the page back. Every build sends downloads to
 * DownloadManager and honours wake intents.
 */
package com.dravario.saha;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BridgeActivity supplies the bridge field, which is null until super.onCreate has run and can
 * still lack a WebView; that is why nearly every method below checks both and returns quietly.
 */
public class MainActivity extends BridgeActivity {

    /* Vatandaş WebView’de EVEZNE iframe’leri için user-agent işareti. */
    private static final String EVEZNE_FRAME_UA = "DikmenVatandas-EvezneFrame/1";
    /** Borç yok (43) durumunu iframe’den üst pencereye bildirir. */
    private static final String EVEZNE_NO_DEBT_JS = "(function(){if(window===window.top)return;var sent=false;var re=/bor[cç]\\w*\\s*(bulunamad|yok)|kod\\s*\\(\\s*43\\s*\\)|borcunuz\\s+bulunmamaktad|borcu\\s+yoktur/i;function hit(){if(sent)return;sent=true;try{window.top.postMessage({type:'dikmen-evezne-no-debt'},'*');}catch(e){}}try{var oa=window.alert;window.alert=function(m){try{if(re.test(String(m||'')))hit();}catch(e){}return oa.apply(this,arguments);};}catch(e){}function scan(){try{var t=(document.body&&document.body.innerText)||\'\';if(re.test(t))hit();}catch(e){}}document.addEventListener(\'DOMContentLoaded\',function(){scan();try{new MutationObserver(scan).observe(document.body,{subtree:true,childList:true,characterData:true});}catch(e){}});document.addEventListener('click',function(ev){if(!sent)return;try{var b=ev.target&&ev.target.closest?ev.target.closest('button,a,input[type=button],input[type=submit],.btn'):null;var t=b?String(b.textContent||b.value||'').trim():'';if(/^(tamam|ok)$/i.test(t))window.top.postMessage({type:'dikmen-evezne-no-debt-ok'},'*');}catch(e){}},true);})();";
    /**
     * Compared both as written and lowercased by isBootStubUrl, where the bare local origin counts
     * as a boot stub rather than a real page.
     */
    private static final String LOCAL_ORIGIN = "https://localhost/";
    /** Merkez sunucu kökü. */
    private static final String CENTER_ORIGIN = "https://saha.cityhall.example/";
    private static final String CENTER_LOGIN =
            "https://saha.cityhall.example/saha/giris?app=sayac";
    /** Sayaç offline kabuğu (yerel asset). */
    private static final String OFFLINE_SHELL_URL = "https://localhost/sayac-app.html";
    /** Fatura APK — offline fatura kabuğu. */
    private static final String FATURA_SHELL_URL = "https://localhost/fatura-app.html";
    /** Uyandırma sonrası kilit ekranında gösterim süresi (ms). */
    private static final long LOCK_SHOW_MS = 75_000L;

    /**
     * Runs only the pingCenter probes, so blocking HTTP stays off the UI thread. With one thread,
     * the two probes queued by maybeFallbackOffline run one after the other. Daemon threads do not
     * hold the process open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(
            r -> {
                Thread thr = new Thread(r, "saha-main-io");
                thr.setDaemon(true);
                return thr;
            });
    /**
     * Every WebView call and every delayed retry goes through this main-looper handler, because
     * WebView must be used on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Registered by hookNetworkAutoFlush (sayac only) and unregistered in onDestroy. */
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * Set once a shell load has been issued or the shell is already showing. Cleared before a
     * forced reload, so loadOfflineShell's "already in a field page" skip cannot block that
     * reload.
     */
    private final AtomicBoolean offlineShellLoaded = new AtomicBoolean(false);
    /**
     * Gates only the one-time log line; the download listener itself is set again on every
     * hookWebViewDownloads call.
     */
    private final AtomicBoolean downloadHooked = new AtomicBoolean(false);
    /** WebView offline kabukta tutulmalı; merkeze çevirme. */
    private final AtomicBoolean preferOfflineShell = new AtomicBoolean(false);
    /** Offline kabuk korumasının bitiş zamanı (ms). */
    private long offlineGuardUntilMs = 0L;
    /** Borç yok izleyicisi bir kez enjekte edilir. */
    private boolean evezneWatcherInstalled = false;
    /** Ekran kilitli iken kısa süreli gösterim izni (digomo_wake intent’i). */
    private boolean lockShown = false;
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending 75-second timeout before
     * a new one is posted.
     */
    private final Runnable clearLockShow = () -> setLockShow(false);

    /** Plugin sınıfı APK’de yoksa tüm Capacitor init çökmesin. */
    @SuppressWarnings("deprecation")
    private void registerPluginSafe(Class<? extends Plugin> cls) {
        // Catching Throwable also covers linkage errors when a plugin class cannot be loaded, so
        // one bad plugin does not abort the rest of onCreate.
        try {
            registerPlugin(cls);
        } catch (Throwable t) {
            android.util.Log.e("SahaMain", "plugin register: " + cls.getSimpleName(), t);
        }
    }

    /** Offline kabuk tercihini bırakır. */
    public static void releaseOfflinePreference() {
        // Copies sInstance into a local so the null check and the writes use the same object even
        // if onDestroy clears the static field in between. Setting the guard to zero stops
        // onResume from re-asserting the shell.
        final MainActivity inst = sInstance;
        if (inst != null) {
            inst.preferOfflineShell.set(false);
            inst.offlineShellLoaded.set(false);
            inst.offlineGuardUntilMs = 0L;
        }
    }

    /** Offline kabuğa geri döner (yalnız .sayac). */
    public static void returnToOfflineShell() {
        // Runs only for sayac builds, and the work is posted to the main thread because it loads a
        // URL into the WebView.
        final MainActivity inst = sInstance;
        if (inst == null || !inst.isSayac()) return;
        inst.main.post(() -> {
            try {
                inst.preferOfflineShell.set(true);
                // Opens a 180-second window. During it, onResume re-checks the shell, and
                // ensureOfflineShellIfNeeded does not drop the preference even when the network is
                // usable.
                inst.offlineGuardUntilMs = System.currentTimeMillis() + 180_000L;
                // Cleared before the load so loadOfflineShell's skip test fails and the shell
                // replaces a message page.
                inst.offlineShellLoaded.set(false);
                inst.loadOfflineShell();
            } catch (Throwable t) {
                android.util.Log.w("SahaMain", "returnToOfflineShell", t);
            }
        });
    }

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to that instance, so an
     * older activity's destroy cannot wipe a newer one.
     */
    private static volatile MainActivity sInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sInstance = this;
        // Plugins are registered before super.onCreate because Capacitor's BridgeActivity builds
        // the bridge there from the plugins registered so far.
        registerPluginSafe(SpeechDictatePlugin.class);
        registerPluginSafe(DigomoWakePlugin.class);
        registerPluginSafe(DigomoTtsPlugin.class);
        registerPluginSafe(ThermalPrinterPlugin.class);
        registerPluginSafe(AppUpdatePlugin.class);
        registerPluginSafe(ScreenBrightnessPlugin.class);
        try {
            // Loaded by name, so a build that lacks this class still starts:
            // ClassNotFoundException, or ClassCastException from asSubclass, is swallowed.
            Class<? extends Plugin> voice = Class.forName(
                    "com.dravario.saha.DigomoVoicePrintPlugin").asSubclass(Plugin.class);
            registerPluginSafe(voice);
        } catch (Throwable ignored) {
        }
        String capPkg = getPackageName();
        // Same suffix test as isSayac; these two plugins exist only in sayac builds.
        if (capPkg != null && capPkg.endsWith(".sayac")) {
            registerPluginSafe(BirnetFtpPlugin.class);
            registerPluginSafe(VpnHelperPlugin.class);
        }
        // From here on bridge is normally available, so the code below can use the WebView.
        super.onCreate(savedInstanceState);
        installSystemBarInsets();
        // Runs a second time after the current message queue drains, in case the WebView's parent
        // was not attached yet on the first call.
        main.post(this::installSystemBarInsets);
        // Handles a wake extra on the launch intent; later intents arrive through onNewIntent.
        applyWakeIntent(getIntent());
        if (isFatura()) {
            // Loads at 0, 200, 600 and 1500 ms. Each call only hides the splash once the shell URL
            // is showing. The 3 s and 8 s checks reload only if a boot stub or blank page has
            // replaced it.
            main.post(this::loadFaturaShell);
            main.postDelayed(this::loadFaturaShell, 200);
            main.postDelayed(this::loadFaturaShell, 600);
            main.postDelayed(this::loadFaturaShell, 1500);
            main.postDelayed(this::ensureFaturaShellIfNeeded, 3000);
            main.postDelayed(this::ensureFaturaShellIfNeeded, 8000);
        } else if (isSayac()) {
            // The preference and the 180-second guard are set before any scheduled check runs, so
            // early ensure calls keep the shell even when the network is up.
            preferOfflineShell.set(true);
            offlineGuardUntilMs = System.currentTimeMillis() + 180_000L;
            // Five loads up to 3 s, ensure checks at 4, 8, 12 and 20 s, and recover checks at 5 to
            // 40 s. For example, if the bare local origin is showing at 8 s, the ensure check
            // reloads the shell.
            main.post(this::loadOfflineShell);
            main.postDelayed(this::loadOfflineShell, 200);
            main.postDelayed(this::loadOfflineShell, 600);
            main.postDelayed(this::loadOfflineShell, 1500);
            main.postDelayed(this::loadOfflineShell, 3000);
            main.postDelayed(this::ensureOfflineShellIfNeeded, 4000);
            main.postDelayed(this::ensureOfflineShellIfNeeded, 8000);
            main.postDelayed(this::ensureOfflineShellIfNeeded, 12000);
            main.postDelayed(this::ensureOfflineShellIfNeeded, 20000);
            // Mesajlamaya geçti sanılıp URL okunamazsa beyaz ekranda takılma — kabuğa geri dön
            main.postDelayed(this::recoverOfflineIfBroken, 5000);
            main.postDelayed(this::recoverOfflineIfBroken, 10000);
            main.postDelayed(this::recoverOfflineIfBroken, 20000);
            main.postDelayed(this::recoverOfflineIfBroken, 40000);
            // Posted rather than called directly; the callback is registered once per activity and
            // removed in onDestroy.
            main.post(this::hookNetworkAutoFlush);
            // Created enabled, so it handles every Back press while the activity is started.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        String u = "";
                        android.webkit.WebView wv = bridge != null ? bridge.getWebView() : null;
                        if (wv != null) {
                            // getUrl can return null, which skips the message-page branch and goes
                            // to the default Back handling.
                            u = wv.getUrl();
                        }
                        // On message pages Back never leaves the app. A detail page with a numeric
                        // id and WebView history goes back one step: ".../mesajlar/15" goes back,
                        // while ".../mesajlar" returns to the offline shell.
                        if (u != null && (u.contains("/mesajlar")
                                || (u.contains("/mesaj") && u.contains("cityhall")))) {
                            String ul = u.toLowerCase();
                            if ((ul.matches(".*mesajlar/\\d+.*") || ul.matches(".*/mesaj/\\d+.*"))
                                    && wv != null && wv.canGoBack()) {
                                wv.goBack();
                                return;
                            }
                            returnToOfflineShell();
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                    // Disabling this callback lets the dispatcher fall through to the next handler
                    // or the default, which can finish the activity. The finally block re-enables
                    // it so later presses are intercepted again.
                    setEnabled(false);
                    try {
                        getOnBackPressedDispatcher().onBackPressed();
                    } finally {
                        setEnabled(true);
                    }
                }
            });
        } else {
            maybeFallbackOffline();
        }
        // Installed at 0, 800 and 2500 ms and again in each onResume. setDownloadListener replaces
        // the earlier listener, so repeat calls do not stack.
        main.post(this::hookWebViewDownloads);
        main.postDelayed(this::hookWebViewDownloads, 800);
        main.postDelayed(this::hookWebViewDownloads, 2500);
        // Only the "vatandas" flavor. It is called now and once more after posting, because the
        // WebView may not exist on the first call.
        if (BuildConfig.FLAVOR.equals("vatandas")) {
            installEvezneFrameSupport();
            main.post(this::installEvezneFrameSupport);
        }
    }

    /** Android 15+: sistem bar ve klavye boşluklarını padding olarak uygular (siyah yok). */
    private void installSystemBarInsets() {
        // Below API 35 the window layout is left as it is; only API 35 and later get the padding
        // below.
        if (Build.VERSION.SDK_INT < 35) return;
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            // Padding goes on the WebView's parent, and the background colour fills the padded
            // strips behind the bars.
            View wv = (View) bridge.getWebView().getParent();
            if (wv == null) return;
            wv.setBackgroundColor(0xFF0B3D32);
            try {
                android.view.Window w = getWindow();
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
                // False means light icons, which suit the dark background set just above.
                c.setAppearanceLightStatusBars(false);
                c.setAppearanceLightNavigationBars(false);
            } catch (Throwable ignored) {
            }
            ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
                int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                Insets sys = insets.getInsets(mask);
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                boolean imeVis = insets.isVisible(WindowInsetsCompat.Type.ime());
                // With the keyboard open, the larger of keyboard height and nav-bar height is
                // used. For example, ime 900 and sys 48 give 900 px of bottom padding; with the
                // keyboard closed it is 48.
                int bottom = imeVis ? Math.max(ime.bottom, sys.bottom) : sys.bottom;
                v.setPadding(sys.left, sys.top, sys.right, bottom);
                // Bar and cutout insets are returned as zero so child views do not pad the same
                // space again; keyboard insets pass through unchanged.
                return new WindowInsetsCompat.Builder(insets)
                        .setInsets(mask, Insets.NONE)
                        .build();
            });
            // Forces an insets pass now, so the padding appears without waiting for the next
            // layout change.
            ViewCompat.requestApplyInsets(wv);
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "system bar insets", t);
        }
    }

    /** Vatandaş varyantı: alt çerçeve istemcisi, user-agent işareti ve borç yok izleyicisi. */
    private void installEvezneFrameSupport() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            // Replaces the client only once; later calls see the subclass and leave the current
            // client in place.
            if (!(bridge.getWebViewClient() instanceof SubframeInAppClient)) {
                bridge.setWebViewClient(new SubframeInAppClient(bridge));
            }
            WebSettings s = bridge.getWebView().getSettings();
            String ua = s.getUserAgentString();
            // The contains check keeps the marker from being appended again on repeated calls.
            if (ua != null && !ua.contains(EVEZNE_FRAME_UA)) {
                s.setUserAgentString(ua + " " + EVEZNE_FRAME_UA);
            }
            installEvezneNoDebtWatcher(bridge.getWebView());
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "evezne frame", t);
        }
    }

    /**
     * EVEZNE iframe origin’ine belge başında borç yok izleyicisi enjekte eder.
     */
    private void installEvezneNoDebtWatcher(WebView wv) {
        // The flag ensures only one registration; each successful addDocumentStartJavaScript call
        // would register the script again.
        if (evezneWatcherInstalled || wv == null) return;
        try {
            // Without WebView support for document-start scripts, nothing is registered and the
            // flag stays false.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            // The script runs only in frames from this one origin and returns at once in the top
            // window. It posts a message to the top window when an alert or the page text matches
            // its no-debt pattern, and a second message when the user then clicks a "tamam" or
            // "ok" button.
            Set<String> allowed = Collections.singleton("https://online.cityhall.example");
            WebViewCompat.addDocumentStartJavaScript(wv, EVEZNE_NO_DEBT_JS, allowed);
            evezneWatcherInstalled = true;
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "evezne no-debt watcher", t);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only when it is still this instance, matching the rule on sInstance.
        if (sInstance == this) sInstance = null;
        // Cancels a pending lock-screen timeout so it does not run against a destroyed window.
        main.removeCallbacks(clearLockShow);
        // netCallback is non-null only after hookNetworkAutoFlush registered it without error.
        if (netCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCallback);
        }
        super.onDestroy();
    }

    private void applyWakeIntent(Intent intent) {
        if (intent == null) return;
        // The extra is removed after use, so processing the same Intent object again does not
        // start a second lock-screen window.
        if (!intent.getBooleanExtra(DigomoWakeAlert.EXTRA, false)) return;
        intent.removeExtra(DigomoWakeAlert.EXTRA);
        setLockShow(true);
        // Each wake restarts the 75-second window instead of adding a second timer.
        main.removeCallbacks(clearLockShow);
        main.postDelayed(clearLockShow, LOCK_SHOW_MS);
    }

    private void setLockShow(boolean show) {
        lockShown = show;
        try {
            // API 27 and later use the activity methods; older versions set the same behaviour
            // through window flags.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(show);
                setTurnScreenOn(show);
            } else {
                if (show) {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            }
            // Keep-screen-on follows the same on/off state, so the screen does not time out during
            // the lock-screen window.
            if (show) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "lock show", t);
        }
    }

    /** Açıkken gelen intent: uyandırma bayrağını uygula. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        applyWakeIntent(intent);
    }

    @Override
    public void onStop() {
        // Ekran söndüğünde pencere kilitten çıksın.
        if (lockShown) {
            main.removeCallbacks(clearLockShow);
            setLockShow(false);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the download listener and cookie settings, in case the WebView was replaced
        // while the activity was paused.
        hookWebViewDownloads();
        if (isFatura()) {
            main.post(this::ensureFaturaShellIfNeeded);
        } else if (isSayac() && preferOfflineShell.get()
                && System.currentTimeMillis() < offlineGuardUntilMs) {
            main.post(this::ensureOfflineShellIfNeeded);
        }
    }

    /**
     * WebView indirmelerini DownloadManager ile sisteme verir.
     */
    private void hookWebViewDownloads() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            final WebView wv = bridge.getWebView();
            try {
                // Third-party cookies are accepted so the session cookies that startSystemDownload
                // copies into the request can exist.
                android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                cm.setAcceptCookie(true);
                cm.setAcceptThirdPartyCookies(wv, true);
            } catch (Throwable ignored) {
            }
            // Any failure, including the exceptions thrown by startSystemDownload for an empty URL
            // or a missing DownloadManager, appears as a long toast.
            wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    startSystemDownload(url, userAgent, contentDisposition, mimetype);
                } catch (Throwable t) {
                    android.util.Log.e("SahaMain", "download", t);
                    Toast.makeText(this,
                            "İndirme başlatılamadı: " + (t.getMessage() != null ? t.getMessage() : "hata"),
                            Toast.LENGTH_LONG).show();
                }
            });
            // compareAndSet lets only the first successful hook write the log line.
            if (downloadHooked.compareAndSet(false, true)) {
                android.util.Log.i("SahaMain", "WebView download listener ready");
            }
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "hook downloads", t);
        }
    }

    private void startSystemDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Boş adres");
        }
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // A missing or generic name ("downloadfile" with the extension guessFileName adds) becomes
        // "indirme-<millis>". ".apk" is added when the MIME type names an Android package.
        if (filename == null || filename.isEmpty() || filename.toLowerCase().startsWith("downloadfile")) {
            filename = "indirme-" + System.currentTimeMillis();
            if (mimetype != null && mimetype.contains("android.package")) {
                filename = filename + ".apk";
            }
        }

        // Local and relative URLs are rewritten to the center host with the same path and query.
        // For example, "/files/r.pdf?id=7" or the same path on localhost becomes center host +
        // "/files/r.pdf?id=7".
        String downloadUrl = url.trim();
        try {
            String host = Uri.parse(downloadUrl).getHost();
            if (host == null) {
                host = "";
            } else {
                host = Uri.parse(downloadUrl).getHost().toLowerCase();
            }
            // Yerel (localhost / göreli) adresler merkez sunucuya çevrilir
            if ("localhost".equals(host)
                    || "127.0.0.1".equals(host)
                    || downloadUrl.startsWith("/")) {
                String raw = Uri.parse(downloadUrl).getEncodedPath();
                // A null path falls back to the whole string, which is rewritten only if it starts
                // with "/".
                if (raw == null) raw = downloadUrl;
                if (raw.startsWith("/")) {
                    String q = Uri.parse(downloadUrl).getEncodedQuery();
                    downloadUrl = "https://saha.cityhall.example"
                            + raw
                            + (q != null && !q.isEmpty() ? "?" + q : "");
                }
            }
        } catch (Throwable ignored) {
        }
        // Built after the rewrite: a request for a relative URL would throw.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // A missing or empty MIME type becomes the generic binary type.
        String mime = mimetype == null || mimetype.isEmpty() ? "application/octet-stream" : mimetype;
        request.setMimeType(mime);
        // Uses the WebView's user agent when given, otherwise the JVM's default http.agent.
        String ua = userAgent != null ? userAgent : System.getProperty("http.agent");
        request.addRequestHeader("User-Agent", ua);
        // Sistem indirme yöneticisi saha oturum çerezlerini bilsin.
        try {
            // Uses cookies for the exact URL first. If there are none and the URL is https on the
            // center host, it uses the cookies stored for the host root.
            String cookie = android.webkit.CookieManager.getInstance().getCookie(downloadUrl);
            if (cookie == null || cookie.isEmpty()) {
                Uri dlUri = Uri.parse(downloadUrl);
                if ("https".equalsIgnoreCase(dlUri.getScheme())
                        && "saha.cityhall.example".equalsIgnoreCase(dlUri.getHost())) {
                    cookie = android.webkit.CookieManager.getInstance()
                            .getCookie("https://saha.cityhall.example");
                }
            }
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
        } catch (Throwable ignored) {
        }
        request.setTitle(filename);
        request.setDescription("Saha indirme");
        // The notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, filename);
        try {
            // Wrapped because this call is deprecated and may be a no-op or throw on newer
            // platforms; failure does not stop the download.
            request.allowScanningByMediaScanner();
        } catch (Throwable ignored) {
        }

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Thrown to the listener lambda, which shows it as a toast.
        if (dm == null) {
            throw new IllegalStateException("DownloadManager yok");
        }
        dm.enqueue(request);
        Toast.makeText(this, "İndiriliyor: " + filename, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sayac and fatura builds are told apart only by package-name suffix; a package matching
     * neither is treated as a plain build.
     */
    private boolean isSayac() {
        String pkg = getPackageName();
        return pkg != null && pkg.endsWith(".sayac");
    }

    private boolean isFatura() {
        String pkg = getPackageName();
        return pkg != null && pkg.endsWith(".fatura");
    }

    /**
     * Two probes: one at once with 6 s timeouts, and one after 10 s with 5 s timeouts. Each loads
     * the offline shell only if neither center endpoint answers.
     */
    private void maybeFallbackOffline() {
        if (!isSayac()) return;
        io.execute(() -> {
            if (pingCenter(6000)) return;
            main.postDelayed(this::loadOfflineShell, 500);
        });
        main.postDelayed(() -> io.execute(() -> {
            if (pingCenter(5000)) return;
            main.post(this::loadOfflineShell);
        }), 10000);
    }

    /**
     * Tries the two endpoints in order. Any status from 1 to 499 counts as reachable, including
     * 401 or 404; a 5xx or an exception moves on to the next. With 6000 ms, connect plus read
     * timeouts allow roughly 12 s per endpoint before false.
     */
    private boolean pingCenter(int timeoutMs) {
        String[] targets = new String[]{
            "https://saha.cityhall.example/health",
            "https://saha.cityhall.example/saha/giris"
        };
        for (String u : targets) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                c.setInstanceFollowRedirects(true);
                c.setRequestMethod("GET");
                c.setRequestProperty("Connection", "close");
                int code = c.getResponseCode();
                if (code > 0 && code < 500) return true;
            } catch (Throwable ignored) {
            } finally {
                // Runs in finally so the connection is released whether the probe succeeded,
                // failed or threw.
                if (c != null) try { c.disconnect(); } catch (Throwable ignored2) {}
            }
        }
        return false;
    }

    /** Çevrimdışı paket tercihlerde kayıtlı mı? */
    private boolean hasMirroredPack() {
        // True if either the indexed or the single-pack preference string is longer than 20
        // characters; read errors give false.
        try {
            android.content.SharedPreferences p = getSharedPreferences("saha_sayac_offline", MODE_PRIVATE);
            String index = p.getString("packs", "");
            String legacy = p.getString("pack", "");
            return (index != null && index.length() > 20)
                    || (legacy != null && legacy.length() > 20);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Case-insensitive substring test. It also matches a data:text/html page containing
     * "çevrimdışı".
     */
    private boolean isOfflineShellUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        return l.contains("sayac-app")
                || l.contains("sayac-offline")
                || l.contains("android_asset/public/sayac-app")
                || l.contains("android_asset/public/sayac-offline")
                || (l.startsWith("data:text/html") && l.contains("çevrimdışı"));
    }

    private boolean isBootStubUrl(String u) {
        if (u == null || u.isEmpty()) return true;
        String l = u.toLowerCase();
        if ("about:blank".equals(l)) return true;
        if (l.contains("sayac-app") || l.contains("sayac-offline")
                || l.contains("fatura-app") || isLiveFieldUrl(u)) {
            return false;
        }
        return l.endsWith("/index.html")
                || l.contains("/index.html?")
                || l.endsWith("/public/index.html")
                || l.equals(LOCAL_ORIGIN.toLowerCase()) || l.equals(LOCAL_ORIGIN)
                || l.equals("https://localhost") || l.equals("http://localhost/")
                || l.equals("http://localhost")
                || l.equals(CENTER_ORIGIN.toLowerCase()) || l.equals(CENTER_ORIGIN)
                || l.equals("https://saha.cityhall.example");
    }

    /** Kullanıcı merkez girişinde — offline kabuğa yönlendirme yapma */
    private boolean isAuthFlowUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        return l.contains("/saha/giris")
                || l.contains("/yonetim/giris")
                || l.contains("/login")
                || l.contains("field_login")
                || (l.contains("giris") && l.contains("cityhall"));
    }

    /** Sahadaki gerçek saha/mesaj sayfası — offline URL’ye çevirme */
    private boolean isLiveFieldUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        if (l.contains("sayac-app") || l.contains("sayac-offline")) return false;
        if (isAppUpdateDownloadUrl(u)) return false;
        if (isAuthFlowUrl(u)) return true;
        return l.contains("/mesajlar") || l.contains("/mesaj") || l.contains("/mobil/sayac");
    }

    /**
     * Recognises the app-update APK paths, so they count neither as live pages nor as something to
     * keep on screen.
     */
    private boolean isAppUpdateDownloadUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        return l.contains("/app-update/apk/") || l.contains("/api/mobil/app-update");
    }

    /** Boş, boot stub, güncelleme indirme veya hata sayfası mı? */
    private boolean isCenterLoginOrError(String u) {
        if (u == null || u.isEmpty() || "about:blank".equalsIgnoreCase(u)) return true;
        String l = u.toLowerCase();
        if (isOfflineShellUrl(u)) return false;
        if (l.startsWith("data:")) return false;
        if (isAuthFlowUrl(u)) return false;
        if (isAppUpdateDownloadUrl(u)) return true;
        if (l.contains("/mobil/sayac")) return false;
        return isBootStubUrl(u) || l.contains("chrome-error") || l.contains("webview_error");
    }

    /**
     * Registration keeps its callback in netCallback so onDestroy can remove it.
     */
    private void hookNetworkAutoFlush() {
        /* Yalnız .sayac: ağ gelince offline kuyruğu boşalt. */
        if (!isSayac()) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // Callbacks arrive on a ConnectivityManager thread, which is why each one posts its
            // WebView work to the main handler.
            cm.registerDefaultNetworkCallback(netCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Flushes at 0.8, 2.5, 6 and 12 s. Each attempt checks the network again and
                    // does nothing when none is usable or the page has not defined its hooks.
                    main.postDelayed(() -> triggerJsQueueFlush(), 800);
                    main.postDelayed(() -> triggerJsQueueFlush(), 2500);
                    main.postDelayed(() -> triggerJsQueueFlush(), 6000);
                    main.postDelayed(() -> triggerJsQueueFlush(), 12000);
                }

                @Override
                public void onLost(Network network) {
                    // Tells the page the network is down so its badge can update; this is not
                    // gated on hasUsableNetwork.
                    main.post(() -> {
                        try {
                            if (bridge == null || bridge.getWebView() == null) return;
                            bridge.getWebView().evaluateJavascript(
                                    "try{window.__sayacNetworkUp=false;"
                                            + "if(window.__sayacNetBadge){window.__sayacNetBadge();}"
                                            + "}catch(e){}", null);
                        } catch (Throwable ignored) {
                        }
                    });
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Fires often as capabilities change; the two extra flushes re-check the
                    // network before touching the page.
                    if (caps == null) return;
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        main.postDelayed(() -> triggerJsQueueFlush(), 900);
                        main.postDelayed(() -> triggerJsQueueFlush(), 4000);
                    }
                }
            });
        } catch (Throwable t) {
            // The field is set before the call runs: a refused registration leaves nothing for
            // onDestroy to unregister.
            netCallback = null;
            android.util.Log.w("SahaMain", "net callback", t);
        }
    }

    /**
     * The JavaScript calls window.__sayacFlush and __sayacNetBadge only if the page defined them,
     * inside try/catch, so a page without them does not throw.
     */
    private void triggerJsQueueFlush() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            if (!hasUsableNetwork()) return;
            String js =
                    "try{window.__sayacNetworkUp=true;"
                            + "if(window.__sayacFlush){window.__sayacFlush();}"
                            + "if(window.__sayacNetBadge){window.__sayacNetBadge();}"
                            + "}catch(e){}";
            bridge.getWebView().evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "js flush", t);
        }
    }

    /**
     * Requires the INTERNET capability on the active network and one of Wi-Fi, cellular, Ethernet
     * or VPN transport; it does not require VALIDATED.
     */
    private boolean hasUsableNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) return false;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Ağ yokken merkez/boot sayfasına düşen WebView’i tekrar offline kabuğa al. */
    private void ensureOfflineShellIfNeeded() {
        // With no network, the preference is forced on. With a network after the guard expired, a
        // boot stub gets the shell and anything else drops the preference. With a network inside
        // the guard, it falls through to the URL checks below.
        if (!isSayac()) return;
        if (!hasUsableNetwork()) {
            preferOfflineShell.set(true);
            // Math.max keeps a longer guard already set, such as the 180-second one, from being
            // shortened to 60 seconds.
            offlineGuardUntilMs = Math.max(offlineGuardUntilMs, System.currentTimeMillis() + 60_000L);
        } else if (System.currentTimeMillis() > offlineGuardUntilMs) {
            // Ağ varken: yalnız index/boot stub ise kabuğa dön
            if (bridge != null && bridge.getWebView() != null) {
                String u = bridge.getWebView().getUrl();
                if (isBootStubUrl(u)) {
                    preferOfflineShell.set(true);
                    loadOfflineShell();
                    return;
                }
            }
            preferOfflineShell.set(false);
            return;
        }
        if (!preferOfflineShell.get()) return;
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            String u = bridge.getWebView().getUrl();
            // Shell pages and live field or login pages are left alone even when offline.
            if (isOfflineShellUrl(u) || isLiveFieldUrl(u)) return;
            if (isBootStubUrl(u) || isCenterLoginOrError(u) || !hasUsableNetwork()) {
                android.util.Log.i("SahaMain", "re-assert offline shell over: " + u);
                offlineShellLoaded.set(false);
                loadOfflineShell();
            }
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "ensureOffline", t);
        }
    }

    /** URL boş / stub / hata ise offline kabuğa dön. */
    private void recoverOfflineIfBroken() {
        // Same URL rules as the second half of ensureOfflineShellIfNeeded, but it never changes
        // the guard or the preference, and it acts only while the preference is set.
        if (!isSayac() || !preferOfflineShell.get()) return;
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            String u = bridge.getWebView().getUrl();
            if (isOfflineShellUrl(u) || isLiveFieldUrl(u)) return;
            if (!hasUsableNetwork() || isBootStubUrl(u) || isCenterLoginOrError(u)) {
                android.util.Log.i("SahaMain", "recover offline from: " + u);
                offlineShellLoaded.set(false);
                loadOfflineShell();
            }
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "recoverOffline", t);
        }
    }

    private boolean isFaturaShellUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        return l.contains("fatura-app") || l.contains("android_asset/public/fatura-app");
    }

    private void ensureFaturaShellIfNeeded() {
        if (!isFatura()) return;
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            String u = bridge.getWebView().getUrl();
            if (isFaturaShellUrl(u)) return;
            if (isBootStubUrl(u) || u == null || u.isEmpty() || "about:blank".equalsIgnoreCase(u)) {
                loadFaturaShell();
            }
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "ensureFatura", t);
        }
    }

    /**
     * If the shell is already showing, it only hides the splash. Otherwise it loads the
     * local-origin shell, and if that throws it tries the asset file URL directly.
     */
    private void loadFaturaShell() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            WebView wv = bridge.getWebView();
            String u = wv.getUrl();
            if (isFaturaShellUrl(u)) {
                hideSplashQuiet();
                return;
            }
            wv.loadUrl(FATURA_SHELL_URL);
            hideSplashQuiet();
            android.util.Log.i("SahaMain", "fatura shell loadUrl was=" + u);
        } catch (Throwable t) {
            android.util.Log.e("SahaMain", "fatura shell", t);
            try {
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().loadUrl(
                            "file:///android_asset/public/fatura-app.html");
                    hideSplashQuiet();
                }
            } catch (Throwable ignored2) {
                android.util.Log.e("SahaMain", "fatura shell file fallback", ignored2);
            }
        }
    }

    /**
     * Three outcomes: skip when the user is on a live page with a network and a shell load already
     * happened; mark loaded when the shell is already showing; otherwise load it. For example,
     * ".../mesajlar" online after startup is skipped, and the same URL offline is replaced.
     */
    private void loadOfflineShell() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            WebView wv = bridge.getWebView();
            String u = wv.getUrl();
            // Kullanıcı mesajlaşmada / girişte iken geciken yüklemeler kabuğa çekmesin. A load
            // that cleared offlineShellLoaded first (returnToOfflineShell) still goes ahead.
            if (isLiveFieldUrl(u) && hasUsableNetwork() && offlineShellLoaded.get()) {
                android.util.Log.i("SahaMain", "skip offline shell — already in field: " + u);
                preferOfflineShell.set(false);
                return;
            }
            if (isOfflineShellUrl(u)) {
                offlineShellLoaded.set(true);
                hideSplashQuiet();
                return;
            }
            // The preference is set before loading so the scheduled checks keep the shell instead
            // of releasing it.
            preferOfflineShell.set(true);
            wv.loadUrl(OFFLINE_SHELL_URL);
            offlineShellLoaded.set(true);
            hideSplashQuiet();
            android.util.Log.i("SahaMain", "offline shell loadUrl (packMirror=" + hasMirroredPack() + ") was=" + u);
        } catch (Throwable t) {
            android.util.Log.e("SahaMain", "offline shell", t);
            try {
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().loadUrl(
                            "file:///android_asset/public/sayac-app.html");
                    offlineShellLoaded.set(true);
                    hideSplashQuiet();
                }
            } catch (Throwable ignored2) {
                android.util.Log.e("SahaMain", "offline shell file fallback", ignored2);
            }
        }
    }

    /**
     * Calls the JavaScript SplashScreen.hide at 300 and 1200 ms after a shell load; both calls do
     * nothing if the plugin is not exposed to the page.
     */
    private void hideSplashQuiet() {
        try {
            main.postDelayed(() -> {
                try {
                    if (bridge != null && bridge.getWebView() != null) {
                        bridge.getWebView().evaluateJavascript(
                            "try{if(window.Capacitor&&Capacitor.Plugins&&Capacitor.Plugins.SplashScreen){Capacitor.Plugins.SplashScreen.hide();}}catch(e){}",
                            null);
                    }
                } catch (Throwable ignored) {}
            }, 300);
            main.postDelayed(() -> {
                try {
                    if (bridge != null && bridge.getWebView() != null) {
                        bridge.getWebView().evaluateJavascript(
                            "try{if(window.Capacitor&&Capacitor.Plugins&&Capacitor.Plugins.SplashScreen){Capacitor.Plugins.SplashScreen.hide();}}catch(e){}",
                            null);
                    }
                } catch (Throwable ignored) {}
            }, 1200);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8. It returns null on any error,
     * including a missing asset.
     */
    private String readAssetText(String path) {
        try (InputStream is = getAssets().open(path);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) >= 0) {
                bos.write(buf, 0, n);
            }
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable t) {
            android.util.Log.w("SahaMain", "readAsset " + path, t);
            return null;
        }
    }

    /**
     * Alt çerçevedeki https yüklemelerini WebView içinde tutar; geri kalanı Capacitor istemcisine bırakır.
     */
    private static final class SubframeInAppClient extends BridgeWebViewClient {
        SubframeInAppClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only subframe https navigations return false, which keeps them inside the WebView.
            // Main-frame loads and other schemes go to Capacitor's normal handling.
            if (request != null && !request.isForMainFrame()) {
                android.net.Uri u = request.getUrl();
                if (u != null && "https".equalsIgnoreCase(u.getScheme())) {
                    // alt çerçeve https: WebView içinde yüklensin
                    return false;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
