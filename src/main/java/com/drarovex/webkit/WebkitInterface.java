/*
 * Exposes named message handlers to JavaScript in a WebView and lets the page list them. Adding a
 * name registers a WebkitMessageHandler as a JavaScript object of that name, and removing it
 * withdraws the object. The set of names is the only record of which handlers exist.
 */
package com.drarovex.webkit;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Iterator;

public class WebkitInterface {
    private HashSet<String> mMessageHandlers = new HashSet<>();
    private WebView mWebView;

    public WebkitInterface(WebView webView) {
        this.mWebView = webView;
        // The page reaches getMessageHandlers through this object name.
        this.mWebView.addJavascriptInterface(this, "webkitInterface");
    }

    public void addMessageHandler(String name, WebkitMessageHandlerDelegate delegate) {
        // A name already present is ignored, so its first delegate stays in place.
        if (!this.mMessageHandlers.contains(name)) {
            WebkitMessageHandler messageHandler = new WebkitMessageHandler(name, delegate);
            this.mMessageHandlers.add(name);
            this.mWebView.addJavascriptInterface(messageHandler, name);
        }
    }

    public void removeMessageHandler(String name) {
        if (this.mMessageHandlers.contains(name)) {
            this.mMessageHandlers.remove(name);
            this.mWebView.removeJavascriptInterface(name);
        }
    }

    @JavascriptInterface
    public String getMessageHandlers() {
        if (this.mMessageHandlers.size() == 0) {
            return "[]";
        }
        StringBuilder result = new StringBuilder();
        result.append("[\"");
        Iterator<String> it = this.mMessageHandlers.iterator();
        while (it.hasNext()) {
            String handlerName = it.next();
            result.append(handlerName).append("\",\"");
        }
        // The trim turns the trailing separator into the closing quote: names a and b build
        // ["a","b"," and trimming two characters leaves ["a","b" before the bracket. The order
        // follows HashSet iteration.
        result.setLength(result.length() - 2);
        result.append("]");
        return result.toString();
    }
}
