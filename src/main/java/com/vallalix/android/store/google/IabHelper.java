package com.vallalix.android.store.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.List;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.vallalix.android.pgcommon.PGLog;

public class IabHelper {
  public static class IabResult {
    /**
     * A null or blank message becomes just the code's description. Otherwise the description is
     * appended: response 7 with message "Buy" gives "Buy (response: 7:Item Already Owned)".
     */
    public IabResult(int response, String message) {
      mResponse = response;
      if (message == null || message.trim().length() == 0) {
        mMessage = getResponseDesc(response);
      } else {
        mMessage = message + " (response: " + getResponseDesc(response) + ")";
      }
    }

    public int getResponse() {
      return mResponse;
    }

    public String getMessage() {
      return mMessage;
    }

    /**
     * Determines if the billing call was successful; the promo eligibility
     * responses count as successes too.
     */
    public boolean isSuccess() {
      switch (mResponse) {
      case IabHelper.BILLING_RESPONSE_RESULT_OK:
      case IabHelper.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE:
      case IabHelper.BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE:
        return true;
      default:
        return false;
      }
    }

    /**
     * Convenience for promo eligibility checks
     */
    public boolean isPromoEligible() {
      switch (mResponse) {
      case IabHelper.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE:
        return true;
      default:
        return false;
      }
    }

    public String toString() {
      return "IabResult: " + getMessage();
    }

    int mResponse;
    String mMessage;
  }

  /**
   * Request keys and response codes of the billing services.
   */
  public static final int M_BILLING_SERVICE_UNAVAILABLE = -1;
  public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
  public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
  public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
  public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
  public static final int BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE = 9;
  public static final int BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE = 10;
  public static final int RESULT_OK = 0;
  public static final String ITEM_TYPE_INAPP = "inapp";
  public static final String ITEM_TYPE_SUBS = "subs";

  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_MISSING_TOKEN = -1007;
  public static final int IABHELPER_UNKNOWN_ERROR = -1008;
  public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
  public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
  public static final int IABHELPER_NOT_INITIALIZED = -1011;
  public static final int IABHELPER_INITIALIZING = -1012;
  public static final int IABHELPER_REQUEST_THROTTLED = -1013;
  public static final int IABHELPER_SERVICE_MISSING = -1014;
  public static final int IABHELPER_ERROR_BASE = -1000;
  private Context context;
  private IMarketBillingService mBillingService = null;

  private IInAppBillingService inAppBillingService; // (for promo)
  /**
   * Setup state: NOT_INITIALIZED, then INITIALIZING, then the setup response code. NOT_INITIALIZED
   * makes the next eligibility check start setup; any other value than OK makes it fail at once.
   */
  private int serviceAvailability = IABHELPER_NOT_INITIALIZED; // (for promo)
  /**
   * elapsedRealtime of the last check started. It is set before the remote call, so a failed call
   * still starts the throttle window.
   */
  private long lastPromoRequest = 0; // for throttling
  private static final long PROMO_REQUEST_THROTTLE = 60 * 1000; // (for promo)
                                                                // 60s
                                                                // throttle
  private int promoSupport = IABHELPER_NOT_INITIALIZED; // (for promo)

  public static final String TAG = "IabHelper";

  public IabHelper(Context ctx) {
    context = ctx;
  }

  /**
   * Codes at or below -1000 index the helper table by (-1000 - code), so -1013 gives index 13,
   * "-1013:Request Throttled". -1000 itself maps to "0:OK", and -1015 or lower is "Unknown IAB
   * Helper Error". Codes from -999 to -1, including M_BILLING_SERVICE_UNAVAILABLE, fall to
   * "Unknown". Entries must stay in table order, because position is the lookup key.
   */
  public static String getResponseDesc(int responseCode) {
    String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/"
        + "3:Billing Unavailable/4:Item unavailable/" + "5:Developer Error/6:Error/"
        + "7:Item Already Owned/8:Item not owned/" + "9:Promo Eligible/10:NOT Promo Eligible").split("/");
    String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/"
        + "-1002:Bad response received/" + "-1003:Purchase signature verification failed/"
        + "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/"
        + "-1007:Missing token/" + "-1008:Unknown error/" + "-1009:Subscriptions not available/"
        + "-1010:Invalid consumption attempt/" + "-1011:Not Initialized/" + "-1012:Initializing/"
        + "-1013:Request Throttled/" + "-1014:Service Missing").split("/");

    if (responseCode <= IABHELPER_ERROR_BASE) {
      // these are the response codes of this helper
      int index = IABHELPER_ERROR_BASE - responseCode;
      if (index >= 0 && index < iabhelperMsgs.length) {
        return iabhelperMsgs[index];
      } else {
        return String.valueOf(responseCode) + ":Unknown IAB Helper Error";
      }
    } else {
      if (responseCode < 0 || responseCode >= iabMsgs.length) {
        return String.valueOf(responseCode) + ":Unknown";
      } else {
        return iabMsgs[responseCode];
      }
    }
  }

  public interface IabSetupListener {
    /**
     * Called to notify that setup is complete.
     *
     * @param result
     *          The result of the setup process.
     */
    void onIabSetupFinished(IabResult result);
  }

  /**
   * PrmoEligibilityListener - callback listener for promo eligibility requests
   */
  public interface PromoEligibilityListener {
    /**
     * Called to notify that isPromoEligible is known.
     *
     * @param result
     *          The result of the check
     * @param eligible
     *          true if the user is eligible, false if not, null if unknown o
     *          when result is not success.
     */
    void onPromoEligibility(IabResult result, Boolean eligible);
  }

  /**
   * Call to determine if the user is eligible for promotional items
   *
   * @param listener
   *          The listener to report results to
   */
  public void requestEligibility(final PromoEligibilityListener listener) {
    // try to initialize service; will chain to this request when ready
    if (serviceAvailability == IABHELPER_NOT_INITIALIZED) {
      // Setup re-enters this method from its callback. onSetupFinished stores the code first, so
      // the retry takes the OK or failure branch instead of starting setup again.
      initializeService(new IabSetupListener() {
        public void onIabSetupFinished(IabResult result) {
          requestEligibility(listener);
        }
      });
      return;
    } else if (serviceAvailability != BILLING_RESPONSE_RESULT_OK) {
      // service failed to initialize so give up.
      onEligibilityFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "IAB init failed or not complete; could not check eligibility");
      return;
    } else {
      // we can now perform the thread
      Thread checkThread = new Thread() {
        public void run() {
          PGLog.log(TAG, "Checking for promo eligibility");
          String packageName = context.getPackageName();
          try {
            lastPromoRequest = SystemClock.elapsedRealtime();
            int responseCode = inAppBillingService.isPromoEligible(4, // apiVersion
                packageName, // packageName
                ITEM_TYPE_INAPP); // item type

            onEligibilityFinished(listener, responseCode, "Promo Eligibility Response");
          } catch (RemoteException e) {
            onEligibilityFinished(listener, IABHELPER_REMOTE_EXCEPTION, e.toString());
          } catch (NullPointerException e) {
            onEligibilityFinished(listener, IABHELPER_SERVICE_MISSING, "inAppBillingService disappeared");
          }
          PGLog.logf(TAG, "Promo eligibility known for %s: %s", packageName, isPromoEligible());
        }
      };
      // if initialized, perform or throttle
      if (promoSupport == IABHELPER_NOT_INITIALIZED) {
        checkThread.start();
      } else {
        if (SystemClock.elapsedRealtime() >= lastPromoRequest + PROMO_REQUEST_THROTTLE) {
          checkThread.start();
        } else {
          onEligibilityFinished(listener, IABHELPER_REQUEST_THROTTLED, "Request ignored due to recent request failure");
        }
      }
    }
  }

  /**
   * onEligibilityFinished - helper function to prepare request/
   *
   * @param listener
   *          The listener to send response to
   * @param responseCode
   *          The server response code
   * @param desc
   *          The description/message to pass along
   */
  private void onEligibilityFinished(PromoEligibilityListener listener, int responseCode, String desc) {
    // note the last promo response code
    if (responseCode != IabHelper.IABHELPER_REQUEST_THROTTLED) {
      promoSupport = responseCode;
    }

    // report result if possible
    if (listener == null) {
      PGLog.log(TAG, new IabResult(responseCode, desc).toString());
    } else {
      // Listener exceptions are logged so they do not escape into the worker thread.
      try {
        listener.onPromoEligibility(new IabResult(responseCode, desc), isPromoEligible());
      } catch (Exception e) {// catch all
        PGLog.logf(TAG, "Exception in onPromoEligibility(%s, %s): %s", new IabResult(responseCode, desc),
            isPromoEligible(), e);
      }
    }
  }

  /**
   * initializeService - attempt to initialize the service for puchaser
   * eligiblity checks. Does this by asking google if they support the requested
   * API.
   *
   * @param listener
   *          the function to call when done
   */
  private void initializeService(final IabSetupListener listener) {
    // Only one setup runs at a time. Later calls report immediately instead of binding again.
    if (serviceAvailability != IABHELPER_NOT_INITIALIZED) {
      // is there already an initialization attempt in progress?
      if (serviceAvailability == IABHELPER_INITIALIZING) {
        onSetupFinished(listener, IABHELPER_REQUEST_THROTTLED, "Request throttled");
      } else {
        onSetupFinished(listener, serviceAvailability, "Duplicate request");
      }
      return;
    } else {
      // do the initialization attempt
      serviceAvailability = IABHELPER_INITIALIZING;
    }

    PGLog.log(TAG, "Starting in-app billing setup.");
    ServiceConnection connection = new ServiceConnection() {
      // Resetting to NOT_INITIALIZED makes the next eligibility request run setup again.
      public void onServiceDisconnected(ComponentName name) {
        // service lost; the next request starts a new setup
        PGLog.log(TAG, "Billing service disconnected.");
        inAppBillingService = null;
        serviceAvailability = IABHELPER_NOT_INITIALIZED;
      }

      // ServiceConnection callbacks arrive on the main thread. Setup succeeds only when in-app
      // billing API version 4 is supported.
      public void onServiceConnected(ComponentName name, IBinder service) {
        PGLog.log(TAG, "Billing service connected.");
        inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        String packageName = context.getPackageName();
        try {
          PGLog.log(TAG, "Checking for in-app billing 4 support.");

          // check for in-app billing v4 support
          int response = inAppBillingService.isBillingSupported(4, packageName, ITEM_TYPE_INAPP);
          boolean ready = (response == BILLING_RESPONSE_RESULT_OK);
          onSetupFinished(listener, response, ready ? "Setup successful." : "Error checking for billing v4 support.");

          // log the result
          PGLog.logf(TAG, "In-app billing version 4 supported for %s: %s", packageName, ready);

        } catch (RemoteException e) {
          onSetupFinished(listener, IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
      }
    };
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Restricts resolution to that one package, making this an explicit service intent, which
    // bindService requires on newer Android releases.
    serviceIntent.setPackage("com.android.vending");
    List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
    // When nothing resolves, BILLING_UNAVAILABLE is stored as the state. Later requests then fail
    // fast and do not retry setup.
    if (!intentServices.isEmpty()) {
      // service available to handle that Intent
      if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
        onSetupFinished(listener, IABHELPER_SEND_INTENT_FAILED, "failed to bind service.");
      }
    } else {
      // no service available to handle that Intent
      // IAB may be disabled on device, so call back, and promoEligibile
      // will be invalid,
      onSetupFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device.");
    }
  }

  /**
   * The code is stored before the listener runs, because the listener may re-enter
   * requestEligibility and read serviceAvailability.
   */
  private void onSetupFinished(IabSetupListener listener, int responseCode, String desc) {
    // note the setup response code
    serviceAvailability = responseCode;

    // report result if possible
    if (listener == null) {
      PGLog.log(TAG, new IabResult(responseCode, desc).toString());
    } else {
      try {
        listener.onIabSetupFinished(new IabResult(responseCode, desc));
      } catch (Exception e) {// catch all
        PGLog.logf(TAG, "Exception in onIabSetupFinished(%s): %s", new IabResult(responseCode, desc), e);
      }
    }
  }

  /**
   * Determine if the user is eligible for promotional items. If promo
   * elgibility is not yet known this will return null.
   *
   * @return true, false or null
   */
  public Boolean isPromoEligible() {
    if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE) {
      return true;
    }
    if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE) {
      return false;
    }
    // else null
    return null;
  }

  /**
   * Builds a bundle holding the common request params.
   *
   * @param methodName
   *          aka purchaseEventType aka "BILLING_REQUEST".
   * @return the request bundle
   */
  private Bundle makeRequestBundle(String methodName) {
    Bundle request = new Bundle();
    request.putString(BILLING_REQUEST_METHOD, methodName);
    // The market billing request uses API version 2, unlike the version 4 calls used for promo
    // checks.
    request.putInt(BILLING_REQUEST_API_VERSION, 2);
    request.putString(BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
    return request;
  }

  public static interface SubscriptionAvailabilityListener {
    void onSubscriptionAvailability(IabResult result, Boolean available);
  }

  /**
   * Each call binds a new connection, and the listener is called directly, so it must be non-null.
   * When the service is missing, cannot be bound or throws, the code is M_BILLING_SERVICE_UNAVAILABLE
   * (-1), whose description is "-1:Unknown"; a refusal keeps the service's own code. The result is
   * null when availability could not be determined, and false when no service exists or support is
   * refused.
   */
  public void requestSubscriptionAvailability(final SubscriptionAvailabilityListener listener) {
    ServiceConnection connection = new ServiceConnection() {
      public void onServiceDisconnected(ComponentName name) {
        IabHelper.this.mBillingService = null;
      }

      public void onServiceConnected(ComponentName name, IBinder service) {
        mBillingService = IMarketBillingService.Stub.asInterface(service);
        context.getPackageName();
        try {
          Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
          request.putString(BILLING_REQUEST_ITEM_TYPE, ITEM_TYPE_SUBS);
          Bundle response = mBillingService.sendBillingRequest(request);
          int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
          if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onSubscriptionAvailability(new IabResult(responseCode, "Market billing not supported"), false);
          } else {
            listener.onSubscriptionAvailability(new IabResult(responseCode, "Market billing supported"), true);
          }
        } catch (RemoteException e) {
          listener.onSubscriptionAvailability(new IabResult(M_BILLING_SERVICE_UNAVAILABLE, "RemoteException while setting up in-app billing."),
              null);
        }
      }
    };
    Intent serviceIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
    if (!intentServices.isEmpty()) {
      // service available to handle that Intent
      if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
        listener.onSubscriptionAvailability(new IabResult(M_BILLING_SERVICE_UNAVAILABLE, "failed to bind service."), null);
      }
    } else {
      // no service available to handle that Intent
      // IAB may be disabled on device, so call back, and promoEligibile will
      // be invalid,
      listener.onSubscriptionAvailability(new IabResult(M_BILLING_SERVICE_UNAVAILABLE, "Billing service unavailable on device."), false);
    }
  }

  private void initializeBillingService(final IabSetupListener listener) {
  }

}
