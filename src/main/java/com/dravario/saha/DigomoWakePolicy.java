/*
 * Pure decision rules for a continuous speech-recognizer loop, with no state, so every answer
 * comes from the arguments. classify and backoffMs turn an error code and a running count into a
 * recovery action and a delay. watchdog judges a live session from its timestamps, and state picks
 * a status label in a fixed priority. looksLikeWake and pickWakeMatch decide whether a transcript
 * opens with a wake phrase, and the caller owns every counter and clock.
 */
package com.dravario.saha;

import android.speech.SpeechRecognizer;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class DigomoWakePolicy {
  private DigomoWakePolicy() {}

  enum ErrorAction {
    RESTART_QUIET,
    BACKOFF,
    BACKOFF_RECREATE,
    STOP_PERMISSION,
  }

  enum Watchdog {
    WAIT,
    FORCE_STOP,
    QUIET_RECREATE,
    HUNG
  }

  static final long WD_TICK_MS = 2_000L;
  static final long WD_IDLE_MS = 30_000L;
  static final long WD_MAX_SESSION_MS = 45_000L;
  static final long WD_NO_CALLBACK_MS = 20_000L;
  static final long WD_FORCE_GRACE_MS = 8_000L;

  static final String OFF = "OFF";
  static final String PAUSED_BACKGROUND = "PAUSED_BACKGROUND";
  static final String WAKE_ARMED = "WAKE_ARMED";
  static final String LISTENING_COMMAND = "LISTENING_COMMAND";
  static final String SPEAKING = "SPEAKING";
  static final String ERROR_BACKOFF = "ERROR_BACKOFF";

  static final int E_NETWORK_TIMEOUT = SpeechRecognizer.ERROR_NETWORK_TIMEOUT;
  static final int E_NETWORK = SpeechRecognizer.ERROR_NETWORK;
  static final int E_AUDIO = SpeechRecognizer.ERROR_AUDIO;
  static final int E_SERVER = SpeechRecognizer.ERROR_SERVER;
  static final int E_CLIENT = SpeechRecognizer.ERROR_CLIENT;
  static final int E_SPEECH_TIMEOUT = SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
  static final int E_NO_MATCH = SpeechRecognizer.ERROR_NO_MATCH;
  static final int E_BUSY = SpeechRecognizer.ERROR_RECOGNIZER_BUSY;
  static final int E_PERMISSIONS = SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
  static final int E_TOO_MANY_REQUESTS = SpeechRecognizer.ERROR_TOO_MANY_REQUESTS;
  static final int E_SERVER_DISCONNECTED = SpeechRecognizer.ERROR_SERVER_DISCONNECTED;
  static final int E_LANGUAGE_NOT_SUPPORTED = SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED;
  static final int E_LANGUAGE_UNAVAILABLE = SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
  static final int E_CANNOT_CHECK_SUPPORT = SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT;
  static final int E_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS =
      SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS;

  static final int E_CREATE = -1;
  static final int E_START = -2;
  static final int E_HUNG = -3;

  static final Pattern WAKE_RE =
      Pattern.compile(
          "(?i)^\\s*(?:hey\\s+|selam\\s+|merhaba\\s+)?"
              + "(?:di[gğ]o(?:mo|ma|mu|mı|mi|m)\\b|tayfun(?![\\p{L}'’]))");

  /**
   * count is the caller's tally of errors so far; busy and client errors escalate to a recreate
   * from the second, unlisted codes such as network or audio only from the third, e.g. E_NETWORK
   * gives BACKOFF at count 2 and BACKOFF_RECREATE at 3.
   */
  static ErrorAction classify(int error, int count) {
    switch (error) {
      case E_NO_MATCH:
      case E_SPEECH_TIMEOUT:
        return ErrorAction.RESTART_QUIET;
      case E_PERMISSIONS:
        return ErrorAction.STOP_PERMISSION;
      case E_BUSY:
      case E_CLIENT:
        return count >= 2 ? ErrorAction.BACKOFF_RECREATE : ErrorAction.BACKOFF;
      case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
      case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
      case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
        return ErrorAction.BACKOFF_RECREATE;
      case E_CREATE:
      case E_START:
      case E_HUNG:
        return ErrorAction.BACKOFF_RECREATE;
      default:
        return count >= 3 ? ErrorAction.BACKOFF_RECREATE : ErrorAction.BACKOFF;
    }
  }

  /**
   * Doubles from 2 s per count: 1 gives 2000, 3 gives 8000, 5 gives 32000, and 6 would give 64000
   * but is capped to 60000. The shift limit of 5 keeps large counts from overflowing, and zero or
   * negative counts act as 1.
   */
  static long backoffMs(int count) {
    int n = Math.max(1, count);
    return Math.min(60_000L, 2_000L << Math.min(n - 1, 5));
  }

  static Watchdog watchdog(
      long now,
      long sessionStartMs,
      boolean gotCallback,
      long lastCallbackMs,
      long stopSentMs) {
    if (stopSentMs > 0L) {
      return now - stopSentMs >= WD_FORCE_GRACE_MS
          ? Watchdog.QUIET_RECREATE
          : Watchdog.WAIT;
    }
    if (!gotCallback) {
      return now - sessionStartMs >= WD_NO_CALLBACK_MS ? Watchdog.HUNG : Watchdog.WAIT;
    }
    // Idle time is tested before session length, so with a callback at 10000 and now 40000 the
    // session is recreated although it is under 45 s.
    if (now - lastCallbackMs >= WD_IDLE_MS) return Watchdog.QUIET_RECREATE;
    if (now - sessionStartMs >= WD_MAX_SESSION_MS) return Watchdog.FORCE_STOP;
    return Watchdog.WAIT;
  }

  /**
   * Checks run in priority order, so a backgrounded app reports PAUSED_BACKGROUND even while
   * speaking or backing off.
   */
  static String state(
      boolean running, boolean foreground, boolean speaking, long backoffMs, boolean oneshot) {
    if (!running) return OFF;
    if (!foreground) return PAUSED_BACKGROUND;
    if (speaking) return SPEAKING;
    if (backoffMs > 0) return ERROR_BACKOFF;
    return oneshot ? LISTENING_COMMAND : WAKE_ARMED;
  }

  static boolean looksLikeWake(String raw) {
    if (raw == null) return false;
    String t = raw.trim().replace('\u0130', 'i').replace("\u0307", "");
    if (t.isEmpty()) return false;
    if (WAKE_RE.matcher(t).find()) return true;
    // Fallback when the regex misses: fold ğ to g, turn punctuation and digits into spaces and
    // collapse runs, e.g. "Digomo, aç!" becomes "digomo aç" and matches a stem plus a space.
    String low = t.toLowerCase(Locale.ROOT).replace('ğ', 'g');
    String norm = low.replaceAll("[^a-zçğıöşü\\s]", " ").replaceAll("\\s+", " ").trim();
    String[] base = {"digomo", "digoma", "digomu", "digomı", "digomi"};
    for (String b : base) {
      if (norm.equals(b) || norm.startsWith(b + " ")) return true;
    }
    for (String p : new String[] {"hey ", "selam ", "merhaba "}) {
      if (norm.startsWith(p + "digomo") || norm.startsWith(p + "digomu")) return true;
    }
    return false;
  }

  /**
   * With tolerantFirst the top result is returned trimmed with no wake test; otherwise the first
   * result passing looksLikeWake. A null or empty list, or a null top result, gives null.
   */
  static String pickWakeMatch(List<String> results, boolean tolerantFirst) {
    if (results == null || results.isEmpty()) return null;
    if (tolerantFirst) {
      String first = results.get(0);
      return first == null ? null : first.trim();
    }
    for (String r : results) {
      if (looksLikeWake(r)) return r.trim();
    }
    return null;
  }

  static long afterResultMs(boolean wake) {
    return wake ? 1_200L : 5_000L;
  }

  static long quietRestartMs(boolean wakeWordSession) {
    return wakeWordSession ? 400L : 6_000L;
  }
}
