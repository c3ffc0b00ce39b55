package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 2.x: a response code.
 */
public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
