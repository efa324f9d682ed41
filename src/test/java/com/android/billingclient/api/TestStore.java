package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code's hand on the billing stand-in's store: stocks its catalog, sets how it answers
 * connections and completes purchases. Use on the main thread.
 */
public final class TestStore {
    private TestStore() {
    }

    public static ProductDetails addProduct(String productId, String productType) {
        ProductDetails details = new ProductDetails(productId, productType);
        BillingClient.Store.catalog.add(details);
        return details;
    }

    /** How the store answers the next connections (OK after reset). */
    public static void setConnectionResult(int responseCode, String debugMessage) {
        BillingClient.Store.connectionResult = BillingClient.result(responseCode, debugMessage);
    }

    /**
     * The store completes a purchase: it becomes owned (replacing one with the same token) and is
     * reported with OK to the listener of the last built client, ending an open purchase flow.
     */
    public static void deliverPurchase(Purchase purchase) {
        BillingClient.Store.flowOpen = false;
        BillingClient.Store.removeOwned(purchase.getPurchaseToken());
        BillingClient.Store.owned.add(purchase);
        if (BillingClient.Store.lastListener != null) {
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            BillingClient.Store.lastListener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK, ""), purchases);
        }
    }

    /** Empties the catalog and the owned purchases, forgets the listener, connects OK again. */
    public static void reset() {
        BillingClient.Store.catalog.clear();
        BillingClient.Store.owned.clear();
        BillingClient.Store.lastListener = null;
        setConnectionResult(BillingClient.BillingResponseCode.OK, "");
        BillingClient.Store.flowOpen = false;
    }
}
