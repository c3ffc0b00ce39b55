package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 2.x (not served here, and no store is reached).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
