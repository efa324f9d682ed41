/*
 * Robolectric tests for DragonsDroidStandaloneWebView, which opens the event page as
 * DragonsDroidWebViewProcessActivity, started by intent, with
 * DragonsDroidStandaloneWebViewMessengerService relaying messages between it and the game; here
 * both run in one process. setUp starts the game activity, routes bindService to the service's
 * binder, clears the static sMostRecentlyOpenedWebView by reflection, configures a fresh instance
 * and clears Engine.calls. A test usually takes the intent show fires, runs the activity through
 * start, and idles the main looper so queued messages arrive before checking the layout and
 * recorded engine calls.
 */
package com.vallalix.dragonsdroidwebview;

import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.URL;
import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.layout;
import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.texts;
import static com.vallalix.dragonsdroidwebview.DragonsDroidNativeWebViewDelegateTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.webkit.WebkitMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Engine;

/**
 * The ":webview" process activity and the game process's messenger service, wired together in one
 * process. The activity is never destroyed (its onDestroy ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class DragonsDroidStandaloneWebViewTest {
    private static final String ENGINE = "DragonsDroidStandaloneWebView.";
    /**
     * Read when each test instance is built, before the process activity installs its own handler,
     * so tearDown can restore it.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<VerdeActivity> gameController;
    private VerdeActivity game;
    private DragonsDroidStandaloneWebView web;

    @Before
    public void setUp() throws Exception {
        gameController = Robolectric.buildActivity(VerdeActivity.class).setup();
        game = gameController.get();
        DragonsDroidStandaloneWebViewMessengerService service =
                Robolectric.buildService(DragonsDroidStandaloneWebViewMessengerService.class).create().get();
        // Any bindService to the messenger service now gets onBind's binder directly.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, DragonsDroidStandaloneWebViewMessengerService.class), service.onBind(null));
        // The static outlives a test in the same JVM, so it is cleared before each one.
        setStatic(DragonsDroidStandaloneWebView.class, "sMostRecentlyOpenedWebView", null);
        web = new DragonsDroidStandaloneWebView();
        web.setUrlString(URL);
        web.setLanguage("fr-FR");
        web.setCloseWebViewDeeplink("dragons://close");
        web.addNonDeeplinkScheme("https");
        Engine.calls.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler); // the activity installs its own
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Intent showIntent() {
        web.show("{\"gameMemory\":1}");
        // getNextStartedActivity removes the intent it returns, so each call yields the one that
        // show just fired.
        return shadowOf(game).getNextStartedActivity();
    }

    private static DragonsDroidWebViewProcessActivity start(Intent intent) {
        DragonsDroidWebViewProcessActivity activity =
                Robolectric.buildActivity(DragonsDroidWebViewProcessActivity.class, intent).setup().get();
        // Runs messages queued during setup, such as those relayed through the service, before the
        // caller checks state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity's container holds DragonsDroidWebView's layout. */
    private static ViewGroup webLayout(DragonsDroidWebViewProcessActivity activity) {
        // The web view layout sits one level deeper than in the dialog: it is the first child of
        // the activity's container.
        return (ViewGroup) layout(activity.getWindow().getDecorView()).getChildAt(0);
    }

    private static String repeat(char c, int n) {
        // n copies of c, for scripts of an exact length.
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void showOpensTheWebViewActivityThatTalksToTheEngineThroughTheService() {
        web.addWebkitMessageHandler("events");
        // Handler and script set before show still reach the activity, checked below through the
        // JavaScript interface and last evaluated script.
        web.evaluateJavaScript("start()");
        Intent intent = showIntent();
        assertEquals(DragonsDroidWebViewProcessActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(URL, extras.getString("url"));
        assertEquals("{\"gameMemory\":1}", extras.getString("gameMemoryInfo"));
        assertArrayEquals(new String[] {"https"}, extras.getStringArray("nonDeeplinkSchemes"));
        // The height sent is that of the game's primary container.
        assertEquals(game.primaryContainer().getHeight(), extras.getInt("uiViewHeight"));
        for (String image : new String[] {"closeImage", "spinnerImage", "joinBattleButtonImage",
                "joinBattleButtonIcon", "iconChat", "chatButtonBg"}) {
            assertNotNull(image, extras.getParcelable(image));
        }
        // The view counts as open only once the activity starts, not when the intent is fired.
        assertFalse(web.isWebViewOpen());

        DragonsDroidWebViewProcessActivity activity = start(intent);
        assertTrue(web.isWebViewOpen());
        ViewGroup layout = webLayout(activity);
        WebView view = webView(layout);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals("fr-FR", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("start()", shadow.getLastEvaluatedJavascript());

        web.showChatHUDView();
        web.addNewChatMessage("hello", "Bob", "12:00", "icon_chat_01.png");
        // Chat commands after start travel as messages, so nothing changes until the looper idles.
        ShadowLooper.idleMainLooper();
        assertTrue(layout.getChildAt(1).isShown());
        // Only the end is checked: the new message comes last, as sender, text, time.
        assertTrue(texts(layout.getChildAt(1)).endsWith("Bob|hello|12:00"));

        WebViewClient client = shadow.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://events.example.com/e2"));
        assertTrue(client.shouldOverrideUrlLoading(view, "dragons://reward"));
        ((WebkitMessageHandler) shadow.getJavascriptInterface("events")).postMessage("{\"a\":1}");
        // Four connection errors give one nativeHandleError(-6), ERROR_CONNECT's value: the first
        // three are retried.
        for (int i = 0; i < 4; i++) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", URL);
        }
        layout.getChildAt(2).performClick(); // close button
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(ENGINE + "nativeHandleAppDeepLink(dragons://reward)",
                ENGINE + "nativeHandleWebkitMessage(events, {\"a\":1})",
                ENGINE + "nativeHandleError(-6)",
                ENGINE + "nativeHandleAppDeepLink(dragons://close)"), Engine.calls);

        // The close button only sends its deeplink; the activity finishes once web.hide reaches it
        // after an idle.
        assertFalse(activity.isFinishing());
        web.hide();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(web.isWebViewOpen());
    }

    @Test
    public void longScriptsAreSplitAndReassembledQueuedOrLive() {
        // Two segments plus 7 chars, queued before any activity exists, yet evaluated whole once
        // it starts.
        String queued = repeat('q', 2 * DragonsDroidStandaloneWebView.JS_CODE_SEG_MAX_LEN + 7);
        web.evaluateJavaScript(queued);
        DragonsDroidWebViewProcessActivity activity = start(showIntent());
        ShadowWebView shadow = shadowOf(webView(webLayout(activity)));
        assertEquals(queued, shadow.getLastEvaluatedJavascript());

        // Sent live: one segment plus 3 chars still arrives as a single script and does not end
        // the activity.
        String live = repeat('l', DragonsDroidStandaloneWebView.JS_CODE_SEG_MAX_LEN) + "end";
        web.evaluateJavaScript(live);
        ShadowLooper.idleMainLooper();
        assertEquals(live, shadow.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scriptsOverOneSegmentAreSentInSegmentsOf51200() {
        final List<String> sent = new ArrayList<>();
        // show(null) fires the intent but starts no activity; the recorder replaces the messenger,
        // logging each message as index/total:length.
        web.show(null);
        web.setWebViewMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                sent.add(data.getInt("jsCurrentIndex") + "/" + data.getInt("jsTotalCount") + ":" + data.getString("js").length());
            }
        }));
        // 51200 chars fit one message, 0/1:51200; 51201 chars give 0/2:51200 and then stop.
        web.evaluateJavaScript(repeat('a', 51200));
        web.evaluateJavaScript(repeat('b', 51201));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("0/1:51200", "0/2:51200"), sent);
        // Only this sends the rest: segment 1 of 2, holding the one remaining char.
        web.continueSendingJsCodeSegment(1, 1); // as the service does when the activity asks
        ShadowLooper.idleMainLooper();
        assertEquals("1/2:1", sent.get(2));
    }

    @Test
    public void crashInTheWebViewActivityIsReportedAndClosesIt() {
        DragonsDroidWebViewProcessActivity activity = start(showIntent());
        // The activity throws while handling this message, so the throw surfaces from
        // idleMainLooper.
        web.triggerCrash();
        try {
            ShadowLooper.idleMainLooper();
            fail("message -1337 crashes the activity");
        } catch (RuntimeException crash) {
            // What Android does with an exception that leaves the main thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        }
        // Runs what the crash handling queued: the report and the close.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(2, Engine.calls.size());
        // The report goes through PGDJavaCrashReporter with a Webview Crash header and exception
        // type; the actual text serves as the assertion message.
        assertTrue(Engine.calls.get(0), Engine.calls.get(0).startsWith(
                "PGDJavaCrashReporter.handleUncaughtException(\nWebview Crash:\njava.lang.RuntimeException\n"));
        assertEquals(ENGINE + "nativeHandleAppDeepLink(dragons://close)", Engine.calls.get(1));
    }

    @Test
    public void withoutAWebViewTheActivityClosesAndAfterTheGameDiedAReportIsWritten() throws Exception {
        Intent intent = showIntent();
        // With no open view recorded, the activity finishes at once and, with the game alive,
        // writes no report, as the single report below shows.
        setStatic(DragonsDroidStandaloneWebView.class, "sMostRecentlyOpenedWebView", null);
        assertTrue(start(intent).isFinishing());

        // The second start differs only in the game activity being destroyed.
        gameController.pause().stop().destroy();
        DragonsDroidWebViewProcessActivity orphan = start(intent);
        File[] reports = new File(game.getFilesDir(), "pg_crash_reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".wvmp"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report, report.contains("Main game activity was killed while user was in event web view."));
        // The orphan finishes only after five seconds of looper time, and calls nothing on the
        // engine.
        assertFalse(orphan.isFinishing());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(orphan.isFinishing());
        assertEquals(Collections.emptyList(), Engine.calls);
    }
}
