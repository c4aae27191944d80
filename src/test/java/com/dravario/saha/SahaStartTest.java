package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SahaStartTest {

    @Test
    public void startsWithCapacitorStartPageAndPlugins() {
        Page page = Page.start();
        page.advance(3000);
        assertEquals("com.dravario.saha", page.activity.getPackageName());
        assertEquals("https://localhost", page.webView.getUrl());
        for (String p : new String[] {"SpeechDictate", "DigomoWake", "DigomoTts", "ThermalPrinter", "AppUpdate",
                "ScreenBrightness"}) {
            assertNotNull(p, page.activity.getBridge().getPlugin(p));
        }
        assertNull(page.activity.getBridge().getPlugin("VpnHelper"));
        assertNull(page.activity.getBridge().getPlugin("BirnetFtp"));
    }
}
