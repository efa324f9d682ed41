package com.drarovex.iab;

import com.android.billingclient.api.ProductDetails;

/**
 * Every billing listener callback is native, so this class keeps no state; the native library must
 * be loaded before InAppBilling calls any of the seven methods.
 */
public class InAppBillingListenerShim implements InAppBilling.InAppBillingSetupListener,
        InAppBilling.InAppBillingProductRequestListener, InAppBilling.InAppBillingIAPListener,
        InAppBilling.InAppBillingQueryPurchasesListener,
        InAppBilling.InAppBillingConsumeUnownedPurchasesListener {

    @Override
    public native void setupSucceeded();

    @Override
    public native void setupFailure(String error);

    @Override
    public native void onProductRequestFinished(ProductDetails[] products);

    @Override
    public native void iapCompleted(String sku, String purchaseToken, long purchaseTime, String orderId, String originalJson, String signature, boolean allowVerificationRetry);

    @Override
    public native void iapFailed(String tag, String error);

    @Override
    public native void queryPurchasesCompleted(boolean hasPurchases);

    @Override
    public native void consumeUnconsumedPurchasesCompleted();
}
