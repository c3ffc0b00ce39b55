package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 2.x: the store is never reached, so nothing is kept.
 */
public class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The token is dropped here; the library keeps it for the acknowledgement.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
