/*
 * Speaks text through Android's TextToSpeech for the page and tells the wake listener when native
 * speech starts and stops. Engine work runs in jobs posted to the main looper: speak() posts a
 * job, whenReady() creates the engine on first use and holds jobs until its init callback, and the
 * job files the call under a new utterance id. Progress callbacks call finish(), which settles
 * that call, and when no utterance is left the shared speaking flag drops and DigomoWakeEngine is
 * told. stopFromNative() reaches the last loaded instance through a static field.
 */
package com.dravario.saha;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android'in TextToSpeech motoruyla yerel sesli okuma.
 *
 * speak() metni okur ve okuma bitince çağrıyı çözer; boş metin ya da okuma
 * hatası çağrıyı reddeder. Okuma sürerken wake dinlemesi durur
 * (DigomoWakeEngine.notifyNativeTts), bitince yeniden başlar.
 *
 * Varsayılan dil: "tr-TR".
 */
@CapacitorPlugin(name = "DigomoTts")
public class DigomoTtsPlugin extends Plugin {

    /**
     * Set in load() and cleared on destroy only if it still points to this instance, so an older
     * instance never clears a newer one.
     */
    private static volatile DigomoTtsPlugin sInstance;
    private static volatile boolean sSpeaking = false;

    /**
     * ready, seq, tts and waiting are only touched from jobs posted here, which is why waiting is
     * a plain map.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Okunmakta olan cümlelerin çağrıları (utterance id → çağrı). */
    private final Map<String, PluginCall> calls = new ConcurrentHashMap<>();
    /** Motor hazır olana kadar bekleyen okumalar. */
    private final Map<PluginCall, Runnable> waiting = new LinkedHashMap<>();
    private TextToSpeech tts;
    private boolean ready = false;
    private int seq = 0;

    /** Yerel okuma şu an sürüyor mu. */
    static boolean speakingNow() {
        return sSpeaking;
    }

    /** Uygulama içinden (ör. 'Dur' sözü) okumayı keser. */
    static void stopFromNative() {
        DigomoTtsPlugin p = sInstance;
        if (p != null) p.main.post(p::stopAll);
    }

    @Override
    public void load() {
        super.load();
        sInstance = this;
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty()) {
            call.reject("Okunacak metin boş.");
            return;
        }
        String language = call.getString("language", "tr-TR");
        main.post(() -> whenReady(call, () -> {
            tts.setLanguage(Locale.forLanguageTag(language));
            // Ids are unique per instance, e.g. the third speak gets digomo-tts-3, and they key
            // the call in calls so progress callbacks can find it.
            String id = "digomo-tts-" + (++seq);
            calls.put(id, call);
            // Okuma başlamadan dinleme dursun; mikrofon kendi sesini duymasın.
            setSpeaking(true);
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                finish(id, false, "Sesli okuma başlatılamadı.");
            }
        }));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopAll();
            call.resolve();
        });
    }

    /** Motoru ilk kullanımda açar; hazır olunca işi çalıştırır. */
    private void whenReady(PluginCall call, Runnable job) {
        if (ready) {
            job.run();
            return;
        }
        waiting.put(call, job);
        // An engine is already being created, so its init callback will run this queued job; a
        // second engine is not created.
        if (tts != null) return;
        tts = new TextToSpeech(getContext(), status -> main.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            // A failed engine is dropped, so the next speak tries to create one again.
            if (!ready) tts = null;
            for (Map.Entry<PluginCall, Runnable> w : waiting.entrySet()) {
                if (ready) w.getValue().run();
                else w.getKey().reject("Sesli okuma motoru açılamadı.");
            }
            waiting.clear();
        }));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }

            @Override public void onDone(String id) {
                finish(id, false, null);
            }

            @Override public void onStop(String id, boolean interrupted) {
                finish(id, true, null);
            }

            @Override public void onError(String id) {
                finish(id, false, "Sesli okuma hatası.");
            }
        });
    }

    private void stopAll() {
        if (tts != null) tts.stop();
        // Keys are copied because finish removes entries; the engine's own onStop for the same id
        // later finds no call and returns.
        for (String id : new ArrayList<>(calls.keySet())) finish(id, true, null);
    }

    /** Bir okumanın sonu: çağrı çözülür (kesildiyse interrupted) ya da reddedilir. */
    private void finish(String id, boolean interrupted, String error) {
        PluginCall call = calls.remove(id);
        // Checked before the null return, so even a callback for an unknown id clears the speaking
        // flag once no call is pending.
        if (calls.isEmpty()) setSpeaking(false);
        if (call == null) return;
        if (error != null) {
            call.reject(error);
            return;
        }
        JSObject r = new JSObject();
        r.put("interrupted", interrupted);
        call.resolve(r);
    }

    private void setSpeaking(boolean on) {
        // Only changes reach the wake engine, so repeated starts or ends notify it once.
        if (sSpeaking == on) return;
        sSpeaking = on;
        DigomoWakeEngine.notifyNativeTts(on);
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown is posted so it runs after jobs already queued on the main looper.
        main.post(() -> {
            stopAll();
            if (tts != null) tts.shutdown();
            tts = null;
            ready = false;
        });
        if (sInstance == this) sInstance = null;
        super.handleOnDestroy();
    }
}
