/*
 * Tests that PGDWebViewController.showNewDialog posts a FullScreenWebDialog to the main looper.
 * The dialog loads a URL, HTML or a "No Data" page, and shows a close image in the top-right
 * corner after the given delay in seconds. The engine callbacks onDialogLoaded and
 * onDialogDismissed are checked through Engine.calls. The screen qualifier makes 640 the longer
 * edge, which sets the close button's size.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class PGDWebViewControllerTest {
    @Before
    public void setUp() {
        // A running VerdeActivity is needed to host the dialog. The log is cleared after setup so
        // that entries from starting the activity are not counted.
        Robolectric.buildActivity(VerdeActivity.class).setup();
        Engine.calls.clear();
    }

    /**
     * Shows a dialog, runs the posted work, and returns the dialog that ends up on screen.
     */
    private static FullScreenWebDialog show(String url, String html, String closeImage, double delay) {
        PGDWebViewController.showNewDialog(url, html, closeImage, delay);
        ShadowLooper.idleMainLooper();
        return (FullScreenWebDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void engineShowsUrlDialogWithDelayedCloseButton() {
        PGDWebViewController controller = PGDWebViewController.showNewDialog(
                "https://news.example.com/today", null, "btn_close_01.png", 2.0);
        // isDialogShowing is already true before the looper runs, while the dialog itself only
        // appears after the idle below.
        assertTrue(controller.isDialogShowing());
        ShadowLooper.idleMainLooper();
        FullScreenWebDialog dialog = (FullScreenWebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://news.example.com/today", shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertEquals(Arrays.asList("PGDWebViewController.onDialogLoaded()"), Engine.calls);

        // Top right, 1/15 of the longer screen edge (640 px), hidden for the 2 s delay.
        ImageView close = dialog.getImageView();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        // One fifteenth of the longer edge: 640 / 15 = 42 px, for both width and height.
        assertEquals(640 / 15, params.width);
        assertEquals(640 / 15, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(View.GONE, close.getVisibility());
        // After 1500 ms of the 2.0 s delay the button is still hidden. The next 500 ms reach 2000
        // ms, and it becomes visible.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, close.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Clicking the close image dismisses the dialog, and the dismissal callback is logged
        // after the load callback.
        close.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(controller.isDialogShowing());
        assertEquals(Arrays.asList("PGDWebViewController.onDialogLoaded()",
                "PGDWebViewController.onDialogDismissed()"), Engine.calls);
    }

    @Test
    public void htmlOrNoDataPageWhenNoUrlAndShortDelayShowsButtonAtOnce() {
        // With a 0.1 s delay the button is visible without the clock being advanced. With no URL,
        // the HTML is loaded as data instead.
        FullScreenWebDialog dialog = show(null, "<p>Sale!</p>", "btn_close_01.png", 0.1);
        assertNull(shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertEquals("<p>Sale!</p>", shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, dialog.getImageView().getVisibility());

        // With neither URL nor HTML, a "No Data" page is loaded, and a null close image means the
        // dialog has no ImageView at all.
        dialog = show(null, null, null, 0);
        assertTrue(shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data.contains("<body>No Data</body>"));
        assertNull(dialog.getImageView());
    }

    @Test
    public void dismissBeforeThePostCancelsTheShow() {
        PGDWebViewController controller = PGDWebViewController.showNewDialog("https://news.example.com/", null, null, 0);
        // Dismissing before the looper runs the posted show cancels it: no dialog appears and no
        // callback is logged.
        controller.dismissDialog();
        assertFalse(controller.isDialogShowing());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Engine.calls.isEmpty());

        // The same controller can be shown again after the cancelled show, and it then logs the
        // usual load and dismiss pair.
        controller.showDialog();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isDialogShowing());
        controller.dismissDialog();
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isDialogShowing());
        assertEquals(Arrays.asList("PGDWebViewController.onDialogLoaded()",
                "PGDWebViewController.onDialogDismissed()"), Engine.calls);
    }
}
