/*
 * Drives SpeechDictate through Page and plays the recogniser by hand: the test finds the
 * recognise-speech intent the app started for a result, then feeds a result back through the
 * activity's shadow. Whether start first asks for RECORD_AUDIO depends on that permission being
 * granted before the call, so each test sets this up before posting. Answers to start arrive only
 * after the recogniser's result, so start is posted and its callback id awaited rather than called
 * directly.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** SpeechDictate from the page; the recogniser is an activity that answers with a result. */
@RunWith(RobolectricTestRunner.class)
public class SpeechDictateTest {

    @Test
    public void availableOnlyWhenARecogniserActivityExists() throws Exception {
        Page page = Page.start();
        // Before any resolver is registered nothing handles ACTION_RECOGNIZE_SPEECH, so available
        // is false; one ResolveInfo for that action is enough to make it true.
        assertFalse(page.call("SpeechDictate", "available", "{}").getJSONObject("data").getBoolean("available"));
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.voice";
        recogniser.activityInfo.name = "Recognizer";
        shadowOf(page.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        assertTrue(page.call("SpeechDictate", "available", "{}").getJSONObject("data").getBoolean("available"));
    }

    /** The recogniser activity the app started (the permission screen is skipped). */
    static ShadowActivity.IntentForResult recogniserOpened(Page page) {
        // Each poll consumes the next intent started for a result and discards any that is not the
        // recogniser; until keeps advancing app time until one appears or it gives up.
        return page.until(() -> {
            ShadowActivity.IntentForResult r = shadowOf(page.activity).getNextStartedActivityForResult();
            return r != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(r.intent.getAction()) ? r : null;
        });
    }

    @Test
    public void startPausesWakeListeningAndResolvesWithTheText() throws Exception {
        // With the microphone granted before start, no permission request comes first and the
        // recogniser opens directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page page = Page.start();
        String id = page.post("SpeechDictate", "start", "{\"prompt\":\"Endeksi söyleyin\"}");
        ShadowActivity.IntentForResult opened = recogniserOpened(page);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, opened.intent.getAction());
        assertEquals("tr-TR", opened.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Endeksi söyleyin", opened.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // While the recogniser is open, wake listening reports jsPaused.
        assertTrue(page.call("DigomoWake", "getState", "{}").getJSONObject("data").getBoolean("jsPaused"));

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("endeks bin iki yüz")));
        // From the result list, text is answered with the first entry and matches with the whole
        // list.
        shadowOf(page.activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        JSONObject data = page.await(id).getJSONObject("data");
        assertEquals("endeks bin iki yüz", data.getString("text"));
        assertEquals("[\"endeks bin iki yüz\"]", data.getJSONArray("matches").toString());
    }

    @Test
    public void cancelOrDeniedMicrophoneRejects() throws Exception {
        Page page = Page.start();
        String id = page.post("SpeechDictate", "start", "{}");
        // Without the permission, start asks for it; the test waits for the request, then denies
        // it by calling onRequestPermissionsResult as the system would.
        ShadowActivity.PermissionsRequest asked = page.until(() -> shadowOf(page.activity).getLastRequestedPermission());
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Mikrofon izni verilmedi.", page.await(id).getJSONObject("error").getString("message"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        id = page.post("SpeechDictate", "start", "{}");
        // A cancelled recogniser that returns no result intent rejects with its own message.
        shadowOf(page.activity).receiveResult(recogniserOpened(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals("İptal edildi veya ses alınamadı.", page.await(id).getJSONObject("error").getString("message"));
    }
}
