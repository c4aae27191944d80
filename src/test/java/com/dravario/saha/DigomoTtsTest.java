/*
 * Robolectric tests for DigomoTts: a speak call settles only after the test fires the shadow
 * engine's init callback, and blank text is rejected.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DigomoTtsTest {

    /** Robolectric's TextToSpeech shadow stands for the engine: it reports ready when told. */
    static TextToSpeech engineReady(Page page) {
        TextToSpeech tts = page.until(ShadowTextToSpeech::getLastTextToSpeechInstance);
        // Reporting SUCCESS marks the plugin ready and runs the speak job it held in whenReady.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void speakReadsTheTextAndResolvesWhenDone() throws Exception {
        Page page = Page.start();
        // post returns an id without waiting, because the call cannot settle until the engine is
        // reported ready below.
        String id = page.post("DigomoTts", "speak", "{\"text\":\"Sayaç okundu\"}");
        TextToSpeech tts = engineReady(page);
        JSONObject answer = page.await(id);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("interrupted"));
        assertEquals("Sayaç okundu", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.forLanguageTag("tr-TR"), shadowOf(tts).getCurrentLanguage());
        // The speaking flag is false again once the only utterance has finished.
        assertFalse(DigomoTtsPlugin.speakingNow());
    }

    @Test
    public void emptyTextRejects() throws Exception {
        // Whitespace-only text is rejected before any engine is created.
        JSONObject answer = Page.start().call("DigomoTts", "speak", "{\"text\":\"  \"}");
        assertFalse(answer.getBoolean("success"));
    }
}
