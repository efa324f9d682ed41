/*
 * Hands fetched deferred Facebook app link data to a native method.
 */
package com.drarovex;

import com.facebook.applinks.AppLinkData;

public class AppLinkDataCompletionHandler implements AppLinkData.CompletionHandler {
    public native void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
}
