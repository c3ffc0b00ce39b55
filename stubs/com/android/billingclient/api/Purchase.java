package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 2.x. The billing stand-in never makes a Purchase: only a
 * test's own call to the constructor does.
 */
public class Purchase {

    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * Takes its state, token and acknowledgement directly, unlike the library's Purchase, which is
     * built from purchase JSON and a signature.
     */
    public Purchase(int purchaseState, String purchaseToken, boolean acknowledged) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
