package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 2.x (not served here, and no store is reached).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
