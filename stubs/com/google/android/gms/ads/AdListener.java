package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: callbacks with empty bodies.
 */
public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
