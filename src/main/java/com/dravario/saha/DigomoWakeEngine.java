/*
 * Keeps a wake-word listener running for the stored account, with all state on the main thread:
 * kick schedules sessionRunnable, and startSession picks the local engine from loadOffline, a
 * question capture or command session, or the platform SpeechRecognizer. Each session's listener
 * ends the session and calls kick again. canListen gates every start on the per-uid intent, mic
 * permission, page pause, native TTS and a usable mic. Heard text or audio goes to the page
 * through a weakly held Sink, or waits in one pending slot until resume or ackHeard. publish
 * refreshes the notification and CPU lock and emits state when its key changes.
 */
package com.dravario.saha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Digomo arka plan uyandırma motoru: dinleme döngüsü, sessiz yerel motor,
 * Google tanıyıcı yedeği, ön plan servisi ve duyulanın sayfaya teslimi.
 * Tüm durum main thread üzerinde tutulur; niyet (want:<uid>) ve durma
 * sebepleri uid anahtarlı olarak tercih dosyasında saklanır.
 */
final class DigomoWakeEngine {
    private static final String TAG = "DigomoWake";
    /**
     * One private preferences file holds the owner, the per-uid intent and stop records, the
     * one-time prompt flags and the service flag.
     */
    private static final String PREFS = "digomo_wake_v2";
    private static final String K_OWNER = "owner_uid";
    /**
     * K_WANT, K_STOP_REASON and K_STOP_AT are prefixes with the owner uid appended, so each
     * account keeps its own record; for uid "u1" the intent key is "want:u1".
     */
    private static final String K_WANT = "want:";
    private static final String K_STOP_REASON = "stopped_reason:";
    private static final String K_STOP_AT = "stopped_at:";
    /**
     * Each *_ASKED flag is written by its take…AskOnce method and is not removed anywhere in this
     * class, so that method returns true at most once while the preferences file survives.
     */
    private static final String K_BATTERY_ASKED = "battery_asked";
    private static final String K_OVERLAY_ASKED = "overlay_asked";
    private static final String K_FSI_ASKED = "fsi_asked";
    private static final String K_NOTIF_ASKED = "notif_asked";
    /** Ön plan servisinin çalışması gerektiği; süreç sistem tarafından
     *  öldürüldüyse bir sonraki senkronda fark edilir. */
    private static final String K_FG_SHOULD_RUN = "fg_should_run";

    /**
     * pauseJs arms jsPauseFailsafe with this 150 s delay, so listening resumes even if the page
     * never calls resumeJs.
     */
    private static final long JS_PAUSE_FAILSAFE_MS = 150_000L;
    /** Soru bekleme süresinin güvenlik tavanı. */
    private static final long ACCEPT_ANY_MAX_MS = 25_000L;

    /** Bekletilen ses kaydının teslim edilebileceği en uzun süre. */
    private static final long PENDING_AUDIO_MAX_AGE_MS = 3 * 60 * 1000L;
    /** Bekletilen metnin teslim edilebileceği en uzun süre. */
    private static final long PENDING_HEARD_MAX_AGE_MS = 45_000L;

    /**
     * Set once by get and then read by peek and notifyNativeTts; it is never reset to null here,
     * so the engine lives for the rest of the process.
     */
    private static DigomoWakeEngine sInstance;

    /**
     * Synchronized so two first callers cannot build two engines; the application context is
     * stored so the singleton does not hold on to the caller's Activity.
     */
    static synchronized DigomoWakeEngine get(Context ctx) {
        if (sInstance == null) sInstance = new DigomoWakeEngine(ctx.getApplicationContext());
        return sInstance;
    }

    /** Motor başlatılmamışsa null. */
    static DigomoWakeEngine peek() { return sInstance; }

    /** Yerel TTS durumunu (varsa) motora main thread üzerinden iletir. */
    static void notifyNativeTts(boolean on) {
        // Copied to a local so the posted lambda captures an effectively final reference; when no
        // engine exists yet the TTS signal is dropped.
        DigomoWakeEngine engine = sInstance;
        if (engine != null) {
            engine.post(() -> engine.setNativeTts(on));
        }
    }

    /** Başka thread'lerdeki çağrıcılar için güvenli giriş — tüm durum main
     *  thread'e serileştirilir. */
    void post(Runnable r) {
        // Runs inline when already on the main looper, so main-thread callers see the effect
        // before returning; otherwise the task is queued on the main handler, so fields are only
        // touched from one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /**
     * Passing either reason to stopAll also turns the account's intent off, persists the reason
     * with a time and emits digomoWakeStopped.
     */
    static final String STOP_MIC_PERMISSION = "mic_permission";
    static final String STOP_NOTIFICATION = "notification";

    /**
     * In this class retain is passed true for digomoHeard and digomoWakeStopped, and false for
     * digomoWakeState and digomoBarge.
     */
    interface Sink { void emit(String event, JSObject data, boolean retain); }

    private final Context app;
    /**
     * Every delayed task (session start, watchdog, heartbeat, failsafes) is posted here, so
     * removeCallbacks with the same Runnable field cancels it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;

    /**
     * Language sent as EXTRA_LANGUAGE; sync and setWanted overwrite it only with a non-empty
     * locale, so a null locale keeps the previous value.
     */
    private String lang = "";

    // — kesinti kaynakları —
    /** Sayfanın istediği geçici duraklama; zaman aşımıyla kendiliğinden kalkar. */
    private boolean jsPaused = false;
    /** Yerel TTS konuşurken dinleme kapalı. */
    private boolean nativeTts = false;
    /** Soru bekleme süresi açık mı. */
    private boolean acceptAny = false;

    // — ön plan durumu —
    private boolean activityResumed = false;
    /**
     * Set true by onServiceStarted; cleared by onServiceStartFailed, onServiceDestroyed and
     * stopForegroundService. Away from the activity, micUsable depends on it.
     */
    private boolean fgRunning = false;
    /**
     * Stays true from the start request until onServiceStarted, onServiceStartFailed or a throwing
     * start call, so ensureForegroundService does not send a second start meanwhile.
     */
    private boolean fgStarting = false;

    /**
     * Created lazily and marked non-reference-counted, so a single release ends the lock no matter
     * how many timed acquires renewed it.
     */
    private PowerManager.WakeLock cpuLock;
    /**
     * Bounded by diag to the newest 50 lines; snapshot copies it into the "diag" array.
     */
    private final ArrayDeque<String> diagLog = new ArrayDeque<>();

    // — tanıyıcı —
    private SpeechRecognizer recognizer;
    /** Her örnek için artan no; geç gelen eski geri çağrıları yutmaya yarar. */
    private int gen = 0;

    // — sessiz yerel motor —
    private final OfflineWake offline = loadOffline();
    private boolean offlineActive = false;   // şu an oturum yerel motorla mı yürüyor
    private boolean offlineCommand = false;  // aktif oturum yerel motorla soru dinleme mi
    private boolean offlineCapture = false;  // aktif oturum SES KAYDI mı (offlineCommand'den ayrı!)
    /**
     * captureFailed and googleCmdFailed choose the question route in startSession: raw capture
     * first, then the local command engine, then the platform recognizer.
     */
    private boolean captureFailed = false;   // ses kaydı açılamadı → bu soru için geri düşüş
    private boolean googleCmdFailed = false; // soru Google yerine yerel motorla dinlensin
    private long acceptAnyUntil = 0;         // "acceptAny" için güvenlik zaman aşımı
    private int googleCmdQuiet = 0;          // Google soru denemesinde üst üste sessiz tur sayısı
    private int offlineErrors = 0;           // ardışık yerel motor hataları
    /** Teşhis: Google ile yapılan oturum sayacı. */
    private int googleSessions = 0;
    /** Yerel motor kapalıyken dinleme bu saate kadar Google'a döner. */
    private long offlineOffUntil = 0;
    /** İşlemci kilidinin son yenilenme zamanı. */
    private long cpuLockRenewedAt = 0;
    /**
     * True from startSession until endSession. While it is set, kick only publishes and does not
     * schedule, so at most one session runs.
     */
    private boolean sessionActive = false;   // dinleme oturumu başlatıldı, geri çağrı bekleniyor
    /**
     * Mirrors a pending sessionRunnable post. It is cleared when the runnable fires or is removed,
     * and onActivityResumed and onSinkDetached use it to avoid a second kick.
     */
    private boolean sessionScheduled = false;
    private long sessionStartedAt = 0;
    private long lastActivityAt = 0;          // oturumdaki son yaşam belirtisi
    private boolean sawCallback = false;      // bu oturumda tanıyıcı en az bir kez geri çağırdı mı
    private long forcedStopAt = 0;            // oturumu zorla bitirme denendiyse ne zaman
    /**
     * errorStreak is passed, after increment, to DigomoWakePolicy.classify and backoffMs; quiet
     * errors, results and explicit enables reset it to 0.
     */
    private int errorStreak = 0;
    /**
     * Deadline in elapsedRealtime. kick stretches any requested delay to reach it, and state and
     * snapshot report the time left.
     */
    private long backoffUntil = 0;
    private int lastError = 0;
    /**
     * Only "killed_by_system" is set here, by sync. snapshot reports it while the intent is on;
     * publish clears it once the service runs, and setWanted clears it directly.
     */
    private String transientReason = "";

    /**
     * Held weakly so the singleton does not keep a gone page's sink alive; sink() can return null
     * at any time, and each emitting caller checks for it.
     */
    private WeakReference<Sink> sinkRef = new WeakReference<>(null);
    /**
     * publish emits digomoWakeState only when its key differs from this one; attachSink resets it
     * so a newly attached page gets the current state.
     */
    private String lastPublishedKey = "";

    /**
     * Posted by pauseJs and removed by clearJsPause. If it still fires with the pause set, it
     * lifts the pause and restarts listening with a 300 ms kick.
     */
    private final Runnable jsPauseFailsafe = () -> {
        if (!jsPaused) return;
        Log.w(TAG, "JS duraklatması bırakılmadı — dinleme kendiliğinden sürüyor");
        jsPaused = false;
        kick(300);
    };

    /**
     * Stamps each line with the current time, appends it, trims from the oldest end so 50 lines
     * remain, and mirrors it to logcat.
     */
    private void diag(String line) {
        String ts = new SimpleDateFormat("", Locale.ROOT)
            .format(new Date());
        diagLog.addLast(ts + " " + line);
        while (diagLog.size() > 50) diagLog.removeFirst();
        Log.i(TAG, line);
    }

    /** Ön plan servisiyle arkada dinlerken işlemciyi uyanık tutar; aksi
     *  halde kilidi bırakır. */
    private void updateCpuLock() {
        try {
            // The lock is needed only for background listening under the service: intent on,
            // service running and the activity not resumed. The foreground case needs no lock.
            boolean needLock = want() && fgRunning && !activityResumed;
            if (needLock) {
                if (cpuLock == null) {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    if (pm == null) return;
                    cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "saha:digomo-listen");
                    cpuLock.setReferenceCounted(false);
                }
                // Renewal example: acquired at minute 0 for 30 min; calls within the next 10 min
                // return early; a call at minute 11 acquires again for 30 min. Regular publish and
                // heartbeat calls keep the lock from lapsing.
                long elapsed = android.os.SystemClock.elapsedRealtime();
                boolean held = cpuLock.isHeld();
                if (held && (elapsed - cpuLockRenewedAt) <= 10 * 60_000L) return;
                // Süreli tut (30 dk) + 10 dk'dan eskiyse yenile.
                cpuLock.acquire(30 * 60_000L);
                cpuLockRenewedAt = elapsed;
                // The log line is written only on a fresh acquire, not on renewals.
                if (!held) diag("işlemci uyanık tutuluyor (ekran kapalı dinleme)");
            } else if (cpuLock != null && cpuLock.isHeld()) {
                cpuLock.release();
                diag("işlemci kilidi bırakıldı");
            }
        } catch (Throwable t) {
            Log.w(TAG, "cpu lock", t);
        }
    }

    /**
     * Reported as apkVersion in snapshot; "?" when the package lookup throws.
     */
    private String apkVersion() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Yerel motor sınıfı build'e dahilse yüklenir, değilse null. */
    private static OfflineWake loadOffline() {
        // Looked up by name so a build can leave the class out. Any failure yields null, and the
        // engine then uses only the platform recognizer, since every route that needs offline
        // checks it or its readiness first.
        try {
            Class<?> c = Class.forName("com.dravario.saha.VoskOfflineWake");
            return (OfflineWake) c.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs once per process, on the first get. The stale-mute restore and the watchdog alarm
     * clearing happen before any listening state exists.
     */
    private DigomoWakeEngine(Context ctx) {
        app = ctx;
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        DigomoWakePlugin.restoreStaleMuteIfAny(ctx);
        // Eski alarm planını temizle.
        DigomoWatchdogReceiver.setShouldListen(ctx, false);
        DigomoWatchdogReceiver.cancel(ctx);
    }

    // ===================================================== kalıcı durum

    private String owner() {
        // A missing or empty uid both count as no owner, so callers only test for null.
        String uid = prefs.getString(K_OWNER, null);
        return (uid == null || uid.isEmpty()) ? null : uid;
    }

    /** Bu hesap için dinleme istenmiş mi. */
    boolean want() {
        // False when there is no owner, even if a want key from an earlier account remains in the
        // file.
        String uid = owner();
        return uid != null && prefs.getBoolean(K_WANT + uid, false);
    }

    boolean micGranted() {
        return ContextCompat.checkSelfPermission(app, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean batteryExempt() {
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(app.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Pil istisnası henüz verilmemişse TEK SEFERLİK sor. */
    boolean takeBatteryAskOnce() {
        // The flag is written before the caller shows the prompt, so a later call returns false
        // even if the user dismissed it; it also returns false once the exemption exists.
        if (batteryExempt() || prefs.getBoolean(K_BATTERY_ASKED, false)) return false;
        prefs.edit().putBoolean(K_BATTERY_ASKED, true).apply();
        return true;
    }

    /** "Üstte göster" izni verilmemişse TEK SEFERLİK sor. */
    boolean takeOverlayAskOnce() {
        // Same one-time rule, skipped entirely while DigomoWakeAlert.canOverlay already allows the
        // overlay.
        if (DigomoWakeAlert.canOverlay(app) || prefs.getBoolean(K_OVERLAY_ASKED, false)) {
            return false;
        }
        prefs.edit().putBoolean(K_OVERLAY_ASKED, true).apply();
        return true;
    }

    /** Tam ekran bildirim izni verilmemişse TEK SEFERLİK sor. */
    boolean takeFullScreenAskOnce() {
        // Same one-time rule, skipped while DigomoWakeAlert.canFullScreen already reports the
        // permission.
        if (DigomoWakeAlert.canFullScreen(app)
                || prefs.getBoolean(K_FSI_ASKED, false)) {
            return false;
        }
        prefs.edit().putBoolean(K_FSI_ASKED, true).apply();
        return true;
    }

    /** Bildirim izni TEK SEFERLİK istensin mi. */
    boolean takeNotificationAskOnce() {
        // Unlike the other prompts, this one checks no permission, so only the very first call
        // returns true.
        if (prefs.getBoolean(K_NOTIF_ASKED, false)) return false;
        prefs.edit().putBoolean(K_NOTIF_ASKED, true).apply();
        return true;
    }

    // ===================================================== köprü bağlantısı

    /** Sayfa olayları almaya başlayınca çağrılır; son yayın anahtarı
     *  sıfırlanır ki güncel durum yeniden gönderilsin. */
    void attachSink(Sink s) {
        // Replaces any earlier sink; the old page gets no further events.
        sinkRef = new WeakReference<>(s);
        lastPublishedKey = "";
    }

    boolean detachSink(Sink s) {
        // Compared by identity, so a stale page detaching after a newer one attached leaves the
        // newer sink in place. The result tells the caller whether it was current.
        if (sinkRef.get() == s) {
            sinkRef = new WeakReference<>(null);
            return true;
        }
        return false;
    }

    private Sink sink() { return sinkRef.get(); }

    // ===================================================== dışarıdan komutlar

    /**
     * Hesabı bağla/ayır + niyeti tek adımda.
     *  - Farklı bir hesap başlıyorsa önceki hesap durur.
     *  - İzin yoksa hiç başlamaz, mic_permission sebebiyle durur.
     *  - uid boşsa çıkış yapılır.
     */
    JSObject sync(String uid, boolean wantListening, String locale) {
        // The locale is kept even when the uid is empty and the call logs out.
        if (locale != null && !locale.isEmpty()) lang = locale;
        if (uid == null || uid.isEmpty()) {
            logout();
            return snapshot();
        }
        String prevOwner = owner();
        // A different account is stopped without a reason, so its stored intent and stop record
        // stay untouched.
        if (prevOwner != null && !prevOwner.equals(uid)) {
            stopAll(null);
        }
        // Niyet yalnız bu hesap için henüz kayıtlı değilse yazılır.
        SharedPreferences.Editor edit = prefs.edit().putString(K_OWNER, uid);
        // The page's wantListening only seeds a new account; later changes go through setWanted.
        // Example: sync("u1", true) then sync("u1", false) leaves want:u1 true.
        if (!prefs.contains(K_WANT + uid)) edit.putBoolean(K_WANT + uid, wantListening);
        edit.apply();

        // Question-mode and route state is reset on every sync, so a pending question does not
        // survive an account refresh.
        clearJsPause();
        acceptAny = false;
        googleCmdFailed = false;
        googleCmdQuiet = 0;

        if (!want()) {
            stopAll(null);
            return snapshot();
        }
        if (!micGranted()) {
            stopAll(STOP_MIC_PERMISSION);
            return snapshot();
        }
        // The persisted flag says the service was meant to run, but neither the local flag nor the
        // service's static flag shows it running. snapshot then reports the reason until publish
        // sees the service again.
        if (prefs.getBoolean(K_FG_SHOULD_RUN, false) && !fgRunning
            && !DigomoWakeFgService.sRunning) {
            // Servis çalışmalıydı ama çalışmıyor: süreç sistem tarafından öldürülmüş.
            transientReason = "killed_by_system";
        }
        // Model loading starts first so it may be ready when the session runs. The service is
        // started only from the foreground, and kick cancels instead if the mic is not usable yet.
        prepareOffline();
        ensureForegroundService();
        kick(300);
        return snapshot();
    }

    /**
     * Açma/kapama niyeti; önceki durma sebebi silinir. uid boşsa mevcut
     * hesaba (yoksa "legacy") bağlanır.
     */
    JSObject setWanted(String uid, boolean wanted, String locale) {
        if (locale != null && !locale.isEmpty()) lang = locale;
        String owner = owner();
        // Example: uid empty with owner "u1" gives "u1"; uid empty with no owner gives "legacy";
        // uid "u2" gives "u2" and stops u1 below.
        String effective = (uid != null && !uid.isEmpty()) ? uid
            : (owner != null ? owner : "legacy");
        if (owner != null && !owner.equals(effective)) stopAll(null);

        // Unlike sync, this always writes the intent and erases any stored stop reason and time
        // for the account.
        prefs.edit()
            .putString(K_OWNER, effective)
            .putBoolean(K_WANT + effective, wanted)
            .remove(K_STOP_REASON + effective)
            .remove(K_STOP_AT + effective)
            .apply();
        transientReason = "";

        // Enabling without the mic permission ends with the intent off and the reason
        // mic_permission stored, rather than the intent turning on.
        if (wanted && !micGranted()) {
            recordMicDenied(effective);
            return snapshot();
        }
        if (wanted) {
            clearJsPause();
            // An explicit enable drops the error backoff and any local-engine penalty window, so
            // listening starts after 200 ms instead of waiting them out.
            errorStreak = 0;
            backoffUntil = 0;
            lastError = 0;
            offlineErrors = 0;
            offlineOffUntil = 0;
            prepareOffline();
            ensureForegroundService();
            kick(200);
        } else {
            stopAll(null);
        }
        return snapshot();
    }

    /** Mikrofon izni yokken açılma denendi: niyet kapatılır, sebep saklanır. */
    void recordMicDenied(String uid) {
        // Same uid fallback as setWanted. owner() is read twice, but nothing changes between the
        // reads.
        String effective = (uid != null && !uid.isEmpty()) ? uid
            : (owner() != null ? owner() : "legacy");
        prefs.edit()
            .putString(K_OWNER, effective)
            .putBoolean(K_WANT + effective, false)
            .putString(K_STOP_REASON + effective, STOP_MIC_PERMISSION)
            .putLong(K_STOP_AT + effective, System.currentTimeMillis())
            .apply();
        // The reason is already persisted above, so stopAll gets null; that also means no
        // digomoWakeStopped event is emitted from here.
        stopAll(null);
    }

    /** Çıkış: dinleme durur, hesap bağı silinir. */
    void logout() {
        // stopAll runs while the owner is still stored, so its want() check still sees the
        // departing account.
        stopAll(null);
        prefs.edit().remove(K_OWNER).apply();
        // Publishes again after the owner is removed, so the state reflects no account; publish
        // emits only if the key changed.
        publish();
    }

    /** Sayfanın duraklatma isteği. Bayrak zaman aşımlıdır: bırakılmazsa
     *  dinleme kendiliğinden sürer. */
    JSObject pauseJs() {
        // Each call re-arms the failsafe, so repeated pauses keep listening off until 150 s after
        // the latest one.
        jsPaused = true;
        main.removeCallbacks(jsPauseFailsafe);
        main.postDelayed(jsPauseFailsafe, JS_PAUSE_FAILSAFE_MS);
        // The running session and recognizer are torn down now; canListen stays false until
        // resumeJs or the failsafe.
        cancelSession();
        publish();
        return snapshot();
    }

    JSObject resumeJs() {
        // The failsafe is removed with the flag, so a later pause starts a fresh 150 s window.
        clearJsPause();
        kick(250);
        return snapshot();
    }

    private void clearJsPause() {
        jsPaused = false;
        main.removeCallbacks(jsPauseFailsafe);
    }

    /** Soru bekleme modu; açılınca güvenlik tavanıyla kendiliğinden kapanır. */
    void setAcceptAny(boolean v) {
        setAcceptAny(v, "");
    }

    /**
     * A close with reason "speak" while question mode is on only publishes, so the question window
     * survives that caller.
     */
    void setAcceptAny(boolean v, String reason) {
        // "speak" kaynaklı kapatma, soru bekleme açıkken yok sayılır.
        if (!v && "speak".equals(reason) && acceptAny) {
            publish();
            return;
        }
        acceptAny = v;
        if (v) {
            // Each enable restarts the 25 s ceiling. Example: enabled at elapsed 100000 ms gives
            // acceptAnyUntil 125000; startSession's expireAcceptAny turns the mode off after that.
            acceptAnyUntil = android.os.SystemClock.elapsedRealtime() + ACCEPT_ANY_MAX_MS;
        }
        // Closing clears every per-question fallback, so the next question tries raw capture first
        // again.
        if (!v) {
            googleCmdFailed = false; // soru kapandı — rotayı bir sonraki soruda yeniden dene
            googleCmdQuiet = 0;
            captureFailed = false; // bir sonraki soru kaydı yeniden dener
            // A question session running on the local engine is stopped and the wake phase
            // restarted after 300 ms.
            if (offlineActive && (offlineCommand || offlineCapture)) {
                stopOffline();
                endSession();
                kick(300);
                return;
            }
        }
        // Enabling while a local question session already runs only refreshes state, so the
        // recording is not cut.
        if (v && offlineActive && (offlineCommand || offlineCapture)) {
            publish(); // soru zaten yerel motorla dinleniyor — yeniden başlatma
            return;
        }
        // With offline present and ready, !captureSupported() here means captureFailed is set. In
        // the background or on a locked or dark screen, the question then goes straight to the
        // local command route instead of trying the recognizer first.
        if (v && offline != null && !captureSupported() && offline.isReady()
            && !googleCmdFailed && (DigomoWakeAlert.lockedOrDark(app) || !activityResumed)) {
            // Arkada/kilitliyken soru doğrudan yerel motorla alınır.
            googleCmdFailed = true;
            diag("uygulama arkada/kilitli: soru sessiz motorla alınacak");
        }
        // A local wake session is running; it is stopped so startSession can choose a question
        // route for the new mode.
        if (v && offlineActive) {
            // Uyandırma oturumu açıksa bırak; soru için yeni oturum kurulsun.
            stopOffline();
            endSession();
            kick(300);
            return;
        }
        // Nothing is running, so a session is scheduled. A recognizer session already in progress
        // is left alone, and the new mode applies in handleResults and the next startSession.
        if (v && offline != null && !sessionActive) {
            kick(300);
            return;
        }
        publish();
    }

    private boolean captureSupported() {
        return offline != null && offline.isReady() && !captureFailed;
    }

    /** Yerel motoru hazırla (zaten hazırsa bir şey yapmaz). */
    private void prepareOffline() {
        // Does nothing when there is no engine or it is ready. The status test only avoids a
        // repeated log line while loading; prepare is still called.
        if (offline == null || offline.isReady()) return;
        if (!"loading".equals(offline.status())) {
            diag("ses modeli açılıyor");
        }
        // The completion is wrapped in post, so it runs on the main thread whatever thread the
        // engine reports from.
        offline.prepare(app, () -> post(() -> {
            diag("ses modeli hazır (sessiz dinleme)");
            // A recognizer wake session is cancelled so the next start can use the local engine; a
            // recognizer question session is left to finish.
            if (sessionActive && !offlineActive && !acceptAny) {
                // Google ile süren uyandırma oturumunu bırak; yerel motora geç.
                cancelSession();
            }
            if (canListen() && !sessionActive) kick(200);
            else publish();
        }));
    }

    /** Uyandırma için sessiz yerel motor kullanılsın mı. */
    private boolean useOffline() {
        // The local engine is used only for the wake phase, and only once any penalty window set
        // by noteOfflineError or the heartbeat has passed.
        return offline != null && !acceptAny && offline.isReady()
            && android.os.SystemClock.elapsedRealtime() >= offlineOffUntil;
    }

    /**
     * The heartbeat is removed in every case. offline.stop runs only for an active session; the
     * barge listener is stopped separately by stopBarge.
     */
    private void stopOffline() {
        main.removeCallbacks(offlineHeartbeat);
        if (offline != null && offlineActive) {
            try { offline.stop(); } catch (Throwable t) { Log.w(TAG, "offline stop", t); }
        }
        offlineActive = false;
        offlineCommand = false;
        offlineCapture = false;
    }

    /** Yerel motor hatası: kısa süre kapat; üç ardışık hatada 5 dk kapat. */
    private void noteOfflineError(String detail) {
        // Example: the first and second consecutive failures block the engine for 2 s each; the
        // third resets the count and blocks it for 5 min. onWake and onWakeWithQuestion reset the
        // count.
        offlineErrors++;
        Log.w(TAG, "" + detail + "" + offlineErrors + ")");
        if (offlineErrors >= 3) {
            offlineErrors = 0;
            offlineOffUntil = android.os.SystemClock.elapsedRealtime() + 5 * 60_000L;
        } else {
            offlineOffUntil = android.os.SystemClock.elapsedRealtime() + 2000;
        }
    }

    /** Konuşurken 'Dur' dinlemesi mümkün mü; "barge_in" ayarı varsayılan açık. */
    private boolean bargeSupported() {
        // Requires a usable mic, so barge listening runs in the background only while the service
        // runs; the "barge_in" preference defaults to true.
        return offline != null && offline.isReady() && want() && micGranted()
            && micUsable() && prefs.getBoolean("barge_in", true);
    }

    private void startBarge() {
        // The flag is set only when startBargeIn reports success, so bargeListener ignores
        // callbacks from a start that did not take.
        if (offlineBarge || !bargeSupported()) return;
        try {
            if (offline.startBargeIn(bargeListener)) {
                offlineBarge = true;
                diag("konuşurken 'Dur' dinleniyor");
            }
        } catch (Throwable t) {
            Log.w(TAG, "barge", t);
        }
    }

    private void stopBarge() {
        // The flag is cleared before stopping, so a callback raised during stop fails the
        // listener's offlineBarge check.
        if (!offlineBarge) return;
        offlineBarge = false;
        try { offline.stop(); } catch (Throwable ignored) { }
    }

    /**
     * elapsedRealtime of the off-to-on TTS transition; ttsFailsafe measures the 15 min ceiling
     * from it.
     */
    private long ttsStartedAt = 0;
    /**
     * Fires 130 s after the latest on signal. While DigomoTtsPlugin still reports speech it
     * re-checks every 5 s, and it forces TTS off once 15 min have passed since ttsStartedAt or
     * speech has ended.
     */
    private final Runnable ttsFailsafe = new Runnable() {
        @Override public void run() {
            // Konuşma hâlâ sürüyor ve 15 dk'yı geçmemişse susturmayı bırakma.
            if (DigomoTtsPlugin.speakingNow()
                && android.os.SystemClock.elapsedRealtime() - ttsStartedAt < 15 * 60_000L) {
                main.postDelayed(this, 5000);
                return;
            }
            setNativeTts(false);
        }
    };

    /** Yerel TTS konuşuyor/konuşmuyor işareti. Konuşurken dinleme kapalı;
     *  bitiş işareti gelmezse güvenlik zamanlayıcısı açar. */
    void setNativeTts(boolean on) {
        // Her işaret süreyi TAZELER.
        main.removeCallbacks(ttsFailsafe);
        // Every call removes the failsafe, and an on signal re-posts it, so each repeated on
        // signal pushes the deadline 130 s further.
        if (on) main.postDelayed(ttsFailsafe, 130_000L);
        // A repeated signal changes nothing else, so the session is not torn down or restarted
        // again.
        if (nativeTts == on) return;
        nativeTts = on;
        if (on) {
            ttsStartedAt = android.os.SystemClock.elapsedRealtime();
            // The listening session is torn down before the barge listener starts, so only the
            // stop-word listener runs during speech.
            cancelSession();
            startBarge();
            publish();
        } else {
            // After speech ends, the barge listener stops and wake listening resumes after 600 ms.
            stopBarge();
            kick(600);
        }
    }

    /** Bildirimdeki DUR düğmesi. */
    void stopFromNotification() {
        // Stopping with a reason also turns the intent off, so listening stays off until setWanted
        // enables it again.
        stopAll(STOP_NOTIFICATION);
    }

    // ===================================================== dinleme döngüsü

    void onActivityResumed() {
        // Notes and pending questions are handled before the intent checks, so a waiting question
        // reaches the page even when listening is off.
        activityResumed = true;
        drainOfflineNotes();
        diag("uygulama önde");
        deliverPendingHeard();
        if (!want()) {
            publish();
            return;
        }
        if (!micGranted()) {
            stopAll(STOP_MIC_PERMISSION);
            return;
        }
        prepareOffline();
        ensureForegroundService();
        // Öne gelince bekleyen geri çekilme iptal edilir.
        if (backoffUntil > android.os.SystemClock.elapsedRealtime()) {
            backoffUntil = 0;
            main.removeCallbacks(sessionRunnable);
            sessionScheduled = false;
        }
        // Otherwise a session is running or already scheduled, and only the state is refreshed.
        if (!sessionActive && !sessionScheduled) {
            kick(500);
        } else {
            publish();
        }
    }

    void onActivityPaused() {
        // Without the service the mic is not usable in the background, so the next line cancels
        // the session.
        activityResumed = false;
        diag("uygulama arkada" + (DigomoWakeAlert.lockedOrDark(app) ? " (ekran kapalı/kilitli)" : "")
            + (fgRunning ? "" : " — arka plan servisi YOK, dinleme durur"));
        // Servis yoksa arkada mikrofon kullanılamaz.
        if (!fgRunning) cancelSession();
        publish();
    }

    /** Sayfa bağlantısı koptu: duraklama ve soru bekleme temizlenir. */
    void onSinkDetached() {
        // A gone page can neither release its pause nor answer a question, so both are cleared
        // before the activity is treated as paused.
        clearJsPause();
        acceptAny = false;
        onActivityPaused();
        // If the service keeps the mic usable, listening restarts after 600 ms.
        if (canListen() && !sessionActive && !sessionScheduled) kick(600);
    }

    void onServiceStarted() {
        // Clears the start guard set by ensureForegroundService.
        fgStarting = false;
        fgRunning = true;
        diag("arka plan servisi başladı");
        if (!want()) {
            // Başlatıldığı anda niyet kapandıysa servisi durdur.
            stopForegroundService();
            publish();
            return;
        }
        // The flag is set only after the service confirms its start and is cleared by
        // stopForegroundService. sync reads it after a process restart to detect a killed service.
        prefs.edit().putBoolean(K_FG_SHOULD_RUN, true).apply();
        kick(300);
    }

    void onServiceStartFailed(Throwable t) {
        Log.w(TAG, "fg start failed", t);
        diag("arka plan servisi BAŞLATILAMADI: " + t.getClass().getSimpleName());
        // The start is treated as failed, so ensureForegroundService may try again on the next
        // resume or sync.
        fgStarting = false;
        fgRunning = false;
        // In the foreground the session can continue without the service; in the background it is
        // cancelled.
        if (!activityResumed) cancelSession();
        publish();
    }

    void onServiceDestroyed() {
        diag("arka plan servisi kapandı");
        fgRunning = false;
        // The same rule as a failed start: only a background session loses its mic.
        if (!activityResumed) cancelSession();
        publish();
    }

    private void ensureForegroundService() {
        // The service is requested only while the activity is resumed and none is running or
        // starting.
        if (fgRunning || fgStarting || !activityResumed) return;
        fgStarting = true;
        try {
            ContextCompat.startForegroundService(app,
                new Intent(app, DigomoWakeFgService.class));
        } catch (Throwable t) {
            fgStarting = false;
            Log.w(TAG, "startForegroundService", t);
        }
    }

    /** Servisi durdurur ve çalışma bayrağını kapatır. */
    private void stopForegroundService() {
        // The persisted flag is cleared first, so a later sync does not treat this stop as a
        // process kill.
        fgStarting = false;
        prefs.edit().putBoolean(K_FG_SHOULD_RUN, false).apply();
        if (fgRunning || DigomoWakeFgService.sRunning) {
            try {
                app.stopService(new Intent(app, DigomoWakeFgService.class));
            } catch (Throwable ignored) { }
        }
        // markStopping and clearing fgRunning happen even when stopService was skipped or threw.
        DigomoWakeFgService.markStopping();
        fgRunning = false;
    }

    private boolean micUsable() {
        // Önde her zaman; arkada yalnız ön plan servisi çalışırken.
        if (activityResumed) return true;
        return fgRunning;
    }

    private boolean canListen() {
        // Every condition here can change. Code that changes one follows with kick, which cancels
        // when this is false, or with cancelSession.
        return want() && micGranted() && !jsPaused && !nativeTts && micUsable();
    }

    /**
     * Example: kick(300) with backoffUntil 5000 ms ahead waits 5000 ms; with no backoff, extra is
     * 0 and it waits 300 ms.
     */
    private void kick(long delayMs) {
        if (!canListen()) {
            cancelSession();
            publish();
            return;
        }
        if (sessionActive) {
            publish();
            return;
        }
        long extra = Math.max(0, backoffUntil - android.os.SystemClock.elapsedRealtime());
        long delay = Math.max(delayMs, extra);
        // An earlier pending start is removed, so several kicks collapse into one start with the
        // delay of the last call.
        main.removeCallbacks(sessionRunnable);
        sessionScheduled = true;
        main.postDelayed(sessionRunnable, delay);
        publish();
    }

    private final Runnable sessionRunnable = () -> {
        // Conditions are checked again because they may have changed during the delay; if
        // listening is not possible now, only state is published.
        sessionScheduled = false;
        if (canListen() && !sessionActive) {
            startSession();
            return;
        }
        publish();
    };

    /** Tanıyıcıdan gelen yaşam belirtisi. */
    private void noteActivity() {
        // Read by the watchdog through sawCallback and lastActivityAt to tell a silent recognizer
        // from one still working.
        sawCallback = true;
        lastActivityAt = android.os.SystemClock.elapsedRealtime();
    }

    /** Google oturumunun bekçisi: 2 sn'de bir DigomoWakePolicy.watchdog
     *  kararına göre tanıyıcıyı yeniden kurar ya da sonuç ister. */
    private void onWatchdogTick() {
        // Only recognizer sessions are watched; local wake sessions have offlineHeartbeat instead.
        // Once the session has ended, the tick stops rescheduling.
        if (!sessionActive || offlineActive) return;
        long now = android.os.SystemClock.elapsedRealtime();
        DigomoWakePolicy.Watchdog action = DigomoWakePolicy.watchdog(
            now, sessionStartedAt, sawCallback, lastActivityAt, forcedStopAt);
        switch (action) {
            case HUNG:
                Log.w(TAG, "tanıyıcı hiç yanıt vermedi — yeniden oluşturuluyor");
                endSession();
                // Sent down the normal error path with E_HUNG, so the streak grows and backoff
                // applies.
                onSessionError(DigomoWakePolicy.E_HUNG); // geri çekilmeli yeniden kurulum
                return;
            case QUIET_RECREATE:
                Log.w(TAG, "tanıyıcı sonuç vermedi — sessizce yeniden oluşturuluyor");
                endSession();
                // The recognizer is destroyed so startSession creates a new one; errorStreak is
                // not touched here.
                destroyRecognizer();
                kick(DigomoWakePolicy.quietRestartMs(acceptAny));
                return;
            case FORCE_STOP:
                // The time of the stop request is recorded and passed to later policy calls. The
                // session stays open until the recognizer returns a result or error.
                forcedStopAt = now;
                // Oturum çok uzadı — sonucu iste.
                Log.i(TAG, "oturum çok uzadı — sonuç isteniyor");
                try {
                    if (recognizer != null) recognizer.stopListening();
                } catch (Throwable t) {
                    Log.w(TAG, "stopListening", t);
                }
                break;
            default:
                break;
        }
        // Rescheduled after every tick that did not end the session; endSession removes it.
        main.postDelayed(hungWatchdog, DigomoWakePolicy.WD_TICK_MS);
    }

    private final Runnable hungWatchdog = this::onWatchdogTick;

    /** Soru bekleme süresi güvenlik tavanını aştıysa kapatır. */
    private boolean expireAcceptAny() {
        // startSession ignores the return value; only the side effect of leaving question mode is
        // used.
        if (acceptAny && android.os.SystemClock.elapsedRealtime() > acceptAnyUntil) {
            acceptAny = false;
            googleCmdFailed = false;
            googleCmdQuiet = 0;
            diag("soru bekleme süresi doldu → sessiz bekleyişe dönüldü");
            return true;
        }
        return false;
    }

    /** Sessiz motor kullanılamazken yazılan teşhis notlarının sayacı. */
    private int offlineWaitLogs = 0;
    /** Sessiz oturumun başlangıç zamanı (sistem saati, ses akışıyla bir eksende). */
    private long offlineStartedWall = 0;
    /**
     * elapsedRealtime of the last retry from startSession, so a failed model is prepared again at
     * most once per 60 s.
     */
    private long lastPrepareAt = 0;

    /** Sessiz uyandırma oturumunun canlılığı: motor son 15 sn içinde
     *  mikrofondan ses almadıysa 10 dk Google ile uyandırmaya dön. */
    private final Runnable offlineHeartbeat = () -> {
        // First run is 6 s after a local wake session starts, then every 30 s while the engine
        // reports fresh audio.
        drainOfflineNotes();
        updateCpuLock();
        // Local question sessions are not checked here; the check runs only while a local wake
        // session is active.
        if (offlineActive && !offlineCommand && offline != null) {
            long last = offline.lastAudioMs();
            long nowMs = System.currentTimeMillis();
            // lastAudioMs is compared with wall-clock times. Example: session started at 1000000,
            // last audio at 1010000, now 1020000: 10 s old, so alive. Audio stamped before the
            // session start counts as dead.
            boolean alive = last >= offlineStartedWall
                && (nowMs - last) <= 15_000L;
            if (alive) {
                main.postDelayed(this.offlineHeartbeat, 30_000L);
            } else {
                diag("sessiz motor mikrofondan SES ALAMIYOR → 10 dk Google ile uyandırma");
                stopOffline();
                endSession();
                // 600000 ms is 10 minutes of recognizer-only wake listening before useOffline
                // allows the local engine again.
                offlineOffUntil = android.os.SystemClock.elapsedRealtime()
                    + 600_000L;
                kick(300);
            }
        }
    };

    /**
     * Moves the engine's queued notes into the diag log; failures are swallowed because this runs
     * from listeners and the heartbeat.
     */
    private void drainOfflineNotes() {
        if (offline == null) return;
        try {
            for (String n : offline.takeNotes()) diag("sessiz motor: " + n);
        } catch (Throwable ignored) { }
    }

    private void startSession() {
        // Routes are tried in order: local wake, question capture, local question command,
        // platform recognizer. A local start that fails resets its flags and falls through to the
        // next route in the same call.
        expireAcceptAny();

        // Yerel motor kullanılamıyorsa dakikada en çok bir kez yeniden hazırlamayı dene.
        if (!acceptAny && offline != null && !useOffline()) {
            long nowMs = android.os.SystemClock.elapsedRealtime();
            if (!offline.isReady() && !"loading".equals(offline.status())
                && nowMs - lastPrepareAt > 60_000L) {
                lastPrepareAt = nowMs;
                prepareOffline();
            }
            // Teşhis: her 20 oturumda bir sessiz motor durumunu yaz.
            if (offlineWaitLogs++ % 20 == 0) {
                diag("uyandırma Google ile (sessiz motor: "
                    + offline.status() + ")");
            }
        }
        if (useOffline()) {
            destroyRecognizer();
            sessionActive = true;
            offlineActive = true;
            sessionStartedAt = android.os.SystemClock.elapsedRealtime();
            main.removeCallbacks(hungWatchdog);
            // sessionActive and offlineActive are set before start, so a listener callback raised
            // during start passes its guards.
            if (offline.start(offlineListener)) {
                diag("sessiz dinleme başladı" + (activityResumed ? "" : " (arkada)"));
                offlineStartedWall = System.currentTimeMillis();
                main.removeCallbacks(offlineHeartbeat);
                main.postDelayed(offlineHeartbeat, 6_000L);
                publish();
                return;
            }
            offlineActive = false;
            sessionActive = false;
            diag("sessiz dinleme başlatılamadı");
            // noteOfflineError blocks the engine for at least 2 s; execution continues to the
            // recognizer below.
            noteOfflineError("");
        }
        // SORU kaydı: sorunun ham sesi kaydedilip sayfaya verilir.
        if (acceptAny && captureSupported()) {
            destroyRecognizer();
            sessionActive = true;
            offlineActive = true;
            offlineCapture = true;
            sessionStartedAt = android.os.SystemClock.elapsedRealtime();
            main.removeCallbacks(hungWatchdog);
            if (offline.startCapture(captureListener, 8000, 15000)) {
                diag("soru kaydı başladı" + (activityResumed ? "" : " (arkada)"));
                publish();
                return;
            }
            offlineActive = false;
            offlineCapture = false;
            sessionActive = false;
            // Both flags are set, so the local command route just below runs in this same call.
            captureFailed = true;
            googleCmdFailed = true;
            diag("soru kaydı başlatılamadı → kalıp cümle motoru");
        }
        // SORU: ses kaydı yoksa ya da başarısızsa yerel cümle motoruyla dinle.
        if (acceptAny && offline != null && offline.isReady() && googleCmdFailed) {
            destroyRecognizer();
            sessionActive = true;
            offlineActive = true;
            offlineCommand = true;
            sessionStartedAt = android.os.SystemClock.elapsedRealtime();
            main.removeCallbacks(hungWatchdog);
            // On failure the question falls through to the platform recognizer.
            if (offline.startCommand(commandListener, 9000)) {
                diag("soru sessiz motorla dinleniyor");
                publish();
                return;
            }
            offlineActive = false;
            offlineCommand = false;
            sessionActive = false;
            diag("sessiz motor soruyu dinleyemedi — Google deneniyor");
        }
        googleSessions++;
        if (acceptAny) {
            diag("komut dinleniyor (Google)" + (activityResumed ? "" : " — arkada"));
        } else if (googleSessions % 10 == 1) {
            diag("uyandırma Google ile (" + (offline == null ? "sessiz motor yok"
                : offline.status()) + ")");
        }
        // The recognizer is reused across sessions. A new one gets a Listener bound to a fresh
        // gen; destroyRecognizer raises gen, so callbacks from the old listener are stale.
        if (recognizer == null) {
            try {
                recognizer = SpeechRecognizer.createSpeechRecognizer(app);
                final int myGen = ++gen;
                recognizer.setRecognitionListener(new Listener(myGen));
            } catch (Throwable t) {
                Log.e(TAG, "create", t);
                recognizer = null;
                onSessionError(DigomoWakePolicy.E_CREATE);
                return;
            }
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        // Sessizlik eşikleri: soru beklerken kısa, uyandırmada uzun.
        int silenceMs = acceptAny ? 1500 : 2800;
        i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", silenceMs);
        i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", silenceMs);
        i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", acceptAny ? 4500 : 1200);

        // The flags are set before startListening, so Listener.stale() accepts the session's first
        // callbacks.
        sessionActive = true;
        sessionStartedAt = android.os.SystemClock.elapsedRealtime();
        lastActivityAt = 0;   // bu oturumda henüz hiç yaşam belirtisi yok
        sawCallback = false;
        forcedStopAt = 0;
        main.removeCallbacks(hungWatchdog);
        // The first watchdog tick comes WD_TICK_MS after the start; each tick reschedules the
        // next.
        main.postDelayed(hungWatchdog, DigomoWakePolicy.WD_TICK_MS); // asılı tanıyıcı oturumun bekçisi
        try {
            recognizer.startListening(i);
        } catch (Throwable t) {
            Log.w(TAG, "startListening", t);
            // The session is ended before the error path so kick can schedule a new one.
            endSession();
            onSessionError(DigomoWakePolicy.E_START);
            return;
        }
        publish();
    }

    /**
     * Only the flag and the watchdog are cleared; the recognizer and the local engine are stopped
     * by their own methods.
     */
    private void endSession() {
        sessionActive = false;
        main.removeCallbacks(hungWatchdog);
    }

    /**
     * Full teardown of the current and scheduled session. acceptAny, errorStreak and backoffUntil
     * are kept.
     */
    private void cancelSession() {
        main.removeCallbacks(sessionRunnable);
        sessionScheduled = false;
        stopOffline();
        endSession();
        destroyRecognizer();
    }

    /**
     * The field is cleared before cancel and destroy, so nothing reuses the recognizer being torn
     * down; their failures are ignored.
     */
    private void destroyRecognizer() {
        if (recognizer == null) return;
        gen++; // bekleyen eski geri çağrılar yutulsun
        SpeechRecognizer r = recognizer;
        recognizer = null;
        try { r.cancel(); } catch (Throwable ignored) { }
        try { r.destroy(); } catch (Throwable ignored) { }
    }

    /** Google tanıyıcı hatası: soru beklerken yerel motora geçiş, sessizlik
     *  hatalarında hızlı yeniden başlatma, diğerlerinde geri çekilme. */
    private void onSessionError(int code) {
        // Question-mode example: the first ERROR_SPEECH_TIMEOUT makes googleCmdQuiet 1 and falls
        // through to a quiet restart; the second makes it 2 and moves the question to the local
        // engine. Any other error moves it at once.
        lastError = code;

        // Soru beklerken: gerçek hata ya da iki sessiz turdan sonra yerel motora geç.
        if (acceptAny && offline != null && offline.isReady() && !googleCmdFailed) {
            boolean transientQuiet = (code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || code == SpeechRecognizer.ERROR_NO_MATCH);
            if (transientQuiet) googleCmdQuiet++;
            if (!transientQuiet || googleCmdQuiet >= 2) {
                googleCmdFailed = true;
                destroyRecognizer();
                diag("Google soru dinleyemedi (hata " + code + ") → sessiz motor");
                kick(200);
                return;
            }
        }

        // Sessizlik/eşleşme yok: hata sayılmaz, hemen yeniden başlat.
        if ((code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || code == SpeechRecognizer.ERROR_NO_MATCH)) {
            errorStreak = 0;
            backoffUntil = 0;
            kick(DigomoWakePolicy.quietRestartMs(acceptAny));
            return;
        }
        // The streak is incremented before classification, so the first real error is classified
        // with 1.
        DigomoWakePolicy.ErrorAction action = DigomoWakePolicy.classify(code, ++errorStreak);
        // If the mic is still granted, a permission-type error is handled as a recreate with
        // backoff rather than a stop.
        if (action == DigomoWakePolicy.ErrorAction.STOP_PERMISSION) {
            if (!micGranted()) {
                stopAll(STOP_MIC_PERMISSION);
                return;
            }
            action = DigomoWakePolicy.ErrorAction.BACKOFF_RECREATE;
        }
        if (action == DigomoWakePolicy.ErrorAction.BACKOFF_RECREATE) {
            destroyRecognizer();
        }
        // The delay comes from the incremented streak; kick waits for it because backoffUntil is
        // set first.
        long delay = DigomoWakePolicy.backoffMs(errorStreak);
        backoffUntil = android.os.SystemClock.elapsedRealtime() + delay;
        Log.w(TAG, "" + code + "" + errorStreak + ""
            + delay + " ms sonra");
        kick(delay);
    }

    /** Yerel cümle motorunun SORU sonucu. */
    private final OfflineWake.CommandListener commandListener = new OfflineWake.CommandListener() {
        @Override public void onCommand(String text) {
            // A result arriving after its session was stopped or replaced is dropped.
            if (!offlineActive || !offlineCommand) return; // eski oturumun geç sonucu
            offlineActive = false;
            offlineCommand = false;
            endSession();
            // An empty result only restarts listening after 300 ms; question mode stays on until
            // its ceiling or setAcceptAny(false).
            if (text == null || text.isEmpty()) {
                diag("soru: ses gelmedi (sessiz motor)");
                kick(300);
                return;
            }
            diag("soru alındı (sessiz motor, " + text.length() + " harf)");
            deliverHeard(text, false);
            // deliverHeard gets false because this is question text, not a wake.
            kick(DigomoWakePolicy.afterResultMs(true));
        }
        @Override public void onError(String msg) {
            if (!offlineActive || !offlineCommand) return;
            offlineActive = false;
            offlineCommand = false;
            endSession();
            diag("sessiz motor soru hatası: " + msg);
            // After a local command error, listening restarts after 800 ms with question mode
            // still on.
            kick(800);
        }
    };

    /** Yerel motorun SES KAYDI sonucu: konuşma duyulduysa ham ses sayfaya verilir. */
    private final OfflineWake.CaptureListener captureListener = new OfflineWake.CaptureListener() {
        @Override public void onCaptured(byte[] audio, String fallbackText, boolean speechSeen) {
            // Dropped unless a capture session is still current.
            if (!offlineActive || !offlineCapture) return; // eski oturumun geç sonucu
            offlineActive = false;
            offlineCapture = false;
            endSession();
            // No speech or no audio: nothing is delivered and listening restarts after 300 ms.
            if (!speechSeen || audio == null || audio.length <= 0) {
                diag("soru: konuşma duyulmadı" + captureSummary());
                kick(300);
                return;
            }
            // At 16 kHz 16-bit mono, 32 bytes make 1 ms, so audio.length / 32 is the length in
            // milliseconds.
            diag("soru kaydedildi (" + (audio.length / 32) + ""
                + (fallbackText != null && !fallbackText.isEmpty() ? ", yedek metin var" : "") + ")" + captureSummary());
            acceptAny = false; // soru alındı → bekleme kapanır
            // In the background the audio is kept as pending before any send, so it can be sent
            // again on resume. The page must ack with audioTs, the value sent as orig_ts, because
            // ackHeard matches pendingHeardAt exactly.
            if (!activityResumed) {
                long audioTs = System.currentTimeMillis();
                keepPendingAudio(audio, audioTs);
                if (sink() != null) {
                    diag("soru arkadaki sayfaya iletildi (yedek bekletiliyor)");
                    deliverAudio(audio, fallbackText == null ? "" : fallbackText, true, audioTs);
                } else {
                    diag("soru bekletiliyor (pencere açılınca cevaplanacak)");
                }
            } else {
                // In the foreground the audio goes straight to the page as a follow-up and is not
                // kept as pending.
                deliverAudio(audio, fallbackText == null ? "" : fallbackText, false);
            }
            kick(DigomoWakePolicy.afterResultMs(true));
        }
        @Override public void onError(String msg) {
            // Kayıt başarısız → bu soru için kalıp cümle motoruna düş.
            if (!offlineActive || !offlineCapture) return;
            offlineActive = false;
            offlineCapture = false;
            endSession();
            captureFailed = true;
            diag("soru kaydı hatası: " + msg + " → kalıp cümle motoru");
            kick(500);
        }
    };

    private void keepPendingAudio(byte[] audio, long heardAt) {
        // The pending text is a non-null marker, so keepPending and deliverPendingHeard treat the
        // slot as occupied; the audio is the real content.
        pendingHeard = "Digomo";
        pendingHeardAt = heardAt;
        pendingAudio = audio;
        // The notification switches to the pending text because notificationText checks
        // pendingHeard first.
        DigomoWakeFgService.refresh(app, notificationText(state()));
    }

    /** Yerel motorun uyandırma sonucu. */
    private final OfflineWake.Listener offlineListener = new OfflineWake.Listener() {
        @Override public void onWake() {
            // Ignored if the session was already stopped or replaced.
            if (!offlineActive) return; // eski oturumun geç sonucu
            offlineActive = false;
            endSession();
            offlineErrors = 0;
            drainOfflineNotes();
            diag("Digomo duyuldu (sessiz motor)"
                + (activityResumed ? "" : " — uygulama arkada"));
            // Uyandırıldı: şimdi soru beklenir (güvenlik tavanıyla).
            acceptAny = true;
            // The question window gets the same 25 s ceiling as setAcceptAny(true).
            acceptAnyUntil = android.os.SystemClock.elapsedRealtime() + ACCEPT_ANY_MAX_MS;
            captureFailed = false;
            googleCmdFailed = false;
            // Delivered as a wake: the voice check is relaxed, and deliverHeard may open the
            // window or show a notification.
            deliverHeard("Digomo", true);
            // The 900 ms delay comes before the question session starts.
            kick(900);
        }
        /** Uyandırma + sorunun kendisi tek nefeste. */
        @Override public void onWakeWithQuestion(byte[] audio) {
            if (!offlineActive) return;
            // Empty audio is treated as a plain wake.
            if (audio == null || audio.length == 0) {
                onWake();
                return;
            }
            offlineActive = false;
            endSession();
            offlineErrors = 0;
            diag("uyandırma + soru tek nefeste (" + (audio.length / 32) + "");
            // The question already arrived with the wake, so question mode stays off.
            acceptAny = false;
            captureFailed = false;
            googleCmdFailed = false;
            deliverWakeAudio(audio);
            kick(DigomoWakePolicy.afterResultMs(true));
        }
        @Override public void onError(String msg) {
            if (!offlineActive) return;
            offlineActive = false;
            endSession();
            diag("sessiz motor hatası: " + msg);
            // Counted toward the 2 s or 5 min penalty; the 2000 ms restart then usually falls to
            // the recognizer while the window lasts.
            noteOfflineError(msg);
            kick(2000);
        }
    };

    /** Konuşurken duyulan 'Dur' sözü: TTS susar, soru beklenir. */
    private boolean offlineBarge = false;
    /**
     * Active only between a successful startBarge and stopBarge or its own callback. A stop word
     * switches to question mode and asks the native TTS to stop.
     */
    private final OfflineWake.BargeListener bargeListener = new OfflineWake.BargeListener() {
        @Override public void onStopWord(String word) {
            if (!offlineBarge) return;
            // Cleared first, so a second stop word from the same listener is ignored.
            offlineBarge = false;
            diag("konuşurken '" + word + "' duyuldu → konuşma kesildi, talimat bekleniyor");
            relaxQuestionVoiceCheck();
            acceptAny = true;
            acceptAnyUntil = android.os.SystemClock.elapsedRealtime() + ACCEPT_ANY_MAX_MS;
            captureFailed = false;
            googleCmdFailed = false;
            Sink s = sink();
            if (s != null) {
                JSObject d = new JSObject();
                d.put("word", word);
                // The current wall-clock time is sent under this key with the word.
                d.put("", System.currentTimeMillis());
                s.emit("digomoBarge", d, /*hold*/ false);
            }
            // The TTS stop is requested after the page event, so the page learns of the barge
            // before speech ends.
            DigomoTtsPlugin.stopFromNative();
        }
        @Override public void onError(String msg) {
            if (!offlineBarge) return;
            offlineBarge = false;
            diag("'Dur' dinleyicisi durdu: " + msg);
        }
    };

    /**
     * Bound to the gen at creation, so callbacks from a destroyed recognizer are ignored.
     */
    private final class Listener implements RecognitionListener {
        private final int myGen;
        Listener(int g) { myGen = g; }

        /** Eski örneğin geç geri çağrısı ya da kapanmış bir oturum — görmezden gel. */
        private boolean stale() {
            // Stale when a newer recognizer exists or no session is open, which covers late
            // results after a watchdog or cancel.
            return myGen != gen || !sessionActive;
        }

        /**
         * Any progress callback counts as a sign of life for the watchdog.
         */
        @Override public void onReadyForSpeech(Bundle params) { alive(); }
        @Override public void onBeginningOfSpeech() { alive(); }
        @Override public void onRmsChanged(float rmsdB) { alive(); }
        @Override public void onBufferReceived(byte[] buffer) { alive(); }
        @Override public void onEndOfSpeech() { alive(); }
        @Override public void onPartialResults(Bundle partialResults) { alive(); }
        @Override public void onEvent(int eventType, Bundle params) { alive(); }

        private void alive() {
            if (!stale()) noteActivity();
        }

        @Override public void onResults(Bundle results) {
            // endSession runs before handling, so the kick in handleResults can schedule the next
            // session.
            if (stale()) return;
            endSession();
            handleResults(results);
        }

        @Override public void onError(int error) {
            // Stale errors are dropped so they do not touch errorStreak or backoff.
            if (stale()) return;
            endSession();
            onSessionError(error);
        }
    }

    private void handleResults(Bundle results) {
        ArrayList<String> list = results != null
            ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            : null;
        // The mode is read at result time. deliverHeard's flag is the inverse: true for a wake
        // match with question mode off, false for question text.
        boolean captured = acceptAny;
        String said = DigomoWakePolicy.pickWakeMatch(list, captured);
        // Any result, even an empty match, clears the error streak and backoff.
        errorStreak = 0;
        backoffUntil = 0;
        lastError = 0;

        if (said != null && !said.isEmpty()) {
            deliverHeard(said, !captured);
        }
        // The pause before the next session depends on whether this was a question.
        kick(DigomoWakePolicy.afterResultMs(captured));
    }

    // ===================================================== teslim

    private JSObject heardEvent(String text, long heardAt, boolean background) {
        // Shared payload for digomoHeard: text, the wall-clock time under its key, and whether the
        // app was in the background.
        JSObject d = new JSObject();
        d.put("text", text);
        d.put("", heardAt);
        d.put("background", background);
        return d;
    }

    /** Son ses kaydının motor özeti (teşhis için). */
    private String captureSummary() {
        // Returns the engine's last capture summary appended to the diag text; failures yield
        // nothing extra.
        String detail = "";
        try {
            String last = offline != null ? offline.lastCaptureSummary() : null;
            if (last != null && !last.isEmpty()) detail += "" + last;
        } catch (Throwable ignored) { }
        return detail;
    }

    /** 30 sn boyunca soru için ses doğrulamasını gevşetir. */
    private void relaxQuestionVoiceCheck() {
        // The deadline is wall-clock time 30 s ahead; failures are ignored.
        try {
            if (offline != null) offline.relaxVoiceCheck(System.currentTimeMillis() + 30_000);
        } catch (Throwable ignored) { }
    }

    /** Duyulanı sayfaya iletir; sayfa önde değilse pencereyi açmayı ya da
     *  bildirim göstermeyi dener ve gerekirse bekletir. */
    private void deliverHeard(String text, boolean captured) {
        // Decision order: foreground page, background page in question mode, open the window,
        // full-screen alert on a locked or dark screen, then a notification. Only the first two
        // return without a pending entry.
        if (captured) relaxQuestionVoiceCheck();
        long heardAt = System.currentTimeMillis();
        Sink s = sink();
        if (s != null && activityResumed) {
            s.emit("digomoHeard", heardEvent(text, heardAt, false), /*hold*/ true);
            return;
        }
        // Question text, question mode on and a page attached: sent as a background event and not
        // kept as pending.
        if (!captured && acceptAny && s != null) {
            s.emit("digomoHeard", heardEvent(text, heardAt, true), /*hold*/ true);
            return;
        }
        // The text is kept as pending so deliverPendingHeard sends it once the opened activity
        // resumes.
        if (DigomoWakeAlert.openNow(app)) {
            diag("Digomo penceresi öne getirildi");
            keepPending(text, heardAt);
            return;
        }
        if (DigomoWakeAlert.lockedOrDark(app) && DigomoWakeAlert.canFullScreen(app)) {
            diag("ekran kapalı/kilitli → ekranı açma bildirimi");
            keepPending(text, heardAt);
            DigomoWakeAlert.show(app);
            return;
        }
        // A wake with no window available: only a notification and a pending entry, with no event.
        if (captured) {
            diag("pencere açılamadı (üstte gösterme izni YOK) → bildirime dokununca cevaplanacak");
            DigomoWakeAlert.show(app, "Digomo sizi duydu — sorunuz kaydediliyor, cevap için dokunun");
            keepPending(text, heardAt);
            return;
        }
        diag("pencere açılamadı (üstte gösterme izni YOK) → arka planda sesli cevap");
        DigomoWakeAlert.show(app, "Digomo sizi duydu — cevap sesli okunuyor, açmak için dokunun");
        // Question text with no window: the page gets it as a background event if attached,
        // otherwise it waits as pending.
        if (s != null) {
            s.emit("digomoHeard", heardEvent(text, heardAt, true), /*hold*/ true);
            return;
        }
        keepPending(text, heardAt);
    }

    /** Soru kaydını WAV olarak sayfaya verir. `wake`: kayıt uyandırmayla
     *  birlikte mi geldi (değilse takip sorusudur). */
    private void deliverAudio(byte[] pcmAudio, String coarse, boolean wake) {
        // origTs 0 means no orig_ts field in the event.
        deliverAudio(pcmAudio, coarse, wake, 0);
    }

    private void deliverAudio(byte[] pcmAudio, String coarse, boolean wake, long origTs) {
        // heardAt is the send time; the first-heard time, when different, travels as orig_ts.
        long heardAt = System.currentTimeMillis();
        Sink s = sink();
        if (s == null) {
            // Sayfa yok: yedek metin varsa bekletilir.
            diag("soru kaydı iletilemedi (sayfa yok)");
            // Without a page only the fallback text can be kept, and only if non-empty; the audio
            // is dropped here.
            if (!coarse.isEmpty()) keepPending(coarse, heardAt);
            return;
        }
        // The background flag follows activityResumed at send time.
        JSObject d = heardEvent(coarse, heardAt, !activityResumed);
        d.put("audio", Base64.encodeToString(
            wav16k(pcmAudio), Base64.NO_WRAP));
        d.put("mime", "audio/wav");
        d.put("followup", !wake);
        d.put("wake", wake);
        // Bekletilen kayıtlarda ilk duyulma zamanı.
        if (origTs > 0) d.put("orig_ts", origTs);
        if (!wake) {
            // Takip sorularında yerel motorun ses doğrulaması iletilir.
            try {
                // Only a follow-up question carries voice_ok, and only when the engine reports a
                // verified voice; failures leave it out.
                if (offline != null && offline.lastCaptureVoiceVerified()) {
                    d.put("voice_ok", true);
                }
            } catch (Throwable ignored) { }
        }
        s.emit("digomoHeard", d, /*hold*/ true);
    }

    /** 16 kHz/16-bit mono ham sesi 44 baytlık başlıkla WAV kabına koyar. */
    static byte[] wav16k(byte[] pcm) {
        // Header values: chunk size 36+data, format length 16, PCM format 1, one channel, 16000
        // Hz, byte rate 32000, block align 2, 16 bits, then data length. Example: 32000 bytes (1
        // s) gives chunk size 32036 and an array of 32044 bytes.
        int rate = 16000;
        int data = pcm.length;
        ByteBuffer b = ByteBuffer.allocate(44 + data)
            .order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{}).putInt(36 + data).put(new byte[]{})
         .put(new byte[]{})
         .putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put(new byte[]{}).putInt(data)
         .put(pcm);
        return b.array();
    }

    /**
     * A single pending slot: a newer entry replaces an older one, except as keepPending allows.
     */
    private String pendingHeard;
    private long pendingHeardAt;
    private byte[] pendingAudio;

    /** Metni bekletir; süresi geçmemiş bekleyen ses kaydı varsa onu ezmez. */
    private void keepPending(String text, long heardAt) {
        // Example: audio kept 2 minutes ago is under the 3 min limit, so newer text only refreshes
        // the notification; after 3 min the text replaces it and the audio is dropped.
        if (pendingAudio != null && pendingHeard != null
            && System.currentTimeMillis() - pendingHeardAt < PENDING_AUDIO_MAX_AGE_MS) {
            DigomoWakeFgService.refresh(app, notificationText(state()));
            return;
        }
        pendingHeard = text;
        pendingHeardAt = heardAt;
        pendingAudio = null;
        DigomoWakeFgService.refresh(app, notificationText(state()));
    }

    /** Sayfa bekleyen soruyu işlediğini bildirdi: yedek silinir. */
    void ackHeard(long heardAt) {
        // Matches only the exact heardAt of the pending entry, so an ack for an older or already
        // replaced question changes nothing; 0 or less is ignored.
        if (heardAt <= 0 || pendingHeard == null || pendingHeardAt != heardAt) return;
        pendingHeard = null;
        pendingAudio = null;
        DigomoWakeAlert.cancel(app);
        DigomoWakeFgService.refresh(app, notificationText(state()));
        diag("sayfa soruyu işledi (yedek silindi)");
    }

    /** Uygulama öne geldi — süresi geçmemiş bekleyen soruyu teslim et. */
    private void deliverPendingHeard() {
        // The slot is emptied before the age check, so an expired entry is dropped rather than
        // kept.
        String text = pendingHeard;
        long heardAt = pendingHeardAt;
        byte[] audio = pendingAudio;
        pendingHeard = null;
        pendingAudio = null;
        if (text == null) return;
        DigomoWakeAlert.cancel(app);
        DigomoWakeFgService.refresh(app, notificationText(state()));
        boolean hasAudio = audio != null && audio.length > 0;
        // Age limits: 3 min with audio, 45 s for text only. Example: text heard 50 s ago is
        // discarded.
        if (System.currentTimeMillis() - heardAt > (hasAudio ? PENDING_AUDIO_MAX_AGE_MS : PENDING_HEARD_MAX_AGE_MS)) {
            return;
        }
        // With audio but no page, nothing is sent, since s below is null too; the entry is already
        // gone.
        if (hasAudio && sink() != null) {
            diag("bekleyen soru kaydı iletildi");
            deliverAudio(audio, "", true, heardAt);
            return;
        }
        Sink s = sink();
        if (s != null) {
            // A pending entry from keepPendingAudio whose audio is empty is sent with its marker
            // text here.
            s.emit("digomoHeard", heardEvent(text, heardAt, true), /*hold*/ true);
        }
    }

    /** Uyandırmayla birlikte gelen soru kaydını teslim eder; uygulama önde
     *  değilse bekletir ve pencereyi açmayı ya da bildirim göstermeyi dener. */
    private void deliverWakeAudio(byte[] pcmAudio) {
        // Every non-foreground path keeps the audio as pending and also sends it at once if a page
        // is attached, so an acked copy clears the pending entry.
        long heardAt = System.currentTimeMillis();
        Sink s = sink();

        // In the foreground the audio is sent directly and nothing is kept.
        if (s != null && activityResumed) {
            deliverAudio(pcmAudio, "", true);
            return;
        }
        if (DigomoWakeAlert.openNow(app)) {
            diag("Digomo penceresi öne getirildi (soru bekletiliyor)");
            keepPendingAudio(pcmAudio, heardAt);
            if (s != null) deliverAudio(pcmAudio, "", true, heardAt);
            return;
        }
        if (DigomoWakeAlert.lockedOrDark(app) && DigomoWakeAlert.canFullScreen(app)) {
            diag("ekran kapalı/kilitli → ekranı açma bildirimi (soru bekletiliyor)");
            keepPendingAudio(pcmAudio, heardAt);
            DigomoWakeAlert.show(app);
            if (s != null) deliverAudio(pcmAudio, "", true, heardAt);
            return;
        }
        diag("pencere açılamadı → soru bekletiliyor, bildirime dokununca cevaplanacak");
        DigomoWakeAlert.show(app, "Digomo sorunuzu aldı — cevap için dokunun");
        keepPendingAudio(pcmAudio, heardAt);
        if (s != null) deliverAudio(pcmAudio, "", true, heardAt);
    }

    // ===================================================== durdurma + yayın

    /** Her şeyi durdurur; sebep verilirse niyet kapatılır, sebep saklanır ve
     *  sayfaya bildirilir. */
    private void stopAll(String reason) {
        // A stop line is logged only if listening was wanted or a reason is given, so repeated
        // stops stay quiet.
        if (want() || reason != null) {
            diag("dinleme durduruldu" + (reason != null ? " (" + reason + ")" : ""));
        }
        main.removeCallbacks(sessionRunnable);
        sessionScheduled = false;
        // The barge listener is stopped before the local engine session, then the recognizer
        // session; each is stopped by its own method.
        stopBarge();
        stopOffline();
        endSession();
        destroyRecognizer();
        clearJsPause();
        acceptAny = false;
        errorStreak = 0;
        backoffUntil = 0;
        lastError = 0;
        // Pending questions are dropped, so a stop discards any unanswered one.
        pendingHeard = null;
        pendingAudio = null;
        stopForegroundService();
        String uid = owner();
        // Only a stop with a reason turns the stored intent off; account switches and plain
        // disables pass null.
        if (reason != null && uid != null) {
            long now = System.currentTimeMillis();
            prefs.edit()
                .putBoolean(K_WANT + uid, false)
                .putString(K_STOP_REASON + uid, reason)
                .putLong(K_STOP_AT + uid, now)
                .apply();
            Sink s = sink();
            if (s != null) {
                JSObject d = new JSObject();
                d.put("reason", reason);
                d.put("stoppedAt", now);
                // Emitted with retain true, like heard events.
                s.emit("digomoWakeStopped", d, /*hold*/ true);
            }
        }
        publish();
    }

    /** Mevcut durumu niyet ve gerçek koşullardan türet. */
    String state() {
        // remaining may be negative once backoff has passed; DigomoWakePolicy.state gets it
        // unclamped.
        long remaining = backoffUntil - android.os.SystemClock.elapsedRealtime();
        return DigomoWakePolicy.state(want(), micUsable(), jsPaused || nativeTts,
            remaining, acceptAny);
    }

    JSObject snapshot() {
        JSObject d = new JSObject();
        String uid = owner();
        boolean wantNow = want();
        long remaining = backoffUntil - android.os.SystemClock.elapsedRealtime();
        d.put("apiVersion", 2);
        d.put("uid", uid);
        d.put("want", wantNow);
        d.put("userWants", wantNow);
        d.put("state", state());
        // transientReason is shown only while the intent is on.
        d.put("reason", wantNow ? transientReason : "");
        d.put("fgRunning", fgRunning);
        d.put("micGranted", micGranted());
        d.put("batteryOptimizationExempt", batteryExempt());
        d.put("lastError", lastError);
        d.put("errorStreak", errorStreak);
        // The remaining backoff is clamped to 0 for the page.
        d.put("", Math.max(0, remaining));
        d.put("acceptAny", acceptAny);
        d.put("jsPaused", jsPaused);
        d.put("nativeTts", nativeTts);
        // Precedence: capture, then any local session, then a recognizer session, else idle.
        d.put("engine", offlineCapture ? "kayit" : offlineActive ? "offline" : sessionActive ? "google" : "idle");
        d.put("offline", offline == null ? "none" : offline.status());
        d.put("lockScreenOk", DigomoWakeAlert.canFullScreen(app));
        d.put("apkVersion", apkVersion());
        d.put("overlayOk", DigomoWakeAlert.canOverlay(app));
        d.put("cpuLock", cpuLock != null && cpuLock.isHeld());
        JSONArray dlog = new JSONArray();
        for (String line : diagLog) dlog.put(line);
        d.put("diag", dlog);
        // The stored stop reason and time are reported for the current owner only.
        d.put("stoppedReason", uid != null ? prefs.getString(K_STOP_REASON + uid, "") : "");
        d.put("stoppedAt", uid != null ? prefs.getLong(K_STOP_AT + uid, 0L) : 0L);
        return d;
    }

    /** Ön plan bildiriminin metni; null ise servisin varsayılan metni kalır. */
    private String notificationText(String state) {
        // Checked in order: a pending question, backoff state, then local-engine notes while the
        // intent is on. null leaves the service's default text.
        if (pendingHeard != null) {
            return "Digomo sizi duydu — açmak için dokunun";
        }
        if ("ERROR_BACKOFF".equals(state)) {
            return "Ses tanıma hatası — kendiliğinden yeniden deneniyor";
        }
        if (offline != null && want()) {
            if (!DigomoWakeAlert.canOverlay(app)) {
                return "Digomo penceresinin açılma izni KAPALI — açmak için dokunun";
            }
            if (offlineActive && offlineCapture) return "Digomo sorunuzu dinliyor…";
            // A local session that is not a command or capture is a wake session.
            if (offlineActive && !offlineCommand) return "Sessiz dinleme açık — \"Digomo\" deyin";
            if (!offline.isReady()) return "Ses modeli: " + offline.status();
            if (android.os.SystemClock.elapsedRealtime() < offlineOffUntil) {
                return "Sessiz motor kullanılamadı — Google ile dinleniyor";
            }
        }
        return null;
    }

    private void publish() {
        // The CPU lock and the notification are refreshed on every call; only the page event is
        // deduplicated.
        updateCpuLock();
        String state = state();
        // The key covers state, reason, error streak, service, intent and pause, so a change to
        // any of these emits.
        String key = state + "|" + transientReason + "|" + errorStreak + "|" + fgRunning
            + "|" + want() + "|" + jsPaused;
        DigomoWakeFgService.refresh(app, notificationText(state));
        if (key.equals(lastPublishedKey)) return;
        lastPublishedKey = key;
        Sink s = sink();
        // The kill reason is cleared only after the state carrying it has been emitted, so the
        // page sees it once.
        if (s != null) s.emit("digomoWakeState", snapshot(), /*hold*/ false);
        // Süreç ölümü bir kez yayınlandı; servis yeniden çalışıyorsa sebep temizlenir.
        if ("killed_by_system".equals(transientReason) && fgRunning) transientReason = "";
    }
}
