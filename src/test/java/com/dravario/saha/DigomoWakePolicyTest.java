/*
 * Table tests for DigomoWakePolicy's pure rules: error classification by kind and streak, backoff
 * length, the watchdog verdict on a session, the precedence of the listening state and wake-word
 * matching.
 */
package com.dravario.saha;

import static com.dravario.saha.DigomoWakePolicy.ErrorAction.BACKOFF;
import static com.dravario.saha.DigomoWakePolicy.ErrorAction.BACKOFF_RECREATE;
import static com.dravario.saha.DigomoWakePolicy.ErrorAction.RESTART_QUIET;
import static com.dravario.saha.DigomoWakePolicy.ErrorAction.STOP_PERMISSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

/** The rules the wake listening rests on. */
public class DigomoWakePolicyTest {

    @Test
    public void errorsAreClassifiedByKindAndStreak() {
        // Rows are error code, current streak and expected action; NO_MATCH stays a quiet restart
        // even at streak 5, while NETWORK turns from BACKOFF at 2 to BACKOFF_RECREATE at 3.
        Object[][] cases = {   // error, streak, action
            {DigomoWakePolicy.E_NO_MATCH, 5, RESTART_QUIET},
            {DigomoWakePolicy.E_SPEECH_TIMEOUT, 1, RESTART_QUIET},
            {DigomoWakePolicy.E_PERMISSIONS, 1, STOP_PERMISSION},
            {DigomoWakePolicy.E_BUSY, 1, BACKOFF},
            {DigomoWakePolicy.E_CLIENT, 2, BACKOFF_RECREATE},
            {DigomoWakePolicy.E_SERVER_DISCONNECTED, 1, BACKOFF_RECREATE},
            {DigomoWakePolicy.E_LANGUAGE_UNAVAILABLE, 1, BACKOFF_RECREATE},
            {DigomoWakePolicy.E_HUNG, 1, BACKOFF_RECREATE},
            {DigomoWakePolicy.E_CREATE, 1, BACKOFF_RECREATE},
            {DigomoWakePolicy.E_NETWORK, 2, BACKOFF},
            {DigomoWakePolicy.E_NETWORK, 3, BACKOFF_RECREATE},
        };
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], DigomoWakePolicy.classify((Integer) c[0], (Integer) c[1]));
        }
    }

    @Test
    public void backoffDoublesFromTwoSecondsUpToAMinute() {
        // Streaks 0 and 1 both give 2000 ms and then the delay doubles, e.g. streak 5 gives 16
        // times 2000 = 32000; streak 6 would give 64000 and is capped at 60000.
        long[][] cases = {{0, 2000}, {1, 2000}, {2, 4000}, {5, 32000}, {6, 60000}, {40, 60000}};
        for (long[] c : cases) assertEquals(c[1], DigomoWakePolicy.backoffMs((int) c[0]));
    }

    @Test
    public void watchdogDecidesOnStopGraceSilenceAndSessionLength() {
        // Rows pin the limits: 7 s after a stop still waits but 8 s recreates, no callback by
        // 19999 ms waits but 20000 ms is hung, 30 s of callback silence recreates, and an active
        // session is force-stopped at 45 s but not at 44 s.
        long start = 100_000L;
        Object[][] cases = {   // now - start, got callback, last callback - start, stop sent - start, verdict
            {60_000L, true, 59_000L, 53_000L, DigomoWakePolicy.Watchdog.WAIT},
            {60_000L, true, 59_000L, 52_000L, DigomoWakePolicy.Watchdog.QUIET_RECREATE},
            {19_999L, false, 0L, -1L, DigomoWakePolicy.Watchdog.WAIT},
            {20_000L, false, 0L, -1L, DigomoWakePolicy.Watchdog.HUNG},
            {50_000L, true, 20_000L, -1L, DigomoWakePolicy.Watchdog.QUIET_RECREATE},
            {45_000L, true, 44_000L, -1L, DigomoWakePolicy.Watchdog.FORCE_STOP},
            {44_000L, true, 40_000L, -1L, DigomoWakePolicy.Watchdog.WAIT},
        };
        for (Object[] c : cases) {
            // A negative stop offset means no stop was sent and is passed as 0; the other offsets
            // are added to start.
            long stop = (Long) c[3] < 0 ? 0L : start + (Long) c[3];
            assertEquals(Arrays.toString(c), c[4], DigomoWakePolicy.watchdog(
                    start + (Long) c[0], start, (Boolean) c[1], start + (Long) c[2], stop));
        }
    }

    @Test
    public void stateFollowsItsPrecedence() {
        // OFF when the first argument is false with the rest set, PAUSED_BACKGROUND when only the
        // second is false, SPEAKING when the third is true despite a fourth of 5000, ERROR_BACKOFF
        // for a fourth of 1; a fourth of 0 with true gives LISTENING_COMMAND, and -300 with false
        // gives WAKE_ARMED.
        assertEquals("OFF", DigomoWakePolicy.state(false, true, true, 5000, true));
        assertEquals("PAUSED_BACKGROUND", DigomoWakePolicy.state(true, false, true, 5000, true));
        assertEquals("SPEAKING", DigomoWakePolicy.state(true, true, true, 5000, true));
        assertEquals("ERROR_BACKOFF", DigomoWakePolicy.state(true, true, false, 1, true));
        assertEquals("LISTENING_COMMAND", DigomoWakePolicy.state(true, true, false, 0, true));
        assertEquals("WAKE_ARMED", DigomoWakePolicy.state(true, true, false, -300, false));
    }

    @Test
    public void wakeWordMatching() {
        // Accepted forms include mixed case, a dotted capital İ, leading spaces, trailing words
        // and near spellings; a longer word, a prefixed word or the name after two other words is
        // refused.
        String[] wake = {"Digomo", "  hey digomu aç", "DİGOMO", "Digomo, aç", "selam digoma", "Merhaba Diğomı",
            "tayfun", "digom"};
        for (String t : wake) assertEquals(t, true, DigomoWakePolicy.looksLikeWake(t));
        String[] other = {null, "   ", "merhaba dünya", "digomolar", "adigomo", "tayfunlar", "hey selam digomo"};
        for (String t : other) assertEquals(t, false, DigomoWakePolicy.looksLikeWake(t));

        // pickWakeMatch returns the first hypothesis that looks like the wake word, trimmed; with
        // true it returns the top hypothesis trimmed whatever it says, and null when that
        // hypothesis or the list is null.
        assertEquals("hey digomo", DigomoWakePolicy.pickWakeMatch(Arrays.asList("hava", " hey digomo "), false));
        assertNull(DigomoWakePolicy.pickWakeMatch(Arrays.asList("hava", "yağmur"), false));
        assertEquals("hava nasıl", DigomoWakePolicy.pickWakeMatch(Arrays.asList(" hava nasıl", "digomo"), true));
        assertNull(DigomoWakePolicy.pickWakeMatch(Arrays.asList(null, "digomo"), true));
        assertNull(DigomoWakePolicy.pickWakeMatch(null, false));
    }
}
