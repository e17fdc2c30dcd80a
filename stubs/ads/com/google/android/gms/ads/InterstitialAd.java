// Stand-in for the ad service's interstitial (Google Mobile Ads), which cannot be had here.
// It never loads an ad: isLoaded() stays false and the listener's onAdLoaded is never called.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * loadAd ignores its request and makes no network call.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * show() does nothing here, while the library's interstitial shows a loaded ad full screen
     * over the app.
     */
    public void show() {
    }
}
