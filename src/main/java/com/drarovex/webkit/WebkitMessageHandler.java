/*
 * Forwards each message that JavaScript posts to this object to a delegate, tagged with the
 * handler's name.
 */
package com.drarovex.webkit;

import android.webkit.JavascriptInterface;

public class WebkitMessageHandler {
    private WebkitMessageHandlerDelegate mDelegate;
    private String mHandlerName;

    public WebkitMessageHandler(String name, WebkitMessageHandlerDelegate delegate) {
        this.mHandlerName = name;
        this.mDelegate = delegate;
    }

    @JavascriptInterface
    public void postMessage(String body) {
        // WebView runs JavascriptInterface calls on a background thread, so the delegate is
        // invoked off the UI thread.
        this.mDelegate.handleMessage(this.mHandlerName, body);
    }
}
