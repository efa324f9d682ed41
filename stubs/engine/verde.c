/*
 * Stand-in for the game's native engine (libverde.so). It has one JNI function for every `native`
 * method of the Java side; each only reports the call with its arguments to standin.Engine.record
 * (stubs/java/standin/Engine.java) and returns a plain value. It drives nothing by itself.
 */
#include <jni.h>
#include <stdarg.h>

static jclass engine, objectClass;
static jmethodID record;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass e = (*env)->FindClass(env, "standin/Engine");
    jclass o = (*env)->FindClass(env, "java/lang/Object");
    if (e == NULL || o == NULL) return JNI_ERR;
    engine = (*env)->NewGlobalRef(env, e);
    objectClass = (*env)->NewGlobalRef(env, o);
    record = (*env)->GetStaticMethodID(env, engine, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    return record == NULL ? JNI_ERR : JNI_VERSION_1_6;
}

/* Reports name with its n arguments (each a jobject, already boxed) to standin.Engine.record. */
static void rec(JNIEnv *env, const char *name, int n, ...) {
    jobjectArray args = (*env)->NewObjectArray(env, n, objectClass, NULL);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    va_end(ap);
    (*env)->CallStaticVoidMethod(env, engine, record, (*env)->NewStringUTF(env, name), args);
}

/* Boxing through the wrapper's static valueOf (which cannot throw for these types). */
#define BOX(jname, sig, v) do { \
        jclass c = (*env)->FindClass(env, "java/lang/" jname); \
        jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(" sig ")Ljava/lang/" jname ";"); \
        jobject boxed = (*env)->CallStaticObjectMethod(env, c, m, v); \
        (*env)->ExceptionCheck(env); \
        return boxed; } while (0)
static jobject boxI(JNIEnv *env, jint v) { BOX("Integer", "I", v); }
static jobject boxJ(JNIEnv *env, jlong v) { BOX("Long", "J", v); }
static jobject boxF(JNIEnv *env, jfloat v) { BOX("Float", "F", (jdouble)v); }
static jobject boxD(JNIEnv *env, jdouble v) { BOX("Double", "D", v); }
static jobject boxZ(JNIEnv *env, jboolean v) { BOX("Boolean", "Z", (jint)v); }

/* FN(ret, drarovex_pkg_Class_method) declares the JNI function of com.drarovex.pkg.Class.method. */
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_##name

/* com.drarovex.firebase.FCMManager */
FN(void, drarovex_firebase_FCMManager_nativeTokenRefresh)(JNIEnv *env, jobject self, jstring token) { rec(env, "FCMManager.nativeTokenRefresh", 1, token); }
FN(void, drarovex_firebase_FCMManager_nativeRegistrationError)(JNIEnv *env, jobject self, jstring msg) { rec(env, "FCMManager.nativeRegistrationError", 1, msg); }
FN(void, drarovex_firebase_FCMManager_nativeMessageReceived)(JNIEnv *env, jobject self, jstring payload) { rec(env, "FCMManager.nativeMessageReceived", 1, payload); }

/* com.drarovex.sensor.Gyroscope */
FN(void, drarovex_sensor_Gyroscope_nativeOnGyroUpdateEvent)(JNIEnv *env, jobject self, jlong object, jfloat x, jfloat y, jfloat z) {
    rec(env, "Gyroscope.nativeOnGyroUpdateEvent", 4, boxJ(env, object), boxF(env, x), boxF(env, y), boxF(env, z));
}

/* com.drarovex.gms.gcm.GCMManager */
FN(void, drarovex_gms_gcm_GCMManager_nativeMessageReceived)(JNIEnv *env, jobject self, jstring message) { rec(env, "GCMManager.nativeMessageReceived", 1, message); }
FN(void, drarovex_gms_gcm_GCMManager_nativeRegistrationError)(JNIEnv *env, jobject self, jstring msg) { rec(env, "GCMManager.nativeRegistrationError", 1, msg); }
FN(void, drarovex_gms_gcm_GCMManager_nativeRegistrationId)(JNIEnv *env, jobject self, jstring regId) { rec(env, "GCMManager.nativeRegistrationId", 1, regId); }

/* com.drarovex.AppLinkDataCompletionHandler */
FN(void, drarovex_AppLinkDataCompletionHandler_onDeferredAppLinkDataFetched)(JNIEnv *env, jobject self, jobject appLinkData) {
    rec(env, "AppLinkDataCompletionHandler.onDeferredAppLinkDataFetched", 1, appLinkData);
}

/* com.drarovex.Adjust.AdjustApplication (static) */
FN(jboolean, drarovex_Adjust_AdjustApplication_adjustDeeplinkResponseCallback)(JNIEnv *env, jclass cls, jstring url) {
    rec(env, "AdjustApplication.adjustDeeplinkResponseCallback", 1, url);
    return JNI_TRUE;
}

/* com.drarovex.Branch */
FN(void, drarovex_Branch_BranchCreateLinkCompletionHandler_onLinkCreate)(JNIEnv *env, jobject self, jstring url, jobject error) {
    rec(env, "BranchCreateLinkCompletionHandler.onLinkCreate", 2, url, error);
}
FN(void, drarovex_Branch_BranchReferalInitCompletionHandler_onInitFinished)(JNIEnv *env, jobject self, jobject referringParams, jobject error) {
    rec(env, "BranchReferalInitCompletionHandler.onInitFinished", 2, referringParams, error);
}

/* com.drarovex.supersonicads.SupersonicAdsEventListener */
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVAdCredited)(JNIEnv *env, jobject self, jint amount) { rec(env, "SupersonicAdsEventListener.onRVAdCredited", 1, boxI(env, amount)); }
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVNoMoreOffers)(JNIEnv *env, jobject self) { rec(env, "SupersonicAdsEventListener.onRVNoMoreOffers", 0); }
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVInitFail)(JNIEnv *env, jobject self, jstring description) { rec(env, "SupersonicAdsEventListener.onRVInitFail", 1, description); }
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVInitSuccess)(JNIEnv *env, jobject self, jobject adUnitsReady) { rec(env, "SupersonicAdsEventListener.onRVInitSuccess", 1, adUnitsReady); }
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVAdClosed)(JNIEnv *env, jobject self) { rec(env, "SupersonicAdsEventListener.onRVAdClosed", 0); }
FN(void, drarovex_supersonicads_SupersonicAdsEventListener_onRVGeneric)(JNIEnv *env, jobject self, jstring eventType, jstring description) {
    rec(env, "SupersonicAdsEventListener.onRVGeneric", 2, eventType, description);
}

/* com.drarovex.GooglePlayServices */
FN(void, drarovex_GooglePlayServices_GIDSignInShim_nativeDidSignInForUser)(JNIEnv *env, jobject self, jobject account, jobject status) {
    rec(env, "GIDSignInShim.nativeDidSignInForUser", 2, account, status);
}
FN(void, drarovex_GooglePlayServices_GoogleStats_didLoadPlayerStats)(JNIEnv *env, jobject self, jobject stats, jobject status) {
    rec(env, "GoogleStats.didLoadPlayerStats", 2, stats, status);
}

/* com.drarovex.GameController */
FN(void, drarovex_GameController_onInputDeviceAdded)(JNIEnv *env, jobject self, jint deviceId) { rec(env, "GameController.onInputDeviceAdded", 1, boxI(env, deviceId)); }
FN(void, drarovex_GameController_onInputDeviceRemoved)(JNIEnv *env, jobject self, jint deviceId) { rec(env, "GameController.onInputDeviceRemoved", 1, boxI(env, deviceId)); }

/* com.drarovex.mat.MobileAppTrackerShim (static) */
FN(void, drarovex_mat_MobileAppTrackerShim_didGetTuneId)(JNIEnv *env, jclass cls, jstring tuneId) { rec(env, "MobileAppTrackerShim.didGetTuneId", 1, tuneId); }
FN(void, drarovex_mat_MobileAppTrackerShim_didReceiveDeferredDeeplink)(JNIEnv *env, jclass cls, jstring deeplink) { rec(env, "MobileAppTrackerShim.didReceiveDeferredDeeplink", 1, deeplink); }

/* com.drarovex.displaylinksource.DisplayLinkSource */
FN(void, drarovex_displaylinksource_DisplayLinkSource_nativeDoStart)(JNIEnv *env, jobject self, jlong object) { rec(env, "DisplayLinkSource.nativeDoStart", 1, boxJ(env, object)); }
FN(void, drarovex_displaylinksource_DisplayLinkSource_nativeDoFrame)(JNIEnv *env, jobject self, jlong object, jdouble dt) {
    rec(env, "DisplayLinkSource.nativeDoFrame", 2, boxJ(env, object), boxD(env, dt));
}

/* com.drarovex.flurry */
FN(void, drarovex_flurry_FlurryAgentListenerShim_onSessionStarted)(JNIEnv *env, jobject self) { rec(env, "FlurryAgentListenerShim.onSessionStarted", 0); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onFetched)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onFetched", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onRendered)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onRendered", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onDisplay)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onDisplay", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onClose)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onClose", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onAppExit)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onAppExit", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onClicked)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onClicked", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onVideoCompleted)(JNIEnv *env, jobject self, jobject ad) { rec(env, "FlurryAdInterstitialListenerShim.onVideoCompleted", 1, ad); }
FN(void, drarovex_flurry_FlurryAdInterstitialListenerShim_onError)(JNIEnv *env, jobject self, jobject ad, jobject errorType, jint errorCode) {
    rec(env, "FlurryAdInterstitialListenerShim.onError", 3, ad, errorType, boxI(env, errorCode));
}

/* com.drarovex.iab.InAppBillingListenerShim */
FN(void, drarovex_iab_InAppBillingListenerShim_setupSucceeded)(JNIEnv *env, jobject self) { rec(env, "InAppBillingListenerShim.setupSucceeded", 0); }
FN(void, drarovex_iab_InAppBillingListenerShim_setupFailure)(JNIEnv *env, jobject self, jstring error) { rec(env, "InAppBillingListenerShim.setupFailure", 1, error); }
FN(void, drarovex_iab_InAppBillingListenerShim_onProductRequestFinished)(JNIEnv *env, jobject self, jobjectArray products) {
    rec(env, "InAppBillingListenerShim.onProductRequestFinished", 1, products);
}
FN(void, drarovex_iab_InAppBillingListenerShim_iapCompleted)(JNIEnv *env, jobject self, jstring sku, jstring purchaseToken, jlong purchaseTime,
        jstring orderId, jstring originalJson, jstring signature, jboolean allowVerificationRetry) {
    rec(env, "InAppBillingListenerShim.iapCompleted", 7, sku, purchaseToken, boxJ(env, purchaseTime), orderId, originalJson, signature,
        boxZ(env, allowVerificationRetry));
}
FN(void, drarovex_iab_InAppBillingListenerShim_iapFailed)(JNIEnv *env, jobject self, jstring tag, jstring error) { rec(env, "InAppBillingListenerShim.iapFailed", 2, tag, error); }
FN(void, drarovex_iab_InAppBillingListenerShim_queryPurchasesCompleted)(JNIEnv *env, jobject self, jboolean hasPurchases) {
    rec(env, "InAppBillingListenerShim.queryPurchasesCompleted", 1, boxZ(env, hasPurchases));
}
FN(void, drarovex_iab_InAppBillingListenerShim_consumeUnconsumedPurchasesCompleted)(JNIEnv *env, jobject self) {
    rec(env, "InAppBillingListenerShim.consumeUnconsumedPurchasesCompleted", 0);
}

/* com.vallalix.dragonsdroidwebview */
FN(void, vallalix_dragonsdroidwebview_DragonsDroidNativeWebViewDelegate_nativeHandleWebkitMessage)(JNIEnv *env, jobject self, jstring messageName, jstring jsonBody) {
    rec(env, "DragonsDroidNativeWebViewDelegate.nativeHandleWebkitMessage", 2, messageName, jsonBody);
}
FN(void, vallalix_dragonsdroidwebview_DragonsDroidNativeWebViewDelegate_nativeHandleError)(JNIEnv *env, jobject self, jint errorCode) {
    rec(env, "DragonsDroidNativeWebViewDelegate.nativeHandleError", 1, boxI(env, errorCode));
}
FN(void, vallalix_dragonsdroidwebview_DragonsDroidNativeWebViewDelegate_nativeHandleAppDeepLink)(JNIEnv *env, jobject self, jstring deepLinkUrl) {
    rec(env, "DragonsDroidNativeWebViewDelegate.nativeHandleAppDeepLink", 1, deepLinkUrl);
}
FN(void, vallalix_dragonsdroidwebview_DragonsDroidStandaloneWebView_nativeHandleAppDeepLink)(JNIEnv *env, jobject self, jstring url) {
    rec(env, "DragonsDroidStandaloneWebView.nativeHandleAppDeepLink", 1, url);
}
FN(void, vallalix_dragonsdroidwebview_DragonsDroidStandaloneWebView_nativeHandleWebkitMessage)(JNIEnv *env, jobject self, jstring messageName, jstring messageBody) {
    rec(env, "DragonsDroidStandaloneWebView.nativeHandleWebkitMessage", 2, messageName, messageBody);
}
FN(void, vallalix_dragonsdroidwebview_DragonsDroidStandaloneWebView_nativeHandleError)(JNIEnv *env, jobject self, jint error) {
    rec(env, "DragonsDroidStandaloneWebView.nativeHandleError", 1, boxI(env, error));
}

/* com.vallalix.android.common.PGDJavaCrashReporter (static) */
FN(void, vallalix_android_common_PGDJavaCrashReporter_handleUncaughtException)(JNIEnv *env, jclass cls, jstring msg) {
    rec(env, "PGDJavaCrashReporter.handleUncaughtException", 1, msg);
}

/* com.vallalix.android.pgcommon */
FN(void, vallalix_android_pgcommon_PGDJavaUtility_onApplicationNotResponding)(JNIEnv *env, jclass cls, jstring info) {
    rec(env, "PGDJavaUtility.onApplicationNotResponding", 1, info);
}
FN(void, vallalix_android_pgcommon_PGDJavaUtility_notifyReferrerStatusUpdate)(JNIEnv *env, jclass cls) { rec(env, "PGDJavaUtility.notifyReferrerStatusUpdate", 0); }
FN(void, vallalix_android_pgcommon_PGDWebViewController_onDialogLoaded)(JNIEnv *env, jobject self) { rec(env, "PGDWebViewController.onDialogLoaded", 0); }
FN(void, vallalix_android_pgcommon_PGDWebViewController_onDialogDismissed)(JNIEnv *env, jobject self) { rec(env, "PGDWebViewController.onDialogDismissed", 0); }
FN(void, vallalix_android_pgcommon_PGDHttpServiceBridge_onResponsesAvailable)(JNIEnv *env, jobject self) { rec(env, "PGDHttpServiceBridge.onResponsesAvailable", 0); }

/* com.vallalix.android.store.amazon.PGDBilling */
FN(void, vallalix_android_store_amazon_PGDBilling_onPromoEligibleKnown)(JNIEnv *env, jobject self, jboolean success, jint response, jstring message) {
    rec(env, "PGDBilling.onPromoEligibleKnown", 3, boxZ(env, success), boxI(env, response), message);
}
