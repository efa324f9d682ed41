/*
 * Bridges native code to the Tune attribution SDK through static methods.
 * initializeWithTuneAdvertiserId stores the activity and, in a task handed to
 * ThreadUtils.runOnUiThread, creates the shared Tune instance the other methods read. It must come
 * first: until that task has run the field is null, and calls that use it end in a logged
 * exception. The public wrappers queue their Tune call the same way and log rather than throw on
 * failure. Results return to native code through two native callbacks: the tracker id, and a
 * deferred deeplink found by Tune or, failing that, in the install referrer.
 */
package com.drarovex.mat;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.drarovex.utils.ThreadUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;

import java.io.IOException;
import java.net.URLDecoder;

public class MobileAppTrackerShim {
	private static final String TAG = "MobileAppTrackerShim";
	
	/**
	 * Set by initialize and read only by resume for setReferralSources, so it is null before
	 * initialize runs.
	 */
	private static Activity mActivity;
	
	/**
	 * Null until the init task succeeds. Each wrapper reads it inside its queued task, not at call
	 * time.
	 */
	public static Tune mobileAppTracker;
	
	
	/**
	 * The tracker is assigned inside the queued task, not before this method returns. Calls queued
	 * ahead of this task still see a null tracker.
	 */
	public static void initializeWithTuneAdvertiserId(final String advertiserId, final String conversionKey, final Activity activity) {
		mActivity = activity;
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "initializeWithTuneAdvertiserId:" +  advertiserId + " conversionKey:" + conversionKey );
					Tune.init(activity.getApplicationContext(), advertiserId, conversionKey);
					mobileAppTracker = Tune.getInstance();
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
				// Init threw or gave no instance. Skip the advertising-id lookup and leave the
				// tracker null.
				if (mobileAppTracker == null) {
					return;
				}
				
				// The advertising id lookup blocks and must not run on the main thread, so it gets
				// its own thread, started only once init has given a tracker.
				new Thread(new Runnable() {
					public void run() {
						// Try to get and set the advertising id
						try
						{
							AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
							mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
						} 
						// If we couldn't get the advertising id, then fall back to the Android id
						catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
							// The catch also covers NullPointerException, so a null Info from
							// getAdvertisingIdInfo falls back here too.
							mobileAppTracker.setAndroidId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
						}
					}
				}).start();
			}
		});
	}
	
	
	/**
	 * Reports the tracker id to native code through didGetTuneId, mapping a null id to "" so the
	 * callback never gets null. If the tracker is null, the exception is logged and no callback is
	 * made.
	 */
	public static void tuneId() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					String tuneId = mobileAppTracker.getMatId();
					if (tuneId == null || tuneId.isEmpty()) {
						didGetTuneId("");
					} else {					
						didGetTuneId(tuneId);
					}
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	public static void checkForDeferredDeeplink() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "checkForDeferredDeeplink");
					// Tune answers through the listener: a found link goes straight to native
					// code, and a failure falls back to the install-referrer scan.
					mobileAppTracker.checkForDeferredDeeplink(new TuneDeeplinkListener() {
						public void didReceiveDeeplink(String deeplink) {
							Log.d(TAG, "didReceiveDeeplink " + deeplink);
							didReceiveDeferredDeeplink(deeplink);
						}
						
						public void didFailDeeplink(String error) {
							Log.d(TAG, "Failed checking for deferred deeplink: " + error);
							// This runs in the listener callback, not in a queued task.
							lookForDeferredDeeplinkInInstallReferrer();
						}
					});
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	public static void measureSession() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "measureSession");
					mobileAppTracker.measureSession();
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	
	public static void measureEvent(final String eventName) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "measureEvent: " + eventName);
					mobileAppTracker.measureEvent(eventName);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	
	/**
	 * Does the same as measureEvent(String).
	 */
	public static void measureEventName(final String eventName) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "measureEvent: " + eventName);
					mobileAppTracker.measureEvent(eventName);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	public static void measureEvent(final int eventId) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "measureEvent: " + eventId);
					mobileAppTracker.measureEvent(eventId);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}

	
	public static void setExistingUser(final boolean existingUser) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "setExistingUser:" + existingUser);
					mobileAppTracker.setExistingUser(existingUser);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	
	public static void setDebugMode(final boolean debugMode) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "setDebugMode:" + debugMode);
					mobileAppTracker.setDebugMode(debugMode);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	public static void setAllowDuplicateRequests(boolean allowDuplicateRequests) {
	    // intentionally does nothing
	}
	
	
	public static void setUserId(final String userId) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "setUserId:" + userId);
					mobileAppTracker.setUserId(userId);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	public static void setFacebookUserId(final String fbId) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "setFacebookUserId:" + fbId);
					mobileAppTracker.setFacebookUserId(fbId);
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}
	
	/**
	 * Runs setReferralSources with the activity stored by initialize, then measureSession. Both
	 * calls sit in one task, so they always run in that order.
	 */
	public static void resume() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "Resume");
					mobileAppTracker.setReferralSources(mActivity);
					mobileAppTracker.measureSession();
				} catch (Exception e){
					Log.e(TAG, "Exception thrown: " + e.toString(), e);
				}
			}
		});
	}

	/**
	 * Check the install referrer for a deferred deeplink and, if one is found, pass it on URL-decoded.
	 */
	private static void lookForDeferredDeeplinkInInstallReferrer() {
		try {
			String referralParams = mobileAppTracker.getInstallReferrer();
			Log.d(TAG, "LookForDeferredDeeplinkInInstallReferrer: " + referralParams);
			String referralParamKey = "mat_deeplink=";
			int idx = referralParams.indexOf(referralParamKey);
			if (idx != -1) {
				String finalDeeplink = referralParams.substring(idx + referralParamKey.length());
				// The value ends at the next referrer parameter, if any.
				int end = finalDeeplink.indexOf('&');
				if (end != -1) {
					finalDeeplink = finalDeeplink.substring(0, end);
				}
				// Only the first occurrence of the key is used. A malformed escape makes decode
				// throw, which the catch logs, and then no link is sent.
				finalDeeplink = URLDecoder.decode(finalDeeplink, "UTF-8");
				didReceiveDeferredDeeplink(finalDeeplink);
			}
		} catch (Exception e){
			Log.e(TAG, "Exception thrown: " + e.toString(), e);
		}
	}

	/**
	 * Implemented in native code through JNI. Both callbacks run on whichever thread calls them.
	 */
	private static native void didGetTuneId(String tuneId);
	private static native void didReceiveDeferredDeeplink(String deeplink);
}
