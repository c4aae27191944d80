package com.dravario.saha;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dravario.saha.stubs.ShadowWebViewPackage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every script the app hands the WebView, so no answer or event is overwritten. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebViewPackage {

    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
