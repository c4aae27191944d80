package com.dravario.saha;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The started app as its web page sees it: calls go in through androidBridge.postMessage and the
 * answers and events come back through window.Capacitor.fromNative.
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private int nextId = 1;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
    }

    static Page start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts MainActivity as the launcher does, with the real bridge, in a fresh process. */
    static Page start(Intent intent) {
        newProcess();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
        page.idle();
        return page;
    }

    /** Robolectric keeps the app's statics from test to test; a new process starts without them. */
    private static void newProcess() {
        try {
            for (Class<?> c : new Class<?>[] {DigomoWakeEngine.class, DigomoTtsPlugin.class}) {
                Field f = c.getDeclaredField("sInstance");
                f.setAccessible(true);
                f.set(null, null);
            }
            Field speaking = DigomoTtsPlugin.class.getDeclaredField("sSpeaking");
            speaking.setAccessible(true);
            speaking.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DigomoWakeFgService.markStopping();
    }

    List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    String post(String plugin, String method, String options) {
        String id = "cb" + nextId++;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data | error}. */
    JSONObject call(String plugin, String method, String options) {
        return await(post(plugin, method, options));
    }

    /** The data of a successful answer. */
    static JSONObject data(JSONObject answer) throws JSONException {
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("data");
    }

    /** Waits for the answer. */
    JSONObject await(String id) {
        return until(() -> answers(id).isEmpty() ? null : answers(id).get(0));
    }

    /**
     * Waits until the app has done what {@code found} looks for; app time passes with the wait, as
     * plugin threads read the app's clock.
     */
    <T> T until(Supplier<T> found) {
        for (int i = 0; i < 4000; i++) {
            advance(10);
            T t = found.get();
            if (t != null) return t;
            sleep(10);
        }
        throw new AssertionError("the app did not get there");
    }

    /** Subscribes to a plugin event as the page does; its events come as answers to the id. */
    String listen(String plugin, String event) {
        return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Every answer the bridge sent for a callback id, oldest first. */
    List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts()) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
                if (id.equals(o.optString("callbackId"))) out.add(o);
            } catch (JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    /** Waits until the count-th event arrives for a listener; returns its data. */
    JSONObject awaitEvent(String listenerId, int count) {
        return until(() -> answers(listenerId).size() < count ? null
                : answers(listenerId).get(count - 1).optJSONObject("data"));
    }

    /** Goes to a page, then the app is left and brought back; returns the page it shows then. */
    String resumeOver(String url) {
        webView.loadUrl(url);
        controller.pause().resume();
        idle();
        return webView.getUrl();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given app time pass on the main looper. */
    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
