// Stand-in for the Facebook SDK's deferred app link lookup (com.facebook.applinks.AppLinkData).
// No Facebook service answers here, so a fetch reports that the install has no app link (null).
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {}

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }
}
