// Stand-in for the Adjust SDK's deferred deep link callback (com.adjust.sdk.OnDeeplinkResponseListener).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    /** Returns whether the SDK should open the link itself. */
    boolean launchReceivedDeeplink(Uri deeplink);
}
