/*
 * Drives the DigomoWake plugin through the page bridge under Robolectric. The page asks for
 * listening, the test starts the foreground service the engine requested and lets app time pass so
 * a recogniser session opens. Results and errors are then fed through the SpeechRecognizer shadow,
 * and the state, events, notifications and started activities are checked. The static helpers
 * build that setup for each test, and DigomoTtsTest.engineReady is reused to check that native
 * speech pauses listening.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DigomoWake called as the page calls it; Robolectric's SpeechRecognizer shadow stands for the recogniser. */
@RunWith(RobolectricTestRunner.class)
public class DigomoWakeTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantMic() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Android starts the service the engine asked for. */
    static ServiceController<DigomoWakeFgService> runService() {
        // Takes the next queued start request, checks that it targets DigomoWakeFgService, and
        // runs the service's create and first start command with it (startId 1).
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(DigomoWakeFgService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(DigomoWakeFgService.class, intent).create().startCommand(0, 1);
    }

    static JSONObject state(Page page) throws Exception {
        return page.call("DigomoWake", "getState", "{}").getJSONObject("data");
    }

    static ShadowSpeechRecognizer recognizer() {
        // The most recently created recogniser, so after the engine rebuilds a session this
        // returns the new one.
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("no recogniser session", r);
        return shadowOf(r);
    }

    static Bundle said(String... hypotheses) {
        // Hypotheses go in as given, and the plugin sees them in this order.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(hypotheses)));
        return b;
    }

    /** Granted microphone, listening wanted for u1, service running, first session open. */
    static Page listening() throws Exception {
        grantMic();
        Page page = Page.start();
        JSONObject r = page.call("DigomoWake", "setWanted", "{\"uid\":\"u1\",\"want\":true}");
        assertTrue(r.toString(), r.getBoolean("success"));
        runService();
        // The first recogniser session opens within 400 ms of the service running; engine reads
        // google while a session is live and idle between sessions.
        page.advance(400);
        assertEquals("google", state(page).getString("engine"));
        return page;
    }

    @Test
    public void setWantedStartsTheServiceAndARecogniserSession() throws Exception {
        grantMic();
        Page page = Page.start();
        // Subscribes before setWanted so every state event of the start is recorded.
        String states = page.listen("DigomoWake", "digomoWakeState");
        JSONObject r = page.call("DigomoWake", "setWanted", "{\"uid\":\"u1\",\"want\":true}");
        assertTrue(r.getJSONObject("data").getBoolean("want"));
        assertEquals("u1", r.getJSONObject("data").getString("uid"));

        ServiceController<DigomoWakeFgService> service = runService();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Digomo dinliyor", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Durdur", n.actions[0].title.toString());
        // The service runs in the foreground as a microphone service, with Durdur as its first
        // notification action.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());

        page.advance(400);
        assertEquals("tr-TR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The newest state event must already be WAKE_ARMED with the service marked running.
        JSONObject last = page.answers(states).get(page.answers(states).size() - 1).getJSONObject("data");
        assertEquals("WAKE_ARMED", last.getString("state"));
        assertTrue(last.getBoolean("fgRunning"));
        assertEquals("google", state(page).getString("engine"));
    }

    @Test
    public void wantIsKeptPerAccount() throws Exception {
        Page page = listening();
        // Want is stored per uid: switching to u2 shows u2's unset want, turns listening OFF and
        // stops the service, and switching back restores u1's true.
        JSONObject other = page.call("DigomoWake", "sync", "{\"uid\":\"u2\"}").getJSONObject("data");
        assertEquals("u2", other.getString("uid"));
        assertFalse(other.getBoolean("want"));
        assertEquals("OFF", other.getString("state"));
        assertEquals(DigomoWakeFgService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        JSONObject back = page.call("DigomoWake", "sync", "{\"uid\":\"u1\"}").getJSONObject("data");
        assertTrue(back.getBoolean("want"));

        // An empty uid counts as no account: the uid is dropped and want reads false.
        JSONObject out = page.call("DigomoWake", "sync", "{\"uid\":\"\"}").getJSONObject("data");
        assertFalse(out.has("uid"));
        assertFalse(out.getBoolean("want"));
    }

    @Test
    public void deniedMicrophoneRejectsAndIsRecorded() throws Exception {
        // No grantMic here, so startListening has to ask for RECORD_AUDIO through the activity.
        Page page = Page.start();
        String id = page.post("DigomoWake", "startListening", "{\"uid\":\"u1\"}");
        ShadowActivity.PermissionsRequest asked = page.until(() -> shadowOf(page.activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denial rejects the call with code MIC_PERMISSION, records mic_permission as the stop
        // reason, clears want and starts no service.
        JSONObject answer = page.await(id);
        assertFalse(answer.getBoolean("success"));
        assertEquals("MIC_PERMISSION", answer.getJSONObject("error").getString("code"));
        JSONObject s = state(page);
        assertEquals("mic_permission", s.getString("stoppedReason"));
        assertFalse(s.getBoolean("want"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void wakeWordResultsReachThePage() throws Exception {
        Page page = listening();
        String heard = page.listen("DigomoWake", "digomoHeard");
        // A result without the wake word raises no event and ends the session; the engine stays
        // idle until the restart, which has happened by 5000 ms.
        recognizer().triggerOnResults(said("merhaba dünya"));
        page.idle();
        assertTrue(page.answers(heard).isEmpty());
        assertEquals("idle", state(page).getString("engine"));
        page.advance(5000);
        assertEquals("google", state(page).getString("engine"));

        // Only the second hypothesis holds the wake word, and it is the one sent, unchanged, with
        // background false because the activity is resumed.
        recognizer().triggerOnResults(said("bugün hava", "Hey digomu aç"));
        JSONObject event = page.awaitEvent(heard, 1);
        assertEquals("Hey digomu aç", event.getString("text"));
        assertFalse(event.getBoolean("background"));
    }

    @Test
    public void recogniserErrorsBackOffAndRestartAsThePolicySays() throws Exception {
        Page page = listening();
        // NO_MATCH is a quiet restart: the state stays WAKE_ARMED, the streak stays 0, and the
        // session reopens after quietRestartMs(false).
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        JSONObject s = state(page);
        assertEquals("WAKE_ARMED", s.getString("state"));
        assertEquals(0, s.getInt("errorStreak"));
        page.advance(DigomoWakePolicy.quietRestartMs(false));
        assertEquals("google", state(page).getString("engine"));

        // NETWORK at streak 1 means a backoff of backoffMs(1) = 2000 ms: still idle at 1500 ms,
        // listening again at 2100 ms.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        s = state(page);
        assertEquals("ERROR_BACKOFF", s.getString("state"));
        assertEquals(1, s.getInt("errorStreak"));
        assertEquals(SpeechRecognizer.ERROR_NETWORK, s.getInt("lastError"));
        page.advance(1500);
        assertEquals("idle", state(page).getString("engine"));
        page.advance(600);
        assertEquals("google", state(page).getString("engine"));

        // A recogniser that never calls back is taken as hung after 20 s and rebuilt.
        SpeechRecognizer hung = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        page.advance(20000);
        assertTrue(shadowOf(hung).isDestroyed());
        s = state(page);
        // E_HUNG counts as an error, so together with the earlier network error the streak is 2.
        assertEquals(DigomoWakePolicy.E_HUNG, s.getInt("lastError"));
        assertEquals(2, s.getInt("errorStreak"));
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void inTheBackgroundAHeardWakeWordOpensTheAppOrAlerts() throws Exception {
        Page page = listening();
        String heard = page.listen("DigomoWake", "digomoHeard");
        // Pausing the activity puts the app in the background for the next results.
        page.controller.pause();

        // Overlay allowed: the app is brought forward and the page gets the word on resume.
        ShadowSettings.setCanDrawOverlays(true);
        recognizer().triggerOnResults(said("Digomo"));
        page.idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("digomo_wake", false));
        // While paused the word is held back; it is delivered once the activity resumes, flagged
        // as background.
        assertTrue(page.answers(heard).isEmpty());
        page.controller.resume();
        JSONObject event = page.awaitEvent(heard, 1);
        assertEquals("Digomo", event.getString("text"));
        assertTrue(event.getBoolean("background"));

        // No overlay, screen on: the wake alert notification, kept until the page acknowledges it.
        ShadowSettings.setCanDrawOverlays(false);
        page.controller.pause();
        // 5000 ms lets the session that ended on the previous result reopen before the next one.
        page.advance(5000);
        recognizer().triggerOnResults(said("Digomo"));
        // Read right after the result so the ack timestamps below fall on either side of the heard
        // time.
        long heardAt = ShadowSystem.currentTimeMillis();   // the app's clock
        page.idle();
        // Two notifications follow: the alert under id 7302 and the foreground notification
        // rewritten to offer opening the app.
        Notification alert = shadowOf(notifications()).getNotification(7302);
        assertEquals("Digomo sizi duydu — sorunuz kaydediliyor, cevap için dokunun",
                alert.extras.getString(Notification.EXTRA_TEXT));
        Notification fg = shadowOf(notifications()).getNotification(DigomoWakeFgService.NOTIF_ID);
        assertEquals("Digomo sizi duydu — açmak için dokunun", fg.extras.getString(Notification.EXTRA_TEXT));
        // An ack older than the heard time leaves the alert; one equal to it clears the alert,
        // here with ts sent as a string.
        page.call("DigomoWake", "ackHeard", "{\"ts\":" + (heardAt - 1) + "}");
        assertNotNull(shadowOf(notifications()).getNotification(7302));
        page.call("DigomoWake", "ackHeard", "{\"ts\":\"" + heardAt + "\"}");
        assertNull(shadowOf(notifications()).getNotification(7302));

        // The second hearing, with the activity still paused and no overlay, has not raised a page
        // event.
        assertEquals(1, page.answers(heard).size());
    }

    @Test
    public void pageControlsPauseAcceptAnyStopAndLogout() throws Exception {
        Page page = listening();
        String heard = page.listen("DigomoWake", "digomoHeard");
        // pauseListening sets jsPaused and closes the session at once; resumeListening reopens it
        // within 300 ms.
        JSONObject s = page.call("DigomoWake", "pauseListening", "{}").getJSONObject("data");
        assertTrue(s.getBoolean("jsPaused"));
        assertEquals("idle", s.getString("engine"));
        page.call("DigomoWake", "resumeListening", "{}");
        page.advance(300);
        assertEquals("google", state(page).getString("engine"));

        // Enabling acceptAny moves the state to LISTENING_COMMAND.
        page.call("DigomoWake", "setAcceptAny", "{\"enabled\":true}");
        assertEquals("LISTENING_COMMAND", state(page).getString("state"));
        // Disabling with reason speak leaves acceptAny on, which is why the plain phrase below
        // still reaches the page; the disable without a reason clears it.
        page.call("DigomoWake", "setAcceptAny", "{\"enabled\":false,\"reason\":\"speak\"}");
        assertTrue(state(page).getBoolean("acceptAny"));
        recognizer().triggerOnResults(said("yarın hava nasıl"));
        assertEquals("yarın hava nasıl", page.awaitEvent(heard, 1).getString("text"));
        page.call("DigomoWake", "setAcceptAny", "{\"enabled\":false}");
        assertFalse(state(page).getBoolean("acceptAny"));

        assertEquals("WAKE_ARMED", page.call("DigomoWake", "getListenHealth", "{}").getJSONObject("data").getString("state"));
        // stopListening turns listening OFF and clears want but keeps the uid; logout then drops
        // the uid.
        s = page.call("DigomoWake", "stopListening", "{}").getJSONObject("data");
        assertEquals("OFF", s.getString("state"));
        assertFalse(s.getBoolean("want"));
        assertEquals("u1", s.getString("uid"));
        s = page.call("DigomoWake", "logout", "{}").getJSONObject("data");
        assertFalse(s.has("uid"));
    }

    @Test
    public void settingsScreensOpenFromThePage() throws Exception {
        Page page = Page.start();
        // Rows are method, arguments and the settings action it must open; without which,
        // openWakePermission opens the full-screen intent screen.
        String[][] cases = {
            {"openWakePermission", "{\"which\":\"overlay\"}", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"openWakePermission", "{}", "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"},
            {"requestBatteryOptimizationExemption", "{}", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        };
        for (String[] c : cases) {
            assertTrue(page.call("DigomoWake", c[0], c[1]).getBoolean("success"));
            Intent opened = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(c[2], opened.getAction());
            // Every screen opens for this app's own package.
            assertEquals("package:com.dravario.saha", opened.getDataString());
        }
    }

    @Test
    public void durdurInTheNotificationStopsListening() throws Exception {
        grantMic();
        Page page = Page.start();
        String stopped = page.listen("DigomoWake", "digomoWakeStopped");
        page.call("DigomoWake", "setWanted", "{\"uid\":\"u1\",\"want\":true}");
        ServiceController<DigomoWakeFgService> service = runService();
        page.advance(400);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The Durdur action's pending intent is unwrapped and delivered to the service as its
        // second start command.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        page.idle();
        // The stop is reported as an event with reason notification, the service stops itself, and
        // the state is OFF with the engine idle.
        assertEquals("notification", page.awaitEvent(stopped, 1).getString("reason"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        JSONObject s = state(page);
        assertEquals("OFF", s.getString("state"));
        assertEquals("notification", s.getString("stoppedReason"));
        assertEquals("idle", s.getString("engine"));
    }

    @Test
    public void digomoTtsSpeechPausesListening() throws Exception {
        Page page = listening();
        // Subscribed after setup, so only the states caused by the speech are collected.
        String states = page.listen("DigomoWake", "digomoWakeState");
        String id = page.post("DigomoTts", "speak", "{\"text\":\"Sayaç kaydedildi\"}");
        DigomoTtsTest.engineReady(page);
        assertTrue(page.await(id).getBoolean("success"));
        // 700 ms after the speech ends the session has reopened, and the states seen are SPEAKING
        // then WAKE_ARMED.
        page.advance(700);
        List<String> seen = new ArrayList<>();
        for (JSONObject e : page.answers(states)) seen.add(e.getJSONObject("data").getString("state"));
        assertEquals(Arrays.asList("SPEAKING", "WAKE_ARMED"), seen);
        assertEquals("google", state(page).getString("engine"));

        // Stopped from native code (the 'Dur' word) while speaking.
        String second = page.post("DigomoTts", "speak", "{\"text\":\"Uzun bir cevap\"}");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time, sleeping 5 ms whenever it is empty, for up to
        // 2000 rounds, until the second speak job has started speaking, so stopFromNative has
        // something to stop.
        for (int i = 0; i < 2000 && !DigomoTtsPlugin.speakingNow(); i++) {
            if (main.isIdle()) Page.sleep(5);
            else main.runOneTask();
        }
        // stopFromNative posts stopAll, which stops the engine and resolves the pending call with
        // interrupted true.
        DigomoTtsPlugin.stopFromNative();
        assertTrue(page.await(second).getJSONObject("data").getBoolean("interrupted"));
        assertFalse(DigomoTtsPlugin.speakingNow());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }
}
