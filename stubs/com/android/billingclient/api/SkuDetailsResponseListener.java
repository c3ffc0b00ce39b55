package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 2.x (not served here, and no store is reached).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
