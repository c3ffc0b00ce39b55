package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 2.x: a product's details; none is ever reported here.
 */
public class SkuDetails {

    private String sku;

    /**
     * Always null here, while the library returns the product ID.
     */
    public String getSku() {
        return sku;
    }
}
