/*
 * Drives DragonsDroidLoadingScreen the way the engine would and inspects the dialog it shows:
 * child views, bar text, fill widths, animations and a rendered frame. run(millis) advances the
 * main-looper clock, so timed bar progress and fades can be checked at fixed points. Fill widths
 * are compared on a 1024-wide scale where a full bar is 700, converted with the primary
 * container's width. Each test builds a new activity and a new screen.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The engine drives the loading dialog through DragonsDroidLoadingScreen. */
@RunWith(RobolectricTestRunner.class)
public class DragonsDroidLoadingScreenTest {
    private VerdeActivity activity;
    private DragonsDroidLoadingScreen screen;
    private int screenWidth;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // The container's width after setup is the basis for the expected fill widths: n units on
        // the 1024 scale is n * screenWidth / 1024.
        screenWidth = activity.primaryContainer().getWidth();
        screen = new DragonsDroidLoadingScreen();
    }

    private static void run(long millis) {
        // Advances the looper clock by millis and runs every task that has become due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The LoadingScreenFrameLayout of the dialog shown last. */
    private static ViewGroup layout() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Child 0 of the dialog's content view is the layout that the screen installed.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text that contains the search string, so "Loading" also finds
        // "Loading 50%"; exactly one match is required, and the text is the failure message.
        assertEquals(text, 1, found.size());
        return (TextView) found.get(0);
    }

    /** The loading bar's fill container, next to the bar background in the text's layout. */
    private static View fill(TextView barText) {
        return ((ViewGroup) barText.getParent()).getChildAt(1);
    }

    private static int bitmapWidth(Object drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    private static Bitmap draw(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        // Draw at the host's present time, as a frame would (a plain draw uses time 0).
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // ARGB_8888 keeps exact colors, so pixels can be compared with the fill color.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void loadingScreenShowsLayersTipAndBarsThenHides() throws Exception {
        screen.setTipString("Tip one");
        screen.setupAnimatedLoadingScreenForRightToLeftDisplay(null, false);
        screen.show();
        screen.showLoadingProgressBar();
        // The bar jumps to 50% at once and then creeps upward; after 9000 ms it reads 99%.
        screen.startNewLoadingBarAndProgressToHalfThenGraduallyProgressToFull("Loading", 1.0, 7.0);
        screen.showProgressBar();
        screen.updateProgressBarWithText("12 / 40", 0.3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = layout();
        // background, two foreground layers, dragon, tip box, loading bar, assets bar
        assertEquals(7, layout.getChildCount());
        // The background image loads as a bitmap 128 px wide here.
        assertEquals(128, bitmapWidth(((ImageView) layout.getChildAt(0)).getDrawable()));
        assertTrue(layout.getChildAt(1).getAnimation() instanceof ScaleAnimation);
        assertTrue(layout.getChildAt(3).getAnimation() instanceof TranslateAnimation);
        assertEquals(View.VISIBLE, text(layout, "Tip one").getVisibility());
        TextView barText = text(layout, "Loading");
        assertEquals("Loading 50%", barText.getText().toString());
        assertEquals(View.VISIBLE, ((View) barText.getParent()).getVisibility());
        assertTrue(((ViewGroup) barText.getParent()).getChildAt(0).getBackground() instanceof NinePatchDrawable);
        TextView assetsText = text(layout, "12 / 40");
        assertEquals(View.VISIBLE, ((View) assetsText.getParent()).getVisibility());
        View assetsFill = ((ViewGroup) assetsText.getParent()).getChildAt(0);

        run(9000);
        assertEquals("Loading 99%", barText.getText().toString());
        // 99% of the full 700 is 693 on the 1024 scale.
        assertEquals(693 * screenWidth / 1024, fill(barText).getLayoutParams().width);
        Bitmap shown = draw(dialog);
        int[] loc = new int[2];
        assetsFill.getLocationInWindow(loc);
        int green = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            // Counts pixels of the fill color in one row, 5 px below the top of the assets fill.
            if (shown.getPixel(x, loc[1] + 5) == Color.parseColor("#01B06F")) green++;
        }
        // The assets fill grew to 0.3 of the bar inside its 2 px border.
        assertEquals(0.3 * (assetsFill.getWidth() - 4), green, 2);
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/loading-screen.png")) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Completing sets the text to 100% at once; the fill reaches the full 700 within the 600
        // ms that follow a 0.5 s duration.
        screen.completeBarWithDuration("Loading", 0.5);
        assertEquals("Loading 100%", barText.getText().toString());
        run(600);
        assertEquals(700 * screenWidth / 1024, fill(barText).getLayoutParams().width);

        // The activity's flags are cleared first, so the assertions show that focusing the dialog
        // restores the hide-UI flags on both windows.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        dialog.onWindowFocusChanged(true);
        assertEquals(Constants.HIDE_SYSTEM_UI_COMBINATION, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(Constants.HIDE_SYSTEM_UI_COMBINATION, dialog.getWindow().getDecorView().getSystemUiVisibility());

        screen.hide();
        screen.cleanup();
        // run(0) runs only the tasks already due, which is enough for the dialog to close; after
        // cleanup the dragon (child 3) has no animation.
        run(0);
        assertFalse(dialog.isShowing());
        assertNull(layout.getChildAt(3).getAnimation());
    }

    @Test
    public void travelingScreenFliesDragonWithCaptionThenFadesOut() {
        screen.setupAnimatedTravelingScreen(null, false);
        screen.setTravelingString("Flying to the island", true);
        screen.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = layout();
        assertEquals(128, bitmapWidth(((ImageView) layout.getChildAt(0)).getDrawable()));
        // Child 1 shows the flying dragon as a frame animation in its background.
        AnimationDrawable frames = (AnimationDrawable) layout.getChildAt(1).getBackground();
        // redDragonFlyingTop0001, 0003, 0005 and 0007
        assertEquals(4, frames.getNumberOfFrames());
        // Frames here are 48 px wide; with the second setup argument true, the other test sees 96.
        assertEquals(48, bitmapWidth(frames.getFrame(3)));
        assertTrue(frames.isRunning());
        TextView caption = text(layout, "Flying to the island");
        // The caption sits at the bottom left of the layout.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) caption.getLayoutParams()).gravity);

        screen.hide();
        // hide starts a fade on the whole layout and a move on the dragon; the dialog closes and
        // the frames stop within the next 1000 ms.
        assertTrue(layout.getAnimation() instanceof AlphaAnimation);
        assertTrue(layout.getChildAt(1).getAnimation() instanceof TranslateAnimation);
        run(1000);
        assertFalse(dialog.isShowing());
        assertFalse(frames.isRunning());
    }

    @Test
    public void jumpBarHasTenPercentFloorGradualBarShowsItsPercent() {
        screen.setupAnimatedLoadingScreenForRightToLeftDisplay(null, false);
        screen.show();
        screen.showLoadingProgressBar();
        TextView barText = text(layout(), "Starting");
        View fill = fill(barText);

        // A target of 0.05 is raised to a floor of 0.10, so the fill is 70 of 700; the text is
        // shown as given, without a percentage.
        screen.updateLoadingProgressBarWithText("Jump", 0.05, 0, 0);
        run(100);
        assertEquals("Jump", barText.getText().toString());
        assertEquals(70 * screenWidth / 1024, fill.getLayoutParams().width);

        // A gradual move to 0.5 over 1 s shows "Creep 50%" and a fill of 350 once 1100 ms have
        // passed.
        screen.updateLoadingProgressBarGraduallyByOnePercentWithText("Creep", 0.5, 1.0, 0);
        run(1100);
        assertEquals("Creep 50%", barText.getText().toString());
        assertEquals(350 * screenWidth / 1024, fill.getLayoutParams().width);

        // No floor on the way down.
        screen.updateLoadingProgressBarGraduallyByOnePercentWithText("Creep", 0.05, 0.1, 0);
        run(200);
        assertEquals("Creep 5%", barText.getText().toString());
        // 0.05 of 700 is 35, unlike the 70 the jump gave.
        assertEquals(35 * screenWidth / 1024, fill.getLayoutParams().width);

        // Completed before the delayed creep to 99% starts: the bar stays full.
        screen.startNewLoadingBarAndProgressToHalfThenGraduallyProgressToFull("Loading", 1.0, 7.0);
        screen.completeBarWithDuration("Loading", 0.5);
        // 9000 ms would normally take this bar to 99%.
        run(9000);
        assertEquals("Loading 100%", barText.getText().toString());
        assertEquals(700 * screenWidth / 1024, fill.getLayoutParams().width);
    }

    @Test
    public void namedAndMissingImagesAndHideOfTheLayoutSetUp() {
        // The background is given by name, with true as the second argument.
        screen.setupAnimatedLoadingScreenForRightToLeftDisplay("LoadScreenAssets_BGMG_nowindmill.jpg", true);
        screen.setTipString("Tip two");
        screen.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup layout = layout();
        // background, tip box and the two bars: a named background has no animated layers
        assertEquals(4, layout.getChildCount());
        assertEquals(128, bitmapWidth(((ImageView) layout.getChildAt(0)).getDrawable()));
        // The tip is right-aligned in this setup.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, text(layout, "Tip two").getGravity());
        screen.hide();
        run(0);
        assertFalse(dialog.isShowing());

        DragonsDroidLoadingScreen traveling = new DragonsDroidLoadingScreen();
        // The named image does not exist.
        traveling.setupAnimatedTravelingScreen("missing.png", true);
        traveling.show();
        layout = layout();
        // A background that is missing becomes a transparent ColorDrawable, and a message that
        // ends with the file name is logged under DragonsDroidLoadingScreen.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getColor());
        assertTrue(ShadowLog.getLogsForTag("DragonsDroidLoadingScreen").get(0).msg.endsWith("missing.png"));
        AnimationDrawable frames = (AnimationDrawable) layout.getChildAt(1).getBackground();
        assertEquals(4, frames.getNumberOfFrames());
        assertEquals(96, bitmapWidth(frames.getFrame(0)));
        traveling.hide();
        run(1000);
        // The traveling screen still closes within 1000 ms of hide.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
