/*
 * Wraps the Play Billing client in a main-thread singleton that connects with retries and then
 * runs product queries, purchases, consumes, acknowledges and purchase loads one at a time. Each
 * public call wraps its work in a Request and posts it to the main looper. executeNextRequest
 * starts the head of the queue only when the client exists, is ready and nothing else is running,
 * and each request must end in completeRequest to let the next one start. Purchase results arrive
 * in onPurchasesUpdated, go through processPurchases and reach the current IAP listener. create
 * must come first, since queued requests wait until its connection succeeds.
 */
package com.drarovex.iab;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.drarovex.activity.VerdeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener in create, so billing-flow results come back
 * through onPurchasesUpdated on this same instance.
 */
public class InAppBilling implements PurchasesUpdatedListener {
    /**
     * Receives the outcome of create; setupFailure is also reused when a product query fails.
     */
    public interface InAppBillingSetupListener {
        void setupSucceeded();
        void setupFailure(String error);
    }

    public interface InAppBillingProductRequestListener {
        void onProductRequestFinished(ProductDetails[] products);
    }

    /**
     * Receives one iapCompleted per purchased product id, or iapFailed with a request tag and a
     * readable error.
     */
    public interface InAppBillingIAPListener {
        void iapCompleted(String sku, String purchaseToken, long purchaseTime, String orderId, String originalJson, String signature, boolean allowVerificationRetry);
        void iapFailed(String tag, String error);
    }

    public interface InAppBillingQueryPurchasesListener {
        void queryPurchasesCompleted(boolean hasPurchases);
    }

    public interface InAppBillingConsumeUnownedPurchasesListener {
        void consumeUnconsumedPurchasesCompleted();
    }

    private static final String TAG = "InAppBilling";
    /**
     * With a count of 10 the first ten service failures each schedule a reconnect, and the
     * eleventh reports setupFailure.
     */
    private static final int CONNECTION_RETRY_COUNT = 10;
    private static final int CONNECTION_RETRY_DELAY_MS = 1000;
    private static final String SETUP_TAG = "Setup";
    private static final String PURCHASE_TAG = "Purchase";
    private static final String CONSUME_TAG = "Consume";
    private static final String ACKNOWLEDGE_TAG = "Acknowledge";
    private static final String LOAD_TAG = "Load";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static InAppBilling instance;
    private BillingClient billingClient;
    private InAppBillingSetupListener mBillingLifecycleListener;
    private InAppBillingIAPListener mIAPCompletionListener;
    /**
     * Reconnect attempts still allowed. create and a successful setup set it back to the full
     * count, and destroy sets it to -1 so that later disconnects neither retry nor report.
     */
    private int retryConnection;
    /**
     * True between a successful launchBillingFlow and the next onPurchasesUpdated; during that
     * span the purchase request stays open and the queue waits.
     */
    private boolean purchasing;
    /**
     * Set while a request is running; at most one request runs at a time.
     */
    private boolean executingRequest;
    /**
     * FIFO queue of pending requests, used only on the main thread.
     */
    private List<Request> requests = new LinkedList<Request>();
    /**
     * Product details keyed by product id. It accumulates across product queries and is read by
     * purchaseProduct and isSubscription.
     */
    private Map<String, ProductDetails> products = new HashMap<String, ProductDetails>();
    /**
     * Owned purchases gathered by the latest loadOwnedPurchases; consumeOwnedPurchases reads it.
     */
    private List<Purchase> mUnconsumedPurchases = new LinkedList<Purchase>();
    /**
     * Tokens of purchased but unacknowledged purchases, added by processPurchases and removed
     * after each consume or acknowledge response.
     */
    private Set<String> unacknowledgedPurchaseTokens = new HashSet<String>();

    private InAppBilling() {
    }

    private static VerdeActivity getActivity() {
        return VerdeActivity.getActivity();
    }

    public static synchronized InAppBilling getInstance() {
        if (instance == null) {
            instance = new InAppBilling();
        }
        return instance;
    }

    /**
     * Runs only while no client exists, so the listener is kept from the first call. If building
     * throws, setupFailure is reported and connect then does nothing, because billingClient is
     * still null.
     */
    public void create(InAppBillingSetupListener listener) {
        checkOnMainThread();
        if (billingClient == null) {
            mBillingLifecycleListener = listener;
            retryConnection = CONNECTION_RETRY_COUNT;
            try {
                PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build();
                billingClient = BillingClient.newBuilder(getActivity())
                        .setListener(this)
                        .enablePendingPurchases(pendingPurchasesParams)
                        .build();
            }
            catch (Exception e) {
                mBillingLifecycleListener.setupFailure("Build exception: " + e.getMessage());
            }
            connect();
        }
    }

    /**
     * Acts only when the client is ready. The -1 retry count keeps retryConnect from rescheduling
     * or reporting after endConnection.
     */
    public void destroy() {
        checkOnMainThread();
        if (billingClient != null && billingClient.isReady()) {
            retryConnection = -1;
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Does nothing while the client is null or already ready, so a delayed retry that finds a
     * connection in place does not reconnect.
     */
    private void connect() {
        checkOnMainThread();
        if (billingClient != null && !billingClient.isReady()) {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // A new connection clears both flags, so a request left in flight by a
                        // disconnect no longer blocks the queue. The retry budget is restored, and
                        // any requests queued meanwhile start running.
                        if (isSuccess(billingResult)) {
                            purchasing = false;
                            executingRequest = false;
                            retryConnection = CONNECTION_RETRY_COUNT;
                            mBillingLifecycleListener.setupSucceeded();
                            executeNextRequest();
                        } else if (isServiceError(billingResult)) {
                            retryConnect(getError(billingResult));
                        } else {
                            mBillingLifecycleListener.setupFailure(getError(billingResult));
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        retryConnect("Billing service disconnected");
                    }
                });
            } catch (Exception e) {
                retryConnect("Connect exception: " + e.getMessage());
            }
        }
    }

    /**
     * new Handler() binds to the current looper, which is the main one when checkOnMainThread
     * holds. At -1, set by destroy, neither branch runs.
     */
    private void retryConnect(String error) {
        checkOnMainThread();
        if (retryConnection > 0) {
            retryConnection--;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, CONNECTION_RETRY_DELAY_MS);
        } else if (retryConnection == 0) {
            mBillingLifecycleListener.setupFailure(error);
        }
    }

    /**
     * Queries in-app products first and then subscriptions, one after the other inside a single
     * request. The listener is called only if the map holds at least one product, and it receives
     * every product collected so far, including those from earlier calls.
     */
    public void requestProductData(final String[] inAppIAPItems, final String[] subsIAPItems, final InAppBillingProductRequestListener listener) {
        Request request = new Request() {
            @Override
            public String tag() {
                return SETUP_TAG;
            }

            @Override
            public void run() {
                querySkuDetailsAsync(BillingClient.ProductType.INAPP, inAppIAPItems, new Runnable() {
                    @Override
                    public void run() {
                        // Now query the subs product details.
                        querySkuDetailsAsync(BillingClient.ProductType.SUBS, subsIAPItems, new Runnable() {
                            @Override
                            public void run() {
                                completeRequest();
                                if (products.size() > 0) {
                                    listener.onProductRequestFinished(products.values()
                                            .toArray(new ProductDetails[0]));
                                }
                            }
                        });
                    }
                });
            }
        };
        sendRequest(request);
    }

    /**
     * An empty id array skips the query and runs completion at once. For example,
     * requestProductData with no subscription ids still finishes after the in-app query.
     */
    private void querySkuDetailsAsync(@BillingClient.ProductType final String productType, final String[] iapItems, final Runnable completion) {

        final List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();

        for (String item : iapItems) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(productType)
                    .build();
            productList.add(product);
        }
        if (iapItems.length == 0) {
            completion.run();
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        // process returned productDetailsList
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && isSuccess(billingResult)) {
                            // An empty result on success is only logged, and completion still
                            // runs, so the next step goes ahead.
                            if (queryProductDetailsResult.getProductDetailsList() != null && !queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                                for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {
                                    products.put(productDetails.getProductId(), productDetails);
                                }
                            } else {
                                Log.e("product data", "fail to load the product id");
                            }
                            completion.run();
                        } else {
                            // On failure completion is not run: the request is closed here, and
                            // the later query and the product listener are skipped.
                            mBillingLifecycleListener.setupFailure(getError(billingResult));
                            completeRequest();
                        }
                    }
                }
        );
    }

    /**
     * The listener is stored when the call is made, not when the request runs. Any later
     * purchaseProduct or consumeOwnedPurchases call therefore replaces it for all pending
     * callbacks.
     */
    public void purchaseProduct(final String iapItem, InAppBillingIAPListener listener) {
        mIAPCompletionListener = listener;
        Request request = new Request() {
            @Override
            public String tag() {
                return PURCHASE_TAG;
            }

            @Override
            public void run() {
                // Only products already loaded by requestProductData can be bought; an unknown id
                // fails right away.
                ProductDetails productDetails = products.get(iapItem);
                if (productDetails == null) {
                    if (mIAPCompletionListener != null) {
                        mIAPCompletionListener.iapFailed(tag(), "No product with ID: " + iapItem);
                    }
                    completeRequest();
                    return;
                }

                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS) && !isSubscriptionSupported(tag())) {
                    if (mIAPCompletionListener != null) {
                        mIAPCompletionListener.iapFailed(tag(), "Subscription function is not supported in the current Google Play Store. Please upgrade and purchase again: " + iapItem);
                    }
                    completeRequest();
                    return;
                }

                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build();

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
                productDetailsParamsList.add(productDetailsParams);

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // Launch the billing flow
                BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), params);

                // On a successful launch the request stays open, and onPurchasesUpdated completes
                // it once the flow returns.
                if (isSuccess(billingResult)) {
                    purchasing = true;
                } else {
                    if (mIAPCompletionListener != null) {
                        mIAPCompletionListener.iapFailed(tag(), getError(billingResult));
                    }
                    completeRequest();
                }
            }
        };
        sendRequest(request);
    }

    public void consumePurchase(final String purchaseToken) {
        Request request = new Request() {
            @Override
            public String tag() {
                return CONSUME_TAG;
            }

            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                // The callback's purchaseToken parameter hides the captured one; both carry the
                // token that was consumed.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (!isSuccess(billingResult)) {
                            // A failure on a token still in the set is logged with its error. An
                            // untracked token is logged as a double consume.
                            if (unacknowledgedPurchaseTokens.contains(purchaseToken)) {
                                logFailure(tag(), getError(billingResult));
                            } else {
                                // The token is no longer tracked, so this is a double consume call.
                                logFailure(tag(), "Double consume called - attempt to consume a purchase that is already consumed");
                            }
                        }
                        // The token is dropped whether or not the consume worked, so a later
                        // acknowledge of it is skipped.
                        unacknowledgedPurchaseTokens.remove(purchaseToken);
                        completeRequest();
                    }
                });
            }
        };
        sendRequest(request);
    }

    /**
     * Only tokens recorded by processPurchases are acknowledged. Already acknowledged or consumed
     * tokens finish the request without a call.
     */
    public void acknowledgePurchase(final String purchaseToken) {
        sendRequest(new Request() {
            @Override
            public String tag() {
                return ACKNOWLEDGE_TAG;
            }

            @Override
            public void run() {
                // Only acknowledge if there is an unacknowledged purchase token saved.
                if (!unacknowledgedPurchaseTokens.contains(purchaseToken)) {
                    completeRequest();
                    return;
                }

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (!isSuccess(billingResult)) {
                                    logFailure(tag(), getError(billingResult));
                                }
                                // Removed even on failure, so each token gets at most one
                                // acknowledge attempt.
                                unacknowledgedPurchaseTokens.remove(purchaseToken);
                                completeRequest();
                            }
                        });
            }
        });
    }

    /**
     * Clears the previous load, then queries in-app purchases and, if the store supports them,
     * subscriptions. The listener receives true when either query added any purchase.
     */
    public void loadOwnedPurchases(final InAppBillingQueryPurchasesListener listener) {
        sendRequest(new Request() {
            @Override
            public String tag() {
                return LOAD_TAG;
            }

            @Override
            public void run() {
                mUnconsumedPurchases.clear();
                queryPurchasesAsync(tag(), BillingClient.ProductType.INAPP, new Runnable() {
                    @Override
                    public void run() {
                        if (isSubscriptionSupported(tag())) {
                            queryPurchasesAsync(tag(), BillingClient.ProductType.SUBS, new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        // Reports whether the store owns any purchases now.
                                        listener.queryPurchasesCompleted(mUnconsumedPurchases.size() > 0);
                                    }
                                    completeRequest();
                                }
                            });
                        } else {
                            if (listener != null) {
                                listener.queryPurchasesCompleted(mUnconsumedPurchases.size() > 0);
                            }
                            completeRequest();
                        }
                    }
                });
            }
        });
    }

    /**
     * Makes no billing call itself. It runs processPurchases over the purchases from the last
     * loadOwnedPurchases, reports each purchased product id to iapListener with verification retry
     * off, and then tells consumeListener it is done, all inside one request.
     */
    public void consumeOwnedPurchases(InAppBillingIAPListener iapListener, final InAppBillingConsumeUnownedPurchasesListener consumeListener) {
        mIAPCompletionListener = iapListener;
        sendRequest(new Request() {
            @Override
            public String tag() {
                return CONSUME_TAG;
            }

            @Override
            public void run() {
                consumeUnclaimedPurchases(tag(), false);
                consumeListener.consumeUnconsumedPurchasesCompleted();
                completeRequest();
            }
        });
    }

    private void queryPurchasesAsync(final String tag, @BillingClient.ProductType String productType, final Runnable onComplete) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(
                params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // An empty list is only logged, even on a successful result. Non-empty
                        // successful results are added to this load's list.
                        if (purchases.isEmpty()) {
                            logFailure(tag, "No purchases result");
                        } else if (isSuccess(billingResult)) {
                            // Purchases are appended, so the in-app and subscription results of
                            // one load end up in the same list.
                            mUnconsumedPurchases.addAll(purchases);
                        } else {
                            logFailure(tag, getError(billingResult));
                        }
                        onComplete.run();
                    }
                }
        );
    }

    /**
     * Reports all loaded purchases through processPurchases and logs an error only when none of
     * them was in the purchased state.
     */
    private void consumeUnclaimedPurchases(final String tag, boolean checkSubsStatus) {
        Set<String> skuSet = new HashSet<String>();
        // First process the unclaimed purchases.
        if (mUnconsumedPurchases.size() > 0) {
            String[] error = new String[1];
            if (!processPurchases(mUnconsumedPurchases, error, false, true)) {
                logFailure(tag, error[0]);
            }
            for (Purchase purchase : mUnconsumedPurchases) {
                for (String sku : purchase.getSkus()) {
                    // Keeps the last dot-separated part of each product id; for example
                    // "com.example.gold" becomes "gold".
                    String[] splits = sku.split("\\.");
                    skuSet.add(splits[splits.length - 1]);
                }
            }
        }
        if (checkSubsStatus) {
            String[] skusArray = skuSet.toArray(new String[skuSet.size()]);
        }
    }

    /**
     * Asks the live client each time and logs the failure under the caller's tag when
     * subscriptions are not available.
     */
    private boolean isSubscriptionSupported(final String tag) {
        BillingResult featureSupport = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (isSuccess(featureSupport)) {
            return true;
        }
        logFailure(tag, getError(featureSupport));
        return false;
    }

    /**
     * Returns false for ids that are not in the product map.
     */
    private boolean isSubscription(String sku) {
        ProductDetails productDetails = products.get(sku);
        return productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.SUBS);
    }

    /**
     * Handle a list of the purchase
     * @param purchases List of acquired purchases.
     * @param error String array of length 1 that will be set to an error string on failure.
     * @param allowVerificationRetry True to enable retrying verification
     * @param logUnconsumed True to log the products that are neither subscriptions nor in "isAutoRenewing" state
     * @return true if at least one purchase was completed; the error array will be populated on failure.
     */
    private boolean processPurchases(List<Purchase> purchases, String[] error, boolean allowVerificationRetry, boolean logUnconsumed) {
        // success becomes true as soon as any purchase is PURCHASED, while error keeps only the
        // last pending or unknown state. For example, [PURCHASED, PENDING] returns true with
        // error[0] = "PENDING", and both callers then ignore that error.
        boolean success = false;

        for (Purchase purchase : purchases) {
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    success = true;
                    if (!purchase.isAcknowledged()) {
                        // Recorded so that acknowledgePurchase and consumePurchase later know this
                        // token still needs handling.
                        unacknowledgedPurchaseTokens.add(purchase.getPurchaseToken());
                    }
                    // A purchase with several product ids yields one iapCompleted per id, each
                    // with the same token, time and order id.
                    for (String sku : purchase.getSkus()) {
                        if (logUnconsumed && !isSubscription(sku) && !purchase.isAutoRenewing()) {
                            logFailure("Restore", String.format("Incomplete purchase: %s", sku));
                        }
                        if (mIAPCompletionListener != null) {
                            mIAPCompletionListener.iapCompleted(sku, purchase.getPurchaseToken(), purchase.getPurchaseTime(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), allowVerificationRetry);
                        }
                    }
                    break;
                case Purchase.PurchaseState.PENDING:
                    error[0] = "PENDING";
                    break;
                default:
                    error[0] = "Unknown purchase state: " + purchase.getPurchaseState();
                    break;
            }
        }
        return success;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // Example: a user cancel gives a non-OK result, so error becomes "USER_CANCELED", plus the
        // debug message if there is one, and iapFailed is called. An OK result with only pending
        // purchases fails with "PENDING".
        boolean success = false;
        String error = null;
        if (isSuccess(billingResult)) {
            if (purchases != null && purchases.size() > 0) {
                String[] errorBuffer = new String[1];
                success = processPurchases(purchases, errorBuffer, true, false);
                error = errorBuffer[0];
            } else {
                error = "No purchase list";
            }
        } else {
            error = getError(billingResult);
        }
        if (!success) {
            if (mIAPCompletionListener != null) {
                mIAPCompletionListener.iapFailed(PURCHASE_TAG, error);
            }
        }
        // Only a flow started by purchaseProduct sets purchasing. Updates that arrive at other
        // times still notify the listener but do not close whatever request is running.
        if (purchasing) {
            purchasing = false;
            completeRequest();
        }
    }

    private void logFailure(String tag, String error) {
        android.util.Log.e(tag, error);
    }

    /**
     * A null result counts as failure.
     */
    private static boolean isSuccess(BillingResult billingResult) {
        return billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private static boolean isServiceError(BillingResult billingResult) {
        if (billingResult != null) {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    return true;
            }
        }
        return false;
    }

    /**
     * Maps the response code to its constant name and appends any debug text. For example, ERROR
     * with the debug message "Timeout" gives "ERROR: Timeout", and a null result gives "No billing
     * result".
     */
    private static String getError(BillingResult billingResult) {
        if (billingResult == null) {
            return "No billing result";
        }
        String error;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                error = "OK";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                error = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                error = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                error = "ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                error = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                error = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                error = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                error = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                error = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                error = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                error = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                error = "USER_CANCELED";
                break;
            default:
                error = "UNKNOWN";
                break;
        }
        String debug = billingResult.getDebugMessage();
        if (debug != null && debug.length() > 0) {
            error = error + ": " + debug;
        }
        return error;
    }

    /**
     * Failures are only logged via Log.wtf; the caller keeps running either way.
     */
    private static void assertMsg(boolean assertion, String error) {
        if (!assertion) {
            Log.wtf(TAG, error);
        }
    }

    /**
     * Only logs when called off the main thread; it does not stop the call.
     */
    private static void checkOnMainThread() {
        assertMsg(Looper.getMainLooper().getThread() == Thread.currentThread(), "Not on main thread");
    }

    /**
     * Always queues the runnable on the main looper, even when called from the main thread, so it
     * runs after the current callback returns.
     */
    private static void postOnMainThread(Runnable runnable) {
        (new Handler(Looper.getMainLooper())).post(runnable);
    }

    /**
     * We create a simple "Request" system to ensure all purchasing calls wait until a connection is
     * established and responded to before doing anything else. This serializes the purchasing changes
     * so that only one thing is in-flight at a time.
     */
    private interface Request extends Runnable {
        /**
         * Label used in log entries and in iapFailed callbacks for this request.
         */
        String tag();
    }

    /**
     * Adding to the queue and starting it both happen on the main thread, so callers on any thread
     * share the queue without locking.
     */
    private void sendRequest(final Request request) {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                requests.add(request);
                executeNextRequest();
            }
        });
    }

    private void executeNextRequest() {
        checkOnMainThread();
        // Requests wait in the queue until the client is connected and ready; a successful connect
        // calls this again to drain them.
        if (billingClient != null && billingClient.isReady() && !executingRequest && requests.size() > 0) {
            Request request = requests.remove(0);
            executingRequest = true;
            try {
                // An exception from run is logged under the request's tag.
                request.run();
            } catch (Exception e) {
                logFailure(request.tag(), "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Starting the next request is posted rather than called directly, so a request that completes
     * inside its own run does not nest the next one on the same stack. A completion with nothing
     * running is only logged.
     */
    private void completeRequest() {
        checkOnMainThread();
        if (executingRequest) {
            executingRequest = false;
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeNextRequest();
                }
            });
        } else {
            assertMsg(false, "Not executing request");
        }
    }
}
