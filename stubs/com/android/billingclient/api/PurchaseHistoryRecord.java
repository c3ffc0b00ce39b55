package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 2.x: a past purchase; none is ever reported here.
 */
public class PurchaseHistoryRecord {
}
