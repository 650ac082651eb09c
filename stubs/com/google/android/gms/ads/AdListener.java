package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener; with no ad network, no ad is ever loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
