/*
 * Checks the ScreenBrightness plugin through Page by reading the activity window's attributes back
 * after each call: the brightness override, the keep-screen-on flag and the turn-screen-on state.
 * Sun mode must remember the brightness the window had before it was turned on and put exactly
 * that back when it is turned off.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScreenBrightness from the page. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBrightnessTest {

    /**
     * Returns the data object without checking success, so a failed call surfaces as a
     * JSONException from the missing data key.
     */
    static JSONObject sunMode(Page page, String options) throws Exception {
        return page.call("ScreenBrightness", "setSunMode", options).getJSONObject("data");
    }

    static boolean keptOn(Window w) {
        return (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void sunModeSavesAndRestoresTheBrightness() throws Exception {
        Page page = Page.start();
        Window w = page.activity.getWindow();
        // Empty options turn sun mode on.
        JSONObject on = sunMode(page, "{}");
        assertTrue(on.getBoolean("enabled"));
        assertEquals(1.0, on.getDouble("brightness"), 0);
        assertEquals(1.0f, w.getAttributes().screenBrightness, 0);
        assertTrue(keptOn(w));
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
        assertTrue(page.call("ScreenBrightness", "getSunMode", "{}").getJSONObject("data").getBoolean("enabled"));

        // Turning it on a second time must not replace the saved value with 1.0: turning it off
        // afterwards still restores BRIGHTNESS_OVERRIDE_NONE and clears the keep-on flag.
        sunMode(page, "{\"enabled\":true}");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                sunMode(page, "{\"enabled\":false}").getDouble("brightness"), 1e-6);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, w.getAttributes().screenBrightness, 1e-6);
        assertFalse(keptOn(w));
        assertFalse(page.call("ScreenBrightness", "getSunMode", "{}").getJSONObject("data").getBoolean("enabled"));

        // A brightness set on the window before enabling is the value that disabling puts back.
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = 0.3f;
        w.setAttributes(lp);
        sunMode(page, "{\"enabled\":true}");
        sunMode(page, "{\"enabled\":false}");
        assertEquals(0.3f, w.getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void openDisplaySettings() throws Exception {
        Page page = Page.start();
        assertTrue(page.call("ScreenBrightness", "openDisplaySettings", "{}").getJSONObject("data").getBoolean("ok"));
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }
}
