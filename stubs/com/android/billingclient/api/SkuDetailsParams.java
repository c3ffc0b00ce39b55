package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 2.x: the store is never reached, so nothing is kept.
 */
public class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
