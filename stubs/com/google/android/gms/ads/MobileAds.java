/*
 * Stand-in for the Google Mobile Ads SDK, an ad service whose SDK with this method is not
 * served here. It only lets the app's code run: registering a web view does nothing.
 */
package com.google.android.gms.ads;

import android.webkit.WebView;

public class MobileAds {
    public static void registerWebView(WebView webView) {
    }
}
