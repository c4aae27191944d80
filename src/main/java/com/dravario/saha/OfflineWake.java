/*
 * Contract a wake engine implements: prepare it, then start either wake listening or a timed
 * command capture, each reporting through its own listener, and stop it. Capture, barge-in and
 * voice-check extras default to refusal or no-op, so an implementation need only supply the
 * abstract methods.
 */
package com.dravario.saha;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Wake-word and command recognition contract the engine runs against.
 */
interface OfflineWake {

    interface Listener {
        void onWake();
        // Varsayılan: soru sesi yok sayılır, yalnız wake bildirilir.
        default void onWakeWithQuestion(byte[] pcmOrNull) { onWake(); }
        void onError(String message);
    }

    interface CommandListener {
        void onCommand(String text);
        void onError(String message);
    }

    interface CaptureListener {
        void onCaptured(byte[] pcm16, String text, boolean voiceVerified);
        void onError(String message);
    }

    void prepare(Context context, Runnable onReady);

    boolean start(Listener listener);

    boolean startCommand(CommandListener listener, int timeoutMs);

    /**
     * Returning false tells the caller capture is unsupported, and no listener will fire.
     */
    default boolean startCapture(CaptureListener listener, int maxMs, int silenceMs) {
        return false;
    }

    default void relaxVoiceCheck(long ms) {}

    default boolean startBargeIn(BargeListener listener) { return false; }

    interface BargeListener {
        void onStopWord(String heard);
        void onError(String message);
    }

    void stop();

    boolean isReady();

    long lastAudioMs();

    String status();

    default boolean lastCaptureVoiceVerified() { return false; }

    default List<String> takeNotes() { return Collections.emptyList(); }

    default String lastCaptureSummary() { return ""; }
}
