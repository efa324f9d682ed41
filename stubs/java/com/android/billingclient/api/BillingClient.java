// Stand-in for Google Play Billing's BillingClient: the device's Play Store connects OK but has
// nothing to say. Its catalog is empty, nothing is owned, and a launched purchase flow ends
// unpaid (USER_CANCELED). Results are posted to the main looper, as the real client delivers them.
// Only test code may stock the store (the tests' TestStore).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /**
     * The store's side: its catalog, the owned purchases and the purchase update channel. Empty
     * on the host; only test code (TestStore, among the tests) stocks it or completes a purchase.
     */
    static final class Store {
        static final List<ProductDetails> catalog = new ArrayList<ProductDetails>();
        static final List<Purchase> owned = new ArrayList<Purchase>();
        static PurchasesUpdatedListener lastListener;
        static BillingResult connectionResult = result(BillingResponseCode.OK, "");
        static boolean flowOpen;

        static ProductDetails product(String productId) {
            for (ProductDetails details : catalog) {
                if (details.getProductId().equals(productId)) {
                    return details;
                }
            }
            return null;
        }

        static Purchase removeOwned(String token) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(token)) {
                    return owned.remove(i);
                }
            }
            return null;
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            // Each build replaces the store's single shared listener, so purchase updates from the
            // store reach only the most recently built client; the real library keeps no listener
            // shared between clients.
            Store.lastListener = listener;
            return new BillingClient(listener);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    /**
     * The connection answer is read from the store's connectionResult instead of a bound Play
     * service, and onBillingServiceDisconnected is never called here, whereas the real client
     * calls it when its service connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        if (state == CONNECTED) {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        } else if (state == CLOSED) {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance."));
        } else if (state == DISCONNECTED) {
            state = CONNECTING;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTING) {
                        BillingResult answer = Store.connectionResult;
                        state = answer.getResponseCode() == BillingResponseCode.OK ? CONNECTED : DISCONNECTED;
                        stateListener.onBillingSetupFinished(answer);
                    }
                }
            });
        }
    }

    public void endConnection() {
        state = CLOSED;
    }

    /**
     * The feature argument is ignored: a connected client reports OK for any feature, whereas the
     * real client answers according to what the device's Play Store supports.
     */
    public BillingResult isFeatureSupported(@FeatureType String feature) {
        return isReady() ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        if (isReady()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = Store.product(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found));
            }
        });
    }

    /** Nobody pays on the host: a launched flow is cancelled by the user (unless a test delivers a purchase first). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument is never used and no purchase screen appears, unlike the real
        // client, which shows the Play purchase screen over that activity.
        if (!isReady()) {
            return disconnected();
        }
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            if (Store.product(productParams.productDetails.getProductId()) == null) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
            }
        }
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Store.flowOpen = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!Store.flowOpen) {
                    return;
                }
                Store.flowOpen = false;
                boolean alreadyOwned = false;
                for (Purchase purchase : Store.owned) {
                    alreadyOwned |= purchase.getSkus().contains(productId);
                }
                listener.onPurchasesUpdated(alreadyOwned ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
                        : result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                if (!isReady()) {
                    result = disconnected();
                } else if (Store.removeOwned(params.getPurchaseToken()) != null) {
                    result = result(BillingResponseCode.OK, "");
                } else {
                    result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
                }
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                Purchase purchase = isReady() ? Store.removeOwned(params.getPurchaseToken()) : null;
                if (!isReady()) {
                    result = disconnected();
                } else if (purchase != null) {
                    Store.owned.add(purchase.acknowledged());
                    result = result(BillingResponseCode.OK, "");
                } else {
                    result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
                }
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<Purchase>();
                if (isReady()) {
                    for (Purchase purchase : Store.owned) {
                        ProductDetails details = Store.product(purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0));
                        // A purchase whose product is missing from the catalog counts as in-app
                        // here; the real client gets the purchases of the requested type from Play
                        // rather than from a catalog lookup.
                        String type = details != null ? details.getProductType() : ProductType.INAPP;
                        if (type.equals(params.productType)) {
                            purchases.add(purchase);
                        }
                    }
                }
                responseListener.onQueryPurchasesResponse(isReady() ? result(BillingResponseCode.OK, "") : disconnected(), purchases);
            }
        });
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    static BillingResult result(int code, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debugMessage).build();
    }
}
