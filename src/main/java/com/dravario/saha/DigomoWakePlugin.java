/*
 * Capacitor plugin that connects the web layer to DigomoWakeEngine. Each plugin method reads its
 * arguments on the calling thread, hands the engine work to engine.post, and resolves the call
 * from inside that posted task, usually with an engine snapshot; emit forwards engine events to
 * JavaScript listeners. Turning listening on first requires the microphone permission through
 * Capacitor's alias flow. It then may prompt for notifications, battery optimization and the
 * overlay or full-screen settings, as the engine's take...AskOnce results allow. load registers
 * the plugin as the engine's sink, the activity lifecycle callbacks are forwarded to the engine,
 * and a static helper restores stream volumes left muted by an earlier session.
 */
package com.dravario.saha;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "DigomoWake",
        permissions = {
                @Permission(
                        alias = "microphone",
                        strings = {Manifest.permission.RECORD_AUDIO})
        }
)
public class DigomoWakePlugin extends Plugin implements DigomoWakeEngine.Sink {

    private static final String TAG = "DigomoWake";

    // Assigned in load; every other method here dereferences it without a null check.
    private DigomoWakeEngine engine;
    private static final String PREFS_NAME = "digomo_wake";
    // A saved volume lives under PREF_VOL_PREFIX plus an index into BEEP_STREAMS, so beep_vol_1
    // holds STREAM_SYSTEM; PREF_MUTED marks a mute still in force.
    private static final String PREF_VOL_PREFIX = "beep_vol_";
    private static final String PREF_MUTED = "beep_muted";
    // The order of this array defines the key indexes above, so reordering it would restore
    // volumes onto the wrong streams.
    private static final int[] BEEP_STREAMS = {
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION
    };

    // Restores stream volumes saved by a mute that an earlier session left in place
    static void restoreStaleMuteIfAny(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Nothing happens unless the muted flag was left true.
            if (!sp.getBoolean(PREF_MUTED, false)) return;
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                for (int i = 0; i < BEEP_STREAMS.length; i++) {
                    // -1 marks a stream with no saved volume, which is skipped; a
                    // SecurityException on one stream does not stop the others being restored.
                    int vol = sp.getInt(PREF_VOL_PREFIX + i, -1);
                    if (vol >= 0) {
                        try { am.setStreamVolume(BEEP_STREAMS[i], vol, 0); }
                        catch (SecurityException e) { }
                    }
                }
            }
            Log.w(TAG, "önceki oturumdan kalan ses susturması geri açıldı");
            // The flag is cleared even when AudioManager was unavailable, so later calls do not
            // retry.
            sp.edit().putBoolean(PREF_MUTED, false).apply();
        } catch (Throwable ignored) { }
    }

    // With want true, the notification permission request is independent, but the battery and
    // overlay prompts are exclusive: takeOverlayAskOnce is only evaluated when takeBatteryAskOnce
    // returns false. The call is always resolved with engine.setWanted's result.
    private void applyWanted(PluginCall call, boolean want) {
        String uid = uidOf(call);
        String language = call.getString("language", "tr-TR");
        if (want) {
            if (engine.takeNotificationAskOnce()) {
                requestNotificationPermissionIfNeeded();
            }
            if (engine.takeBatteryAskOnce()) {
                openBatteryOptimizationDialog();
            } else if (engine.takeOverlayAskOnce()) {
                openOverlaySettings();
            }
        }
        engine.post(() -> call.resolve(engine.setWanted(uid, want, language)));
    }

    private void openOverlaySettings() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            Intent intent = DigomoWakeAlert.overlaySettingsIntent(activity);
            if (intent == null) return;
            Toast.makeText(activity,
                            "Digomo duyulunca pencerenin açılabilmesi için \"Diğer uygulamaların "
                                    + "üzerinde göster\" iznini açın",
                            Toast.LENGTH_LONG)
                    .show();
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "overlay settings", t);
        }
    }

    private void openFullScreenSettings() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            Intent intent = DigomoWakeAlert.fullScreenSettingsIntent(activity);
            // Null below API 34, in which case nothing opens and no toast is shown.
            if (intent == null) return;
            Toast.makeText(activity,
                            "Kilit ekranında Digomo'nun açılabilmesi için bu izni açın",
                            Toast.LENGTH_LONG)
                    .show();
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "full screen intent settings", t);
        }
    }

    @Override
    public void load() {
        super.load();
        engine = DigomoWakeEngine.get(getContext());
        // The sink is attached through engine.post rather than directly.
        engine.post(() -> engine.attachSink(this));
    }

    @Override
    public void emit(String event, JSObject data, boolean keepUntilRead) {
        try {
            notifyListeners(event, data, keepUntilRead);
        } catch (Throwable t) {
            Log.w(TAG, "emit " + event, t);
        }
    }


    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        engine.post(engine::onActivityResumed);
    }

    @Override
    protected void handleOnPause() {
        engine.post(engine::onActivityPaused);
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        engine.post(() -> {
            // onSinkDetached runs only when detachSink reports true for this plugin.
            if (engine.detachSink(this)) engine.onSinkDetached();
        });
        super.handleOnDestroy();
    }


    private static String uidOf(PluginCall call) {
        // A missing uid becomes empty and surrounding whitespace is trimmed, so " ab " and "ab"
        // are the same uid.
        String uid = call.getString("uid", "");
        return uid == null ? "" : uid.trim();
    }

    private boolean micGranted() {
        return getPermissionState("microphone") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void sync(PluginCall call) {
        String uid = uidOf(call);
        // Boolean.TRUE.equals treats a null result as false.
        boolean legacyWant = Boolean.TRUE.equals(call.getBoolean("legacyWant", false));
        String language = call.getString("language", "tr-TR");
        engine.post(() -> {
            JSObject snap = engine.sync(uid, legacyWant, language);
            call.resolve(snap);
            // After resolving, at most one settings screen opens: the overlay page if its
            // once-flag is granted, otherwise the full-screen page when overlay is still missing
            // and that once-flag is granted; neither opens when want is false.
            if (engine.want() && engine.takeOverlayAskOnce()) {
                openOverlaySettings();
                return;
            }
            if (engine.want() && !DigomoWakeAlert.canOverlay(getContext()) && engine.takeFullScreenAskOnce()) {
                openFullScreenSettings();
            }
        });
    }

    @PluginMethod
    public void setWanted(PluginCall call) {
        boolean want = Boolean.TRUE.equals(call.getBoolean("want", false));
        // Turning off never needs the microphone; turning on asks for it first and continues in
        // microphonePermsCallback.
        if (!want) {
            applyWanted(call, false);
            return;
        }
        if (micGranted()) {
            applyWanted(call, true);
            return;
        }
        requestPermissionForAlias("microphone", call, "microphonePermsCallback");
    }

    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        if (micGranted()) {
            applyWanted(call, true);
            return;
        }
        final String uid = uidOf(call);
        engine.post(() -> engine.recordMicDenied(uid));
        // The denial is recorded on the engine without waiting for it, then the call is rejected
        // with code MIC_PERMISSION.
        call.reject("Mikrofon izni verilmedi — sürekli dinleme açılamadı.", "MIC_PERMISSION");
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the request's result is not
        // awaited, so applyWanted goes on whether or not it is granted.
        if (Build.VERSION.SDK_INT < 33) return;
        Activity activity = getActivity();
        if (activity == null) return;
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        try {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 59422);
        } catch (Throwable ignored) { }
    }

    @PluginMethod
    public void requestBatteryOptimizationExemption(PluginCall call) {
        openBatteryOptimizationDialog();
        call.resolve();
    }

    private void openBatteryOptimizationDialog() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            // Skips the dialog when the engine reports the app is already exempt.
            if (engine.batteryExempt()) return;
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "battery opt request", t);
        }
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        // Forcing want to true and reusing setWanted sends this through the same microphone
        // permission path.
        call.getData().put("want", true);
        setWanted(call);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Reaches the same engine.setWanted(uid, false, language) call as setWanted with want
        // false.
        String uid = uidOf(call);
        String language = call.getString("language", "tr-TR");
        engine.post(() -> call.resolve(engine.setWanted(uid, false, language)));
    }

    @PluginMethod
    public void logout(PluginCall call) {
        engine.post(() -> {
            // logout and the snapshot run in the same posted task, so the resolved state reflects
            // the logout.
            engine.logout();
            call.resolve(engine.snapshot());
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        engine.post(() -> call.resolve(engine.snapshot()));
    }

    @PluginMethod
    public void pauseListening(PluginCall call) {
        engine.post(() -> call.resolve(engine.pauseJs()));
    }

    @PluginMethod
    public void resumeListening(PluginCall call) {
        engine.post(() -> call.resolve(engine.resumeJs()));
    }

    @PluginMethod
    public void setAcceptAny(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // A null reason is passed to the engine as an empty string.
        String reason = call.getString("reason", "");
        engine.post(() -> {
            engine.setAcceptAny(enabled, reason == null ? "" : reason);
            JSObject o = new JSObject();
            o.put("acceptAny", enabled);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void getListenHealth(PluginCall call) {
        // Resolves with the same engine.snapshot() as getState.
        engine.post(() -> call.resolve(engine.snapshot()));
    }

    @PluginMethod
    public void openWakePermission(PluginCall call) {
        // Only the exact value "overlay" opens the overlay page; anything else, including the
        // default "lock" or a null turned into "null", opens the full-screen setting.
        if ("overlay".equals(String.valueOf(call.getString("which", "lock")))) {
            openOverlaySettings();
        } else {
            openFullScreenSettings();
        }
        call.resolve();
    }

    @PluginMethod
    public void ackHeard(PluginCall call) {
        // ts accepts a number or a numeric string: 12.7 gives 12, "123" gives 123, and a missing
        // or unparsable value such as "abc" stays 0.
        long ts = 0L;
        try {
            Object raw = call.getData().opt("ts");
            if (raw instanceof Number) ts = ((Number) raw).longValue();
            else if (raw != null) ts = Long.parseLong(String.valueOf(raw));
        } catch (Throwable ignored) { }
        final long tsFinal = ts;
        engine.post(() -> engine.ackHeard(tsFinal));
        // Resolves at once without waiting for the posted engine call.
        call.resolve();
    }

}
