package com.dravario.saha;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/**
 * The README's start command: starts MainActivity as the Android launcher would, lets 5 s of app
 * time pass and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Page page = Page.start();
        page.advance(5000);
        Field plugins = page.activity.getBridge().getClass().getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("package: " + page.activity.getPackageName());
        System.out.println("page:    " + page.webView.getUrl());
        System.out.println("plugins: " + new TreeSet<>(((Map<String, PluginHandle>) plugins.get(page.activity.getBridge())).keySet()));
    }
}
