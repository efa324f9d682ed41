/*
 * Answers promo-eligibility requests for native code with a fixed not-eligible result:
 * requestPromoEligible posts to the main thread, which calls the native onPromoEligibleKnown on
 * the instance stored by setSingleton with false, 0 and null.
 */
package com.vallalix.android.store.amazon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGLog;

public class PGDBilling {

  private static final String TAG = "amazon.PGDBilling";

  private static PGDBilling singleton;

  private static IabHelper iabHelper;

  public static void setContext(Context c) {
    ContextHolder.setContext(c);
  }

  public static void setSingleton(PGDBilling instance) {
    PGDBilling.singleton = instance;
  }

  public static void requestPromoEligible() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        sendPromoEligibility(false, 0, null);
      }
    });
  }

  private static void sendPromoEligibility(boolean success, int response,
      String message) {
    try {
      singleton.onPromoEligibleKnown(success, response, message);
    } catch (Throwable e) {
      PGLog.logx(TAG, "Can't call onPromoEligibleKnown", e);
    }
  }

  public native void onPromoEligibleKnown(boolean success, int response,
      String message);
}
