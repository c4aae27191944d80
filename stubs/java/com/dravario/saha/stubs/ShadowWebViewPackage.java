package com.dravario.saha.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the installed WebView package, which Robolectric does not have: the bridge reads
 * its version to check that the WebView is recent enough.
 */
@Implements(WebView.class)
public class ShadowWebViewPackage extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "124.0.6367.82";
        return info;
    }
}
