/*
 * Checks the bridge between a WebView page and the engine. WebkitInterface registers each handler
 * name as a JavaScript interface on the view, exposes itself as "webkitInterface", and returns the
 * names as a JSON array from getMessageHandlers. A message posted through a handler reaches its
 * delegate; the native delegate forwards only registered names to nativeHandleWebkitMessage. The
 * test fetches the interfaces through ShadowWebView instead of running JavaScript.
 */
package com.drarovex.webkit;

import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.layout;
import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class WebkitInterfaceTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(VerdeActivity.class).setup();
        Engine.calls.clear();
    }

    @Test
    public void pageMessagesToRegisteredHandlersReachTheEngine() throws Exception {
        DragonsDroidNativeWebViewDelegate delegate = new DragonsDroidNativeWebViewDelegate();
        delegate.setUrlString("https://events.example.com/e1");
        // One handler is added before show and one after; both end up registered on the page.
        delegate.addWebkitMessageHandler("events");
        delegate.show(null);
        delegate.addWebkitMessageHandler("shop");
        // The layout and webView helpers from the delegate's own test find the WebView inside the
        // dialog's decor view.
        ShadowWebView page = shadowOf(webView(layout(ShadowDialog.getLatestDialog().getWindow().getDecorView())));

        // The order of the names is not checked, so they are compared as sets.
        JSONArray names = new JSONArray(((WebkitInterface) page.getJavascriptInterface("webkitInterface")).getMessageHandlers());
        assertEquals(2, names.length());
        assertEquals(new HashSet<>(Arrays.asList("events", "shop")),
                new HashSet<>(Arrays.asList(names.getString(0), names.getString(1))));
        ((WebkitMessageHandler) page.getJavascriptInterface("events")).postMessage("{\"score\":7}");
        ((WebkitMessageHandler) page.getJavascriptInterface("shop")).postMessage("[1]");
        // An unregistered name records nothing.
        delegate.handleMessage("unknown", "{}");
        assertEquals(Arrays.asList(
                "DragonsDroidNativeWebViewDelegate.nativeHandleWebkitMessage(events, {\"score\":7})",
                "DragonsDroidNativeWebViewDelegate.nativeHandleWebkitMessage(shop, [1])"), Engine.calls);
    }

    @Test
    public void aNameIsRegisteredOnceAndKeepsItsFirstDelegateUntilRemoved() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        WebkitInterface bridge = new WebkitInterface(view);
        assertEquals("[]", bridge.getMessageHandlers());
        final List<String> got = new ArrayList<>();
        bridge.addMessageHandler("events", (name, body) -> got.add("first " + name + " " + body));
        // A second registration under the same name is ignored, so only the first delegate
        // receives the message.
        bridge.addMessageHandler("events", (name, body) -> got.add("second " + name + " " + body));
        ((WebkitMessageHandler) shadowOf(view).getJavascriptInterface("events")).postMessage("{}");
        assertEquals(Collections.singletonList("first events {}"), got);
        assertEquals("[\"events\"]", bridge.getMessageHandlers());

        // Removing a name that was never added is expected to change nothing.
        bridge.removeMessageHandler("never-added");
        bridge.removeMessageHandler("events");
        // Removing a name also removes its JavaScript interface and its entry in the list.
        assertNull(shadowOf(view).getJavascriptInterface("events"));
        assertEquals("[]", bridge.getMessageHandlers());
        // After removal the same name can be registered again with a new delegate.
        bridge.addMessageHandler("events", (name, body) -> got.add("second " + name + " " + body));
        ((WebkitMessageHandler) shadowOf(view).getJavascriptInterface("events")).postMessage("{}");
        assertEquals(Arrays.asList("first events {}", "second events {}"), got);
        // The bridge itself stays exposed as "webkitInterface".
        assertSame(bridge, shadowOf(view).getJavascriptInterface("webkitInterface"));
    }
}
