package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd. Unloaded is what MobileAds hands out here: it
 * never loads, so isLoaded() is false and show() does nothing; the listener is kept.
 */
public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);

    class Unloaded implements RewardedVideoAd {
        private RewardedVideoAdListener listener;

        /**
         * This never calls the listener, while the library reports either loaded or failed to
         * load.
         */
        public void loadAd(String adUnitId, AdRequest adRequest) {
        }

        public boolean isLoaded() {
            return false;
        }

        public void show() {
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        public RewardedVideoAdListener getRewardedVideoAdListener() {
            return listener;
        }

        public void pause(Context context) {
        }

        public void resume(Context context) {
        }

        public void destroy(Context context) {
        }
    }
}
