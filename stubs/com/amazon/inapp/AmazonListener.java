/*
 * Stand-in for the Amazon Appstore in-app purchasing callbacks (Amazon's purchasing service can't
 * be had here): how an Amazon purchase or inventory query ended, and a change of Amazon user.
 */
package com.amazon.inapp;

import com.amazon.device.iap.model.Product;

import java.util.Map;

public interface AmazonListener {
    void onAmazonPurchaseFinished(String sku, boolean purchased, int code, boolean isSubscription);

    void onAmazonQueryInventoryFinished(Map<String, Product> products, int code);

    void onAmazonUserChanged(String userId);
}
