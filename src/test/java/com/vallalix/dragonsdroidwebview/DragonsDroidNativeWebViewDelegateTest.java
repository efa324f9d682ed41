/*
 * Robolectric tests for DragonsDroidNativeWebViewDelegate, which shows the event page in a dialog
 * over the game and reports to the engine, seen here as strings in standin.Engine.calls. setUp
 * configures one delegate, then clears the calls so each test sees only its own. Tests open the
 * view with show and walk the dialog's tree by child index through layout, webView and texts,
 * which the standalone test reuses.
 */
package com.vallalix.dragonsdroidwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class DragonsDroidNativeWebViewDelegateTest {
    static final String URL = "https://events.example.com/e1";
    /**
     * Each asserted entry of the delegate is this class name, then the native method with its
     * arguments in parentheses.
     */
    private static final String ENGINE = "DragonsDroidNativeWebViewDelegate.";
    private DragonsDroidNativeWebViewDelegate delegate;

    @Before
    public void setUp() {
        // A set-up VerdeActivity must exist first; aViewLoadsNothingOnceHidden hands
        // VerdeActivity.getActivity() to the view.
        Robolectric.buildActivity(VerdeActivity.class).setup();
        delegate = new DragonsDroidNativeWebViewDelegate();
        delegate.setUrlString(URL);
        delegate.setLanguage("fr-FR");
        delegate.setJoinBattleDeeplink("dragons://join");
        delegate.setCloseWebViewDeeplink("dragons://close");
        delegate.setOpenChatViewDeeplink("dragons://chat");
        delegate.addNonDeeplinkScheme("https");
        delegate.addWebkitMessageHandler("events");
        for (String s : new String[] {"A", "B", "C"}) {
            // Adds hi A, hi B and hi C from senders A, B and C; the HUD later shows only B and C,
            // so it keeps the last two.
            delegate.addNewChatMessage("hi " + s, s, "10:0" + s, "icon_chat_01.png");
        }
        Engine.calls.clear();
    }

    /** DragonsDroidWebView's layout: web view, chat HUD, close button, spinner, progress label, notification. */
    public static ViewGroup layout(View content) {
        // Child 0 of the content frame is the view's root, its children indexed as listed above: 2
        // is the close button, 5 the notification.
        return (ViewGroup) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static WebView webView(ViewGroup layout) {
        // Child 0 of the layout is a container whose first child is the WebView.
        return (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
    }

    /** The texts of the visible, non-empty TextViews under v, in tree order, joined by "|". */
    static String texts(View v) {
        // Only the TextView's own visibility counts, so text inside a hidden group is still
        // returned.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return v.getVisibility() == View.VISIBLE && t.length() > 0 ? t.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test makes a view that is neither TextView nor ViewGroup yield an empty
        // string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // A bar goes only between two non-empty parts: children giving a, empty and b join to
            // a|b.
            sb.append(sb.length() > 0 && t.length() > 0 ? "|" : "").append(t);
        }
        return sb.toString();
    }

    private ViewGroup shown() {
        delegate.show("{\"gameMemory\":1}");
        return layout(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void showBuildsTheEventWebViewOverTheGame() {
        ViewGroup layout = shown();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(delegate.isWebViewOpen());
        assertEquals(6, layout.getChildCount());
        WebView web = webView(layout);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals("fr-FR", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("0%", texts(layout.getChildAt(4)));
        // Driving the chrome client by hand moves the progress label from 0% to 40%.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals("40%", texts(layout.getChildAt(4)));
        // After the page finishes, spinner (3) and label (4) are gone, not merely invisible.
        shadow.getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.GONE, layout.getChildAt(3).getVisibility());
        assertEquals(View.GONE, layout.getChildAt(4).getVisibility());

        View hud = layout.getChildAt(1);
        assertEquals(View.INVISIBLE, hud.getVisibility());
        delegate.showChatHUDView();
        assertEquals(View.VISIBLE, hud.getVisibility());
        // Each message reads sender, text, time.
        assertEquals("B|hi B|10:0B|C|hi C|10:0C", texts(hud));
        // These three clicks send the chat, join and close deeplinks, in the order asserted below.
        hud.performClick();

        ViewGroup notification = (ViewGroup) layout.getChildAt(5);
        assertEquals(View.INVISIBLE, notification.getVisibility());
        delegate.showJoinBattleNotification("Join the attack!", "icon_defend_01.png", Color.RED);
        assertEquals(View.VISIBLE, notification.getVisibility());
        assertEquals("Join the attack!|X", texts(notification));
        notification.getChildAt(0).performClick();

        View close = layout.getChildAt(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(delegate.isWebViewOpen());
        assertEquals(Arrays.asList(ENGINE + "nativeHandleAppDeepLink(dragons://chat)",
                ENGINE + "nativeHandleAppDeepLink(dragons://join)",
                ENGINE + "nativeHandleAppDeepLink(dragons://close)"), Engine.calls);
    }

    @Test
    public void nonDeeplinkSchemesLoadInTheViewOtherUrlsGoToTheEngine() {
        WebView web = webView(shown());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Scheme matching ignores case: HTTPS matches https, so the page loads in the view and the
        // engine hears nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "HTTPS://events.example.com/e2"));
        assertTrue(Engine.calls.isEmpty());
        // Any other scheme is kept out of the view and the whole URL, query included, goes to the
        // engine.
        assertTrue(client.shouldOverrideUrlLoading(web, "dragons://reward?id=3"));
        assertEquals(Collections.singletonList(ENGINE + "nativeHandleAppDeepLink(dragons://reward?id=3)"), Engine.calls);
    }

    @Test
    public void pageErrorsAreRetriedThreeTimesPerLoadThenReachTheEngine() {
        WebView web = webView(shown());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each of the first three errors for the current URL keeps it as the last load and reports
        // nothing.
        for (int i = 0; i < 3; i++) {
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
            assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(Engine.calls.isEmpty());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        // The fourth error reaches the engine with its code; ERROR_HOST_LOOKUP is -2.
        assertEquals(Collections.singletonList(ENGINE + "nativeHandleError(-2)"), Engine.calls);

        // A new load gets a fresh budget.
        Engine.calls.clear();
        // A new URL resets the count: the first timeout on e2 reloads e2 instead of reporting.
        delegate.setUrlString("https://events.example.com/e2");
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", "https://events.example.com/e2");
        assertTrue(Engine.calls.isEmpty());
        assertEquals("https://events.example.com/e2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aViewLoadsNothingOnceHidden() {
        DragonsDroidWebView view = new DragonsDroidWebView(VerdeActivity.getActivity(), delegate,
                320, 470, false, false, null, null, null, null);
        WebView web = webView(layout(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        view.hide();
        assertTrue(shadowOf(web).wasDestroyCalled());
        view.setUrlString(URL);
        view.show(null);
        // Null means this WebView never loaded anything, at construction or on the later show.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void hideDropsTheViewAndShowRebuildsItWithTheKeptState() {
        ViewGroup first = shown();
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        WebView firstWeb = webView(first);
        // hide dismisses the dialog and destroys its WebView, while the delegate keeps its
        // settings and messages.
        delegate.hide();
        assertFalse(firstDialog.isShowing());
        assertTrue(shadowOf(firstWeb).wasDestroyCalled());
        delegate.addNewChatMessage("hi D", null, "10:0D", "icon_chat_01.png");

        ViewGroup second = shown();
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog());
        WebView web = webView(second);
        assertNotSame(firstWeb, web);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("fr-FR", shadowOf(web).getLastAdditionalHttpHeaders().get("Accept-Language"));
        // The rebuilt view gets the URL, language header, handler and https rule set before the
        // first show.
        assertNotNull(shadowOf(web).getJavascriptInterface("events"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://events.example.com/e3"));
        // The last two messages remain; D's null sender adds no field, and texts ignores the HUD's
        // own visibility.
        assertEquals("C|hi C|10:0C|hi D|10:0D", texts(second.getChildAt(1)));
    }
}
