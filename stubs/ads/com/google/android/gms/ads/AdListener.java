// Stand-in for the ad service's listener (Google Mobile Ads): InterstitialAd here never calls it.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the library's AdListener also has failure, open and close
 * callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
