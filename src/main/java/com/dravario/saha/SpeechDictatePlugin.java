/*
 * Runs a one-shot dictation through the system recognizer activity. start secures the microphone
 * permission first, and launchSpeech builds the intent and opens it after pausing any live wake
 * engine. speechResult then turns the activity's answer into a resolve or reject of the same call,
 * while available only checks whether any activity can handle the intent.
 */
package com.dravario.saha;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Android'in yerleşik RecognizerIntent'i ile tek seferlik dikte.
 *
 * start() çağrılınca ses tanıma penceresini açar, sonuçta ilk transcript
 * ("text") ve tüm eşleşmeler ("matches") döner. İptalde çağrı reddedilir.
 *
 * Varsayılan dil: "tr-TR".
 */
@CapacitorPlugin(
    name = "SpeechDictate",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SpeechDictatePlugin extends Plugin {

    @PluginMethod
    public void available(PluginCall call) {
        // Resolution is only checked here; nothing is launched.
        boolean ok = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .resolveActivity(getContext().getPackageManager()) != null;
        JSObject r = new JSObject();
        r.put("available", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The permission request keeps the call and resumes it in microphonePermsCallback,
            // which launches only if access was granted.
            requestPermissionForAlias("microphone", call, "microphonePermsCallback");
            return;
        }
        launchSpeech(call);
    }

    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            launchSpeech(call);
        } else {
            call.reject("Mikrofon izni verilmedi.");
        }
    }

    private void launchSpeech(PluginCall call) {
        // Both options are optional; without them tr-TR and a Turkish prompt are used, and the
        // language is sent as the model language and as the only accepted preference.
        String language = call.getString("language", "tr-TR");
        String prompt = call.getString("prompt", "Konuşun…");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Dikte sırasında wake dinlemesini duraklat (mikrofon çakışmasın) ve
        // pencereyi kısa bir gecikmeyle aç.
        DigomoWakeEngine we = DigomoWakeEngine.peek();
        // The 350 ms wait is added only when a wake engine exists and posting its pause did not
        // throw, giving it time before the window takes the microphone; otherwise the window opens
        // at once.
        long delay = 0;
        if (we != null) {
            try { we.post(we::pauseJs); delay = 350; } catch (Throwable ignores) {}
        }
        final long fDelay = delay;
        // Posting to the main looper keeps startActivityForResult on the UI thread, whatever
        // thread the plugin method ran on.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                startActivityForResult(call, intent, "speechResult");
            } catch (ActivityNotFoundException e) {
                call.reject("Bu cihazda Google ses tanıma yok. Yazarak devam edin.");
            } catch (Throwable e) {
                call.reject("Ses penceresi açılamadı: " + e.getMessage());
            }
        }, fDelay);
    }

    @ActivityCallback
    private void speechResult(PluginCall call, ActivityResult result) {
        // A null call means no saved call matched this result, so there is nothing to answer.
        if (call == null) return;
        // A cancel or a missing data intent rejects rather than resolving empty.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("İptal edildi veya ses alınamadı.");
            return;
        }
        ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        JSObject r = new JSObject();
        if (matches != null && !matches.isEmpty()) {
            r.put("text", matches.get(0));
            r.put("matches", new JSArray(matches));
        } else {
            r.put("text", "");
        }
        call.resolve(r);
    }
}
