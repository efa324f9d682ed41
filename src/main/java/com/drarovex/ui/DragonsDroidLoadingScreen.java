/*
 * Builds and drives a full-screen loading overlay in one of two layouts. The loading screen has a
 * background, optional moving foreground and dragon layers, a tip box, a main progress bar and a
 * small assets bar. The traveling screen has a background, a flipped frame-by-frame flying dragon,
 * a caption and the assets bar. Public methods hand their view work to the UI thread through
 * runOnUiThread, and the expected call order is: constructor, one setup method, show, progress and
 * text updates, hide, then cleanup. The isLoadingScreen flag set during setup decides which
 * animation show starts and which teardown hide runs, while curLoadingBarProgress, the two
 * bar-animator fields and mAnimators let each new main-bar animation start where the bar was left.
 */
package com.drarovex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.activity.R;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DragonsDroidLoadingScreen
{

    /**
     * Full-screen window created on the UI thread by the constructor; show displays it and both
     * teardown paths dismiss it.
     */
    private LoadingScreen splashScreen;

    //The view that the splash screen background and buttons etc get added to
    private LoadingScreenFrameLayout loadingScreenLayout;

    // Assets progress bar at the bottom of the loading screen
    private FrameLayout assetsProgressBarLayout;

    /**
     * Container of the main bar (frame, fill and label); it starts hidden and only its visibility
     * is toggled afterwards.
     */
    private FrameLayout progressBarLayout;

    /**
     * The width of this container is the visible part of the main bar fill; every bar animator
     * rewrites its layout params on each frame.
     */
    private FrameLayout fillBarContainer;

    /**
     * Assigned only by loading-screen setup; null until then, which setTipString checks before
     * posting an update.
     */
    private TextView tipTextView;
    /**
     * Assigned only by traveling-screen setup; null until then, which setTravelingString checks.
     */
    private TextView travelingTextView;

    /**
     * Supplies the Context for every created view and the width and height from which all layout
     * sizes are scaled.
     */
    private FrameLayout rootView;

    private TextView progressTextView;
    private TextView assetsProgressTextView;

    /**
     * Fraction from 0 to 1 of the main bar; the next bar animator starts from this value times 700
     * reference units.
     */
    private float curLoadingBarProgress;

    /**
     * Current horizontal scale of the assets fill, used as the starting scale of its next
     * animation.
     */
    private float curAssetsProgress;

    private String nextProgressText;

    /**
     * True once the loading screen has been built; show and hide branch on it to pick the loading
     * or traveling path.
     */
    private boolean isLoadingScreen;

    private float nextProgress;

    /**
     * Written on the calling thread and read by the posted runnable when it runs.
     */
    private String nextAssetsProgressText;

    private float nextAssetsProgress;

    /**
     * Main-bar animator that is currently running, if any; a newly starting bar animator cancels
     * it, and any bar animator's end clears it.
     */
    private ValueAnimator preLoadingBarAnimator;

    // The bar animator that started last; kept after it ends.
    private ValueAnimator lastLoadingBarAnimator;

    // PRIVATE MEMBERS
    // --------------------------------------------------------------------------------------------
    private HashMap<String, ImageView> imageViewMap = new HashMap<>();
    /**
     * Tip stored before its view exists is applied when loading-screen setup creates the tip view;
     * starts empty.
     */
    private String nextTip = "";
    /**
     * Caption stored for the traveling screen; applied when its text view is created.
     */
    private String travelingString;
    /**
     * Every ValueAnimator started here, in start order; cleanup cancels them all and the creep
     * animator compares positions in this list.
     */
    private ArrayList<ValueAnimator> mAnimators = new ArrayList<>();
    /**
     * True only when the loading screen is built with the default background, which adds the
     * foreground and dragon layers.
     */
    private boolean isAnimated;

    // STATIC CONSTANTS
    // --------------------------------------------------------------------------------------------
    private static final String FOREGROUND_ONE = "fg1";
    /**
     * Keys into imageViewMap, through which setup hands views to the animation and teardown
     * methods.
     */
    private static final String FOREGROUND_TWO = "fg2";
    private static final String DRAGON = "dragon";
    private static final String FLY_DRAGON = "fly_dragon";
    private static final String PROGRESS_BAR = "progressbar";
    private static final String PROGRESS_BAR_TILE = "progressbar_tile";
    private static final String PROGRESS_BAR_ASSETS = "progressbar_assets";


    /**
     * Only posts the window creation; the fields it sets stay null until the UI thread runs the
     * runnable, so every call that reads rootView or loadingScreenLayout must come after that.
     */
    public DragonsDroidLoadingScreen()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rootView's size is read later, at setup time, so it should already be laid out;
                // a width of zero gives zero-sized bars, e.g. 700 * 0 / 1024 = 0.
                rootView = VerdeActivity.getActivity().primaryContainer();
                // Create the splash screen dialog with a fullscreen theme
                splashScreen = new LoadingScreen(VerdeActivity.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                // A window feature must be requested before content is added to the window, which
                // is why this precedes setContentView.
                splashScreen.getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
                //The view that the splash screen background and buttons etc get added to
                loadingScreenLayout = new LoadingScreenFrameLayout(rootView.getContext());
                splashScreen.setContentView(loadingScreenLayout);
            }
        });
    }

    public void show()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setup must have run first: startAnimation reads views from imageViewMap and
                // would get null for keys never filled.
                splashScreen.show();
                startAnimation();
            }
        });
    }

    public void hide()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoadingScreen is true only after loading-screen setup; otherwise the traveling
                // teardown runs.
                if (isLoadingScreen)
                {
                    removeLoadingScreen();
                } else {
                    removeAnimatedTraveling();
                }
            }
        });
    }

    public void setTipString(String string)
    {
        // Stored before the null check so a tip set before setup still shows once the tip view is
        // created; the posted runnable reads the field when it runs, so the latest string is the
        // one shown.
        nextTip = string;
        if (tipTextView != null) {
            VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipTextView.setText(nextTip);
                }
            });
        }
    }

    public void setTravelingString(String string, final boolean isRTL)
    {
        this.travelingString = string;
        if (travelingTextView != null) {
            VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    travelingTextView.setText(travelingString);
                    // The right-to-left placement is applied only here, when the view already
                    // exists; it replaces the bottom-right params set at setup with bottom-left
                    // ones.
                    if (isRTL)
                    {
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                        textParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        travelingTextView.setLayoutParams(textParams);
                    }
                }
            });
        }
    }

    public void showProgressBar()
    {
        // Reset so the next updateProgressBarWithText grows the fill from zero width instead of
        // from the last value.
        curAssetsProgress = 0;
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires setupAssetsProgressbar to have run; both setup paths call it.
                assetsProgressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgressBar()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assetsProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void updateProgressBarWithText(String text, double percent)
    {
        // percent is a fraction from 0 to 1 and is used directly as the horizontal scale factor of
        // the fill view.
        nextAssetsProgressText = text;
        nextAssetsProgress = (float) percent;
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assetsProgressTextView.setText(nextAssetsProgressText);

                // Scales only in X with the pivot at the left edge (relative 0), so the fill grows
                // rightwards; e.g. from 0.2 to 0.6 the green fill widens from 20% to 60% of the
                // bar over 500 ms.
                ScaleAnimation anim = new ScaleAnimation(curAssetsProgress, nextAssetsProgress, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(500);
                // Keeps the final scale; without it the fill, whose layout is MATCH_PARENT, would
                // snap back to full width when the animation ends.
                anim.setFillAfter(true);
                imageViewMap.get(PROGRESS_BAR_ASSETS).startAnimation(anim);

                // Becomes the starting scale of the next update.
                curAssetsProgress = nextAssetsProgress;
            }
        });
    }

    public void showLoadingProgressBar()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The main bar is built hidden, so it stays invisible until this is called.
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoadingProgressBar()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Runs three bar steps in one UI pass. With duration 2 and time 10, the bar jumps to its
     * start, fills to 50% over 2 s, then a creep started with a 2 s delay moves it from 50% to 99%
     * over 49 / 10 = 4.9 s, updating its label every frame.
     */
    public void startNewLoadingBarAndProgressToHalfThenGraduallyProgressToFull(final String prefixText, final double duration, final double time)
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // %s takes the first argument and %2$d the second, so prefix "Loading" gives
                // "Loading 0%"; %% prints a literal percent sign.
                String startStr = String.format("%s %2$d%%", prefixText, 0);
                String halfStr = String.format("%s %2$d%%", prefixText, 50);
                // 0.05 is raised to 0.1 by the minimum in updateLoadingProgressBarWithText, so the
                // bar shows a tenth filled while labeled 0%.
                updateLoadingProgressBarWithText(startStr, 0.05, 0.0, 0.0);
                updateLoadingProgressBarWithText(halfStr, 0.5, duration, 0.0);
                // time is a double, so 49/time is floating division; a time of 0 gives an infinite
                // duration, which the later long cast turns into Long.MAX_VALUE milliseconds. The
                // delay equal to duration holds the creep back until the half-way step has had its
                // time.
                updateLoadingProgressBarGraduallyByOnePercentWithText(prefixText, 0.99, 49/time, duration);
            }
        });
    }

    /**
     * Runs on the calling thread, but updateLoadingProgressBarWithText posts its view work; a
     * percent of 1 maps to 700 units, the full bar width.
     */
    public void completeBarWithDuration(String preText,double durationValue)
    {
        String percentStr = String.format("%s %2$d%%", preText, 100);
        // When this animator starts it becomes the last-started one, so a creep created earlier
        // whose delay ends afterwards stands down.
        updateLoadingProgressBarWithText(percentStr, 1, durationValue, 0);
    }

    /**
     * Durations and delays arrive in seconds; percent is a fraction, raised to at least 0.1.
     */
    public void updateLoadingProgressBarWithText(final String text, double percent, double duration, double timeDelay)
    {
        // Width is read on the calling thread and captured for the update listener; the listener
        // maps 0 to 700 reference units onto 0 to 700 * screenWidth / 1024 pixels, the width of
        // the bar container.
        final int screenWidth = rootView.getWidth();
        final int maxWidth = 1024;
        final float maxProgressBarWidth = 700;

        // E.g. 0.05 becomes 0.1, which is 70 of the 700 units; values above 1 pass through
        // unchanged.
        final float progress = Math.max((float)percent, 0.1f);
        final float animDuration = (float) duration;
        final float animDelay = (float) timeDelay;

        VerdeActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Animates in integer reference units from the stored progress to the target; e.g.
                // stored 0.5 and target 1 run from 350 to 700.
                final ValueAnimator loadingBarAnimator = ValueAnimator.ofInt((int)(curLoadingBarProgress * maxProgressBarWidth),(int)(progress * maxProgressBarWidth));
                loadingBarAnimator.setRepeatCount(0);
                // Seconds are converted to milliseconds, e.g. 1.5 becomes 1500; the cast drops any
                // fraction of a millisecond.
                loadingBarAnimator.setStartDelay((long)(animDelay * 1000));
                loadingBarAnimator.setInterpolator(new LinearInterpolator());
                loadingBarAnimator.setDuration((long)(animDuration * 1000));
                loadingBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        int value = (Integer) animation.getAnimatedValue();
                        // E.g. screenWidth 2048 and value 350 give 350 * 2048 / 1024 = 700 px,
                        // half of the 1400 px container.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((value * screenWidth)/maxWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        fillBarContainer.setLayoutParams(params);

                    }
                });

                loadingBarAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs after a normal end and also after cancel, so the cancelled animator
                        // clears the field too.
                        preLoadingBarAnimator = null;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Cancelling before assigning matters: cancel runs the old animator's end
                        // callback, which nulls preLoadingBarAnimator, and the assignment after it
                        // leaves this animator recorded. It also stops two animators from writing
                        // the fill width at once.
                        if (preLoadingBarAnimator != null)
                        {
                            preLoadingBarAnimator.cancel();
                        }
                        preLoadingBarAnimator = loadingBarAnimator;
                        lastLoadingBarAnimator = loadingBarAnimator;
                        // Label and stored progress change as the animation starts, not when it
                        // ends, so a bar animator built after this point starts from this target
                        // even if this one is still moving.
                        progressTextView.setText(text);
                        curLoadingBarProgress = progress;
                    }
                });

                // Kept for cleanup and for the creep's start-order check; the list only grows.
                mAnimators.add(loadingBarAnimator);
                loadingBarAnimator.start();

            }
        });
    }

    /**
     * Unlike the method above, there is no 0.1 minimum, and the label is recomputed from the
     * animated value on every frame.
     */
    public void updateLoadingProgressBarGraduallyByOnePercentWithText(final String text, double percent, double duration, double timeDelay)
    {

        final int screenWidth = rootView.getWidth();
        final int maxWidth = 1024;
        final float maxProgressBarWidth = 700;

        final float progress = (float) percent;
        final float animDuration = (float) duration;
        final float animDelay = (float) timeDelay;

        VerdeActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final ValueAnimator loadingBarAnimator = ValueAnimator.ofInt((int)(curLoadingBarProgress * maxProgressBarWidth),(int)(progress * maxProgressBarWidth));
                loadingBarAnimator.setRepeatCount(0);
                loadingBarAnimator.setStartDelay((long)(animDelay * 1000));
                loadingBarAnimator.setInterpolator(new LinearInterpolator());
                loadingBarAnimator.setDuration((long)(animDuration * 1000));
                loadingBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        int value = (Integer) animation.getAnimatedValue();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((value * screenWidth)/maxWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        fillBarContainer.setLayoutParams(params);
                        // Integer percent of 700 units: value 357 gives 357 * 100 / 700 = 51, so
                        // "Loading 51%"; the 0.99 target of 693 units shows 99%.
                        progressTextView.setText(String.format("%1$s %2$d%%",text,(value * 100)/(int)maxProgressBarWidth));

                        // Tracks the live position, so a bar animation built later starts where
                        // the creep actually is rather than at its target.
                        curLoadingBarProgress = (value/maxProgressBarWidth);
                    }
                });

                loadingBarAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        preLoadingBarAnimator = null;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // A delayed creep made before the bar animator that started last (such as
                        // the one of completeBarWithDuration) stands down, leaving the bar as it is.
                        if (mAnimators.indexOf(loadingBarAnimator) < mAnimators.indexOf(lastLoadingBarAnimator))
                        {
                            // Listeners are removed before cancel so the cancel does not run this
                            // animator's end callback, which would null preLoadingBarAnimator
                            // while another animator owns it.
                            loadingBarAnimator.removeAllListeners();
                            loadingBarAnimator.cancel();
                            return;
                        }
                        if (preLoadingBarAnimator != null)
                        {
                            preLoadingBarAnimator.cancel();
                        }
                        preLoadingBarAnimator = loadingBarAnimator;
                        lastLoadingBarAnimator = loadingBarAnimator;
                    }

                });

                mAnimators.add(loadingBarAnimator);
                loadingBarAnimator.start();

            }
        });
    }

    /**
     * Forwards to the UI thread; the name and the right-to-left flag reach setup unchanged.
     */
    public void setupAnimatedLoadingScreenForRightToLeftDisplay(final String name, final boolean isRightToLeftDsiplay)
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupAnimationLoadingScreenInJavaUIThread(name, isRightToLeftDsiplay);
            }
        });
    }

    public void setupAnimatedTravelingScreen(final String name, final boolean retina)
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupAnimatedTravelingScreenInJavaUIThread(name, retina);
            }
        });
    }

    /**
     * Builds the loading screen into loadingScreenLayout; it must run after the constructor's
     * runnable and before show.
     */
    private void setupAnimationLoadingScreenInJavaUIThread(String name, boolean isRightToLeftDsiplay)
    {
        // Get the device screen size
        int screenWidth = rootView.getWidth();
        int screenHeight = rootView.getHeight();

        // Determine the image scale factor
        float dpScale = Math.min(screenWidth * 1.0f / 2048, screenHeight * 1.0f / 1536) * 1.2f;

        // Determine if we need an animated screen or static
        isAnimated = false;
        // A null name selects the default background plus the moving layers; a given name gives a
        // static screen with only that background.
        if (name == null) {
            name = "LoadScreenAssets_BGMG_nowindmill.jpg";
            isAnimated = true;
        }

        // Add the background image to the view
        ImageView bgView = new ImageView(rootView.getContext());
        loadImage(name, bgView);
        // CENTER_CROP fills the screen without distortion, cropping whatever overflows.
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadingScreenLayout.addView(bgView);

        if (isAnimated) {
            // Add the first foreground element image to the view
            ImageView fg1View = new ImageView(rootView.getContext());
            // Resized only when loading succeeded, because resizeImage casts to BitmapDrawable and
            // a failed load leaves a transparent color placeholder.
            if (loadImage("LoadScreenAssets_FG1.png", fg1View))
                resizeImage(fg1View, dpScale);

            FrameLayout.LayoutParams fg1Params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            fg1Params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The negative margin pushes the layer partly below the bottom edge; at dpScale 0.6 it
            // is (int)(-103.8) = -103 px.
            fg1Params.bottomMargin = (int) (-173 * dpScale);
            fg1View.setLayoutParams(fg1Params);
            loadingScreenLayout.addView(fg1View);
            imageViewMap.put(FOREGROUND_ONE, fg1View);

            // Add the second foreground element image to the view
            ImageView fg2View = new ImageView(rootView.getContext());
            if (loadImage("LoadScreenAssets_FG2.png", fg2View))
                resizeImage(fg2View, dpScale);
            FrameLayout.LayoutParams fg2Params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            fg2Params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // Negative right and bottom margins push this layer past the bottom-right corner by
            // amounts scaled like the first layer.
            fg2Params.rightMargin = (int) (-39 * dpScale);
            fg2Params.bottomMargin = (int) (-74 * dpScale);
            fg2View.setLayoutParams(fg2Params);
            loadingScreenLayout.addView(fg2View);
            imageViewMap.put(FOREGROUND_TWO, fg2View);

            // Add the dragon element image to the view
            ImageView dragonView = new ImageView(rootView.getContext());
            if (loadImage("LoadScreenAssets_Dragon.png", dragonView))
                resizeImage(dragonView, dpScale);
            FrameLayout.LayoutParams dragonParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            dragonParams.gravity = Gravity.LEFT;
            // Placed a tenth of the screen width from the left; with no vertical gravity it sits
            // at the top.
            dragonParams.leftMargin = screenWidth / 10;
            dragonView.setLayoutParams(dragonParams);
            loadingScreenLayout.addView(dragonView);
            imageViewMap.put(DRAGON, dragonView);
        }

        // Add the tip text box view
        float scaleRatio = 0.75f;
        FrameLayout.LayoutParams textBoxIconParams;
        // The text box spans 75% of the screen width; e.g. 1216 px wide gives 912.
        int textBoxViewWidth = (int) (screenWidth * scaleRatio);

        ImageView textBoxIconView = new ImageView(rootView.getContext());
        // 912 is the reference width of the text box art, so the box is scaled to
        // textBoxViewWidth; a 1216 px screen gives msgScale 1.0.
        float msgScale = textBoxViewWidth * 1.0f / 912;
        if (loadImage( "LoadScreenAssets_textbox_withframing.png", textBoxIconView))
            resizeImage(textBoxIconView, msgScale);

        // Add textbox frame image to the view
        textBoxIconParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textBoxIconParams.gravity = Gravity.CENTER;
        textBoxIconView.setLayoutParams(textBoxIconParams);

        // Add textbox view layout to the root view
        FrameLayout textBoxLayout = new FrameLayout(rootView.getContext());
        FrameLayout.LayoutParams textBoxLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textBoxLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        textBoxLayoutParams.bottomMargin = screenHeight / 10;
        textBoxLayout.setLayoutParams(textBoxLayoutParams);
        textBoxLayout.addView(textBoxIconView);

        // add a textview (tip text string) a layoutview
        TextView tipTextView = new TextView(rootView.getContext());
        FrameLayout.LayoutParams tipLayoutParams = new FrameLayout.LayoutParams(
                (int) (textBoxViewWidth * 0.96),
                (int) ((int) (87 * msgScale) - 30 * msgScale));
        tipTextView.setLayoutParams(tipLayoutParams);

        tipTextView.setTextColor(Color.rgb(255, 255, 255));
        // Text takes 35% of the box height, e.g. 57 * 0.35 = 19.95 px, with at most two lines.
        tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipLayoutParams.height * 0.35f);
        tipTextView.setMaxLines(2);
        tipTextView.setText(nextTip);

        tipTextView.setGravity(Gravity.CENTER_VERTICAL);
        if (isRightToLeftDsiplay)
        {
            // Replaces the gravity set just above so right-to-left tips align to the right edge.
            tipTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        tipTextView.setTypeface(Typeface.createFromAsset(VerdeActivity.getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));

        // The local variable shadows the field; storing it lets setTipString change the text
        // later.
        this.tipTextView = tipTextView;

        FrameLayout textLayout = new FrameLayout(rootView.getContext());
        FrameLayout.LayoutParams textLayoutLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textLayoutLayoutParams.gravity = Gravity.CENTER;
        textLayout.setLayoutParams(textLayoutLayoutParams);
        textLayout.addView(tipTextView);
        textBoxLayout.addView(textLayout);

        loadingScreenLayout.addView(textBoxLayout);

        // Set before the bars are built; show and hide use it to choose the loading path.
        isLoadingScreen = true;
        // The main bar exists only on the loading screen, so the loading-bar methods apply only
        // after this setup; both bars are built hidden.
        setupProgressbar();
        setupAssetsProgressbar();
    }

    /**
     * Builds the traveling screen into loadingScreenLayout; isLoadingScreen stays false, so show
     * and hide take the traveling path.
     */
    private void setupAnimatedTravelingScreenInJavaUIThread(final String name, boolean retina)
    {
        // Get the device screen size
        int screenWidth = rootView.getWidth();
        int screenHeight = rootView.getHeight();

        float backGroundWidth = 1166;
        float backGroundHeight = 1469;
        float scale = 1.5f;

        // Keeps the 1166 x 1469 cloud at least 1.5 times the screen in its larger ratio and never
        // below 1; e.g. 1920 x 1080 gives max(2.47, 1.10) = 2.47, about 2880 x 3628 px.
        scale = Math.max(Math.max(1.0f, (screenWidth * scale / backGroundWidth)), Math.max(1.0f, (screenHeight * scale / backGroundHeight)));

        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams((int) (backGroundWidth * scale), (int) (backGroundHeight * scale));
        // Equal negative margins on opposite sides cancel out under center gravity, so the
        // oversized cloud stays centered; e.g. width 2880 gives -1440 each side.
        int backgroundMargin = (-bgParams.width)/2;
        int backgroundMarginHeight = (-bgParams.height)/2;

        bgParams.leftMargin = backgroundMargin;
        bgParams.topMargin = backgroundMarginHeight;
        bgParams.rightMargin = backgroundMargin;
        bgParams.bottomMargin = backgroundMarginHeight;
        bgParams.gravity = Gravity.CENTER;

        ImageView bgView = new ImageView(rootView.getContext());
        // Only the default cloud gets the computed size; a named image is stretched by FIT_XY
        // inside the default frame layout params.
        if (name == null)
        {
            loadImage("loadingCloud.png", bgView);
            bgView.setLayoutParams(bgParams);
        } else {
            loadImage(name, bgView);
            bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        loadingScreenLayout.addView(bgView);

        // Add the dragon flying animation
        int frameCount = 1024;
        int duration = 60;

        AnimationDrawable dragonNewAnimation = new AnimationDrawable();

        String suffix = retina ? "@2x" : "";

        // Frame names use odd numbers: i = 1 gives "redDragonFlyingTop0001.png", i = 2 gives
        // "...0003.png", with "@2x" before the extension when retina is set. Loading stops at the
        // first missing or failing frame, and at most 1023 frames are read.
        for (int i=1; i < frameCount; i++)
        {
            final String fileName = String.format("redDragonFlyingTop%04d%s.png", i*2 - 1, suffix);
            Drawable frame = null;
            try {
                frame = ImageUtils.Drawable(fileName);
            } catch (Exception e) { }
            if (frame == null)
                break;
            // Each frame shows for 60 ms, so e.g. 40 frames make a 2.4 s cycle.
            dragonNewAnimation.addFrame(frame, duration);
        }
        // Loops until stop is called in removeAnimatedTraveling.
        dragonNewAnimation.setOneShot(false);

        FrameLayout.LayoutParams flyDragonParams;

        // image
        ImageView dragonView = new ImageView(rootView.getContext());

        flyDragonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        flyDragonParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // The dragon box is a quarter of the screen in each direction, e.g. 480 x 270 on 1920 x
        // 1080.
        flyDragonParams.width = screenWidth*1/4;
        flyDragonParams.height = screenHeight*1/4;

        flyDragonParams.bottomMargin = screenHeight/12;
        // Mirrors the view top to bottom.
        dragonView.setScaleY(-1);
        dragonView.setLayoutParams(flyDragonParams);

        // Set as background rather than image; setupTravelingScreenAnimation and
        // removeAnimatedTraveling read it back with getBackground and cast it to
        // AnimationDrawable.
        dragonView.setBackground(dragonNewAnimation);
        imageViewMap.put(FLY_DRAGON, dragonView);
        loadingScreenLayout.addView(dragonView);

        // textview for traveling description
        TextView travelingTextView = new TextView(rootView.getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Bottom-right by default; setTravelingString with its right-to-left flag moves it to
        // bottom-left.
        textParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        travelingTextView.setLayoutParams(textParams);
        travelingTextView.setText(travelingString);

        // Integer division, so a height of 1080 gives 54 px text.
        travelingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 20);
        travelingTextView.setMaxLines(1);
        travelingTextView.setGravity(Gravity.CENTER_VERTICAL);
        travelingTextView.setTypeface(Typeface.createFromAsset(VerdeActivity.getActivity().getAssets(), "RobotoCondensed-Bold.ttf"));
        travelingTextView.setTextColor(Color.BLACK);

        loadingScreenLayout.addView(travelingTextView);
        this.travelingTextView = travelingTextView;

        // Only the assets bar is built here; the main progress bar belongs to the loading screen.
        setupAssetsProgressbar();
    }

    private void setupProgressbar()
    {
        // Reference layout sizes, scaled to the screen
        final int maxWidth = 1024;
        final int maxHeight = 768;
        final int maxProgressBarWidth = 700;
        final int maxProgressBarHeight = 100;
        final int maxProgressBarFillHeight = 50;
        final int maxProgressBarFillLeft = 5;
        final int maxProgressBarFillTop = 5;
        final int maxTextHeight = 31;

        // Get the device screen size
        int screenWidth = rootView.getWidth();
        int screenHeight = rootView.getHeight();

        // hold progress and text
        FrameLayout progressbarLayout = new FrameLayout(rootView.getContext());

        // Reference 700 x 100 on a 1024 x 768 layout, scaled per axis; e.g. 2048 x 1536 gives 1400
        // x 200 px.
        FrameLayout.LayoutParams progressbarLayoutParams = new FrameLayout.LayoutParams(maxProgressBarWidth * screenWidth/maxWidth, maxProgressBarHeight * screenHeight/maxHeight);
        progressbarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // A negative margin of one twenty-fourth of the height pushes the bar partly below the
        // bottom edge, e.g. -64 px at 1536.
        progressbarLayoutParams.bottomMargin = (-screenHeight/24);
        progressbarLayout.setLayoutParams(progressbarLayoutParams);

        loadingScreenLayout.addView(progressbarLayout);
        progressBarLayout = progressbarLayout;

        // bg
        ImageView bgView = new ImageView(rootView.getContext());
        Bitmap bitmap = BitmapFactory.decodeResource(VerdeActivity.getActivity().getResources(), R.drawable.loading_bar_bg_android_9patch);
        byte[] chunk = bitmap.getNinePatchChunk();
        bgView.setBackgroundDrawable(new NinePatchDrawable(VerdeActivity.getActivity().getResources(), bitmap, chunk, new Rect(), null));
        // The frame height is a fixed 60 px and is not scaled with the screen.
        bgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60));

        progressbarLayout.addView(bgView);

        fillBarContainer = new FrameLayout(rootView.getContext());

        // Starts at zero width; bar animators widen it, and the expression is always 0.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0 * screenWidth/maxWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        fillBarContainer.setLayoutParams(layoutParams);
        progressbarLayout.addView(fillBarContainer);

        // Add the progress bar fill image to the view (9 patch image used)
        ImageView fillBarView = new ImageView(rootView.getContext());
        Bitmap bmp = BitmapFactory.decodeResource(VerdeActivity.getActivity().getResources(), R.drawable.loading_bar_fill_android_9patch);
        byte[] bytes = bmp.getNinePatchChunk();
        fillBarView.setBackgroundDrawable(new NinePatchDrawable(VerdeActivity.getActivity().getResources(), bmp, bytes, new Rect(), null));

        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                maxProgressBarFillHeight
        );
        // The 5 px insets keep the fill inside the frame art.
        fillParams.leftMargin = maxProgressBarFillLeft;
        fillParams.topMargin = maxProgressBarFillTop;
        fillBarView.setLayoutParams(fillParams);
        fillBarContainer.addView(fillBarView);

        FrameLayout progressLayout = new FrameLayout(rootView.getContext());
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        progressLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        progressLayout.setPadding(50, 20, 50, 0);
        progressLayout.setLayoutParams(progressLayoutParams);
        fillBarContainer.addView(progressLayout);

        // Add the progress bar fill tile image to the view (tile image used)
        ImageView progressbarTileView = new ImageView(rootView.getContext());
        loadImage("loading_bar_animation_bar.png", progressbarTileView);
        BitmapDrawable drawableTile = (BitmapDrawable)progressbarTileView.getDrawable();
        // Repeats the stripe horizontally across the 2000 px wide tile view.
        drawableTile.setTileModeX(Shader.TileMode.REPEAT);

        FrameLayout.LayoutParams progressbarTileParams = new FrameLayout.LayoutParams(
               2000,
               22
        );
        progressbarTileView.setBackgroundDrawable(drawableTile);
        progressbarTileView.setLayoutParams(progressbarTileParams);
        // At scale 1.0 this replaces the image drawable with a bitmap of the same size; the tiled
        // drawable stays as background.
        resizeImage(progressbarTileView, 1.0f);
        // Stored so setupLoadingScreenAnimation can scroll it and removeLoadingScreen can reach
        // it.
        imageViewMap.put(PROGRESS_BAR_TILE, progressbarTileView);
        progressLayout.addView(progressbarTileView);

        // Add the loading text to the view
        TextView progressTxView = new TextView(rootView.getContext());
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, maxProgressBarFillHeight);
        layoutParam.leftMargin = maxProgressBarFillLeft;
        layoutParam.topMargin = maxProgressBarFillTop;
        progressTxView.setLayoutParams(layoutParam);
        progressTxView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        progressTxView.setTextColor(Color.rgb(255, 255, 255));
        progressTxView.setText("Starting ...");
        // Integer math comes first, then the 0.6 factor: a height of 1536 gives 1536 * 31 / 768 =
        // 62, then 37.2 px.
        progressTxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * maxTextHeight/maxHeight * 0.6f);
        progressTxView.setTypeface(Typeface.createFromAsset(VerdeActivity.getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));
        progressbarLayout.addView(progressTxView);

        progressTextView = progressTxView;

        // runOnUiThread runs at once when already on the UI thread, so the bar is hidden before
        // this method returns.
        hideLoadingProgressBar();
    }

    private void setupAssetsProgressbar()
    {
        // Reference layout sizes, scaled to the screen
        final int maxWidth = 1024;
        final int maxHeight = 768;
        final int maxTextHeight = 31;
        final int downloadingWidth = 350;
        float scale = 0.6f;

        int screenWidth = rootView.getWidth();
        int screenHeight = rootView.getHeight();

        int textMarginHeight = (screenHeight/48);

        // Scaled from 350 x 31 reference units; e.g. 1024 x 768 gives exactly 350 x 31 px.
        int barHeight = (screenHeight * maxTextHeight/maxHeight);
        int barWidth = screenWidth * downloadingWidth/maxWidth;
        FrameLayout barLayout = new FrameLayout(rootView.getContext());

        FrameLayout.LayoutParams barLayoutParams = new FrameLayout.LayoutParams(barWidth, barHeight);
        barLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // Sits one forty-eighth of the screen height above the bottom edge.
        barLayoutParams.bottomMargin = textMarginHeight;
        barLayout.setLayoutParams(barLayoutParams);

        barLayout.setBackgroundColor(Color.parseColor("#000000"));

        ImageView progressBarFill = new ImageView(rootView.getContext());
        progressBarFill.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The 2 px padding lets the black background show as a border around the green fill.
        progressBarFill.setPadding(2,2,2,2);
        // updateProgressBarWithText scales this fill horizontally from its left edge.
        progressBarFill.setImageDrawable(new ColorDrawable(Color.parseColor("#01B06F")));
        imageViewMap.put(PROGRESS_BAR_ASSETS, progressBarFill);

        barLayout.addView(progressBarFill);

        TextView textView = new TextView(rootView.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        textView.setTextColor(Color.rgb(255, 255, 255));
        textView.setText("downloading ...");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, barHeight * scale);
        textView.setTypeface(Typeface.createFromAsset(VerdeActivity.getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));

        assetsProgressTextView = textView;
        barLayout.addView(textView);

        loadingScreenLayout.addView(barLayout);

        assetsProgressBarLayout = barLayout;

        // Hidden until showProgressBar.
        hideProgressBar();
    }

    private void startAnimation()
    {
        if (isLoadingScreen)
        {
            setupLoadingScreenAnimation();
        } else {
            setupTravelingScreenAnimation();
        }
    }

    private void setupLoadingScreenAnimation()
    {
        // Get the device screen size
        int screenWidth = rootView.getWidth();
        // Only the default loading screen has the foreground and dragon layers to animate.
        if (isAnimated) {
            // APPLY ANIMATION ON THE FOREGROUND LAYERS AND THE DRAGON

            // ANIM_1: FOREGROUND SCALE
            float bgSize = 1.1f;
            // Pivot at the center, so each foreground layer grows by 10% around its middle over 8
            // s and shrinks back, endlessly.
            ScaleAnimation bgScaleAnimation = new ScaleAnimation(
                    1.0f, bgSize,
                    1.0f, bgSize,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );


            bgScaleAnimation.setDuration(8000);
            bgScaleAnimation.setRepeatMode( Animation.REVERSE);
            bgScaleAnimation.setRepeatCount(Animation.INFINITE);

            // One Animation object drives both layers, so they pulse in step.
            imageViewMap.get(FOREGROUND_ONE).startAnimation(bgScaleAnimation);
            imageViewMap.get(FOREGROUND_TWO).startAnimation(bgScaleAnimation);

            //ANIM_2: DRAGON TRANSLATION
            TranslateAnimation dragonTranslationAnimation = new TranslateAnimation( Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, - screenWidth / 15, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f );
            dragonTranslationAnimation.setDuration(10000);
            dragonTranslationAnimation.setInterpolator(new LinearInterpolator());
            dragonTranslationAnimation.setFillAfter(false);
            dragonTranslationAnimation.setRepeatMode(Animation.REVERSE);
            dragonTranslationAnimation.setRepeatCount(Animation.INFINITE);

            imageViewMap.get(DRAGON).startAnimation(dragonTranslationAnimation);
            // Resets the fill to zero width so the bar starts empty.
            FrameLayout.LayoutParams fillBarParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
            fillBarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            fillBarContainer.setLayoutParams(fillBarParams);
        }
        final ImageView tile = imageViewMap.get(PROGRESS_BAR_TILE);

        // Runs 0 to 0.5 of the tile width every 10 s and restarts at 0; a 2000 px tile slides up
        // to 1000 px left, then jumps back.
        ValueAnimator tileAnimator = ValueAnimator.ofFloat(0.00f,0.50f);
        tileAnimator.setRepeatCount(ValueAnimator.INFINITE);
        tileAnimator.setInterpolator(new LinearInterpolator());
        tileAnimator.setDuration(10000);
        tileAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (Float) animation.getAnimatedValue();
                // The width is read each frame, so the shift follows the tile's laid-out size.
                float translation = (tile.getWidth() * value);
                tile.setTranslationX(-translation);
            }
        });

        // As a ValueAnimator it is not stopped by clearAnimation in removeLoadingScreen; cleanup
        // cancels it through mAnimators.
        mAnimators.add(tileAnimator);
        tileAnimator.start();
    }

    private void setupTravelingScreenAnimation()
    {
        ImageView dragonView = imageViewMap.get(FLY_DRAGON);
        AnimationDrawable dragonAnimation = (AnimationDrawable)dragonView.getBackground();
        dragonAnimation.start();
        // TranslateAnimation takes from and to offsets; with zero translations the dragon moves
        // from one screen height below to its place over 500 ms.
        TranslateAnimation flyTranslationAnimation = new TranslateAnimation(dragonView.getTranslationX(), dragonView.getTranslationX(), rootView.getHeight() - dragonView.getTranslationY(), dragonView.getTranslationY());
        flyTranslationAnimation.setDuration(500);
        dragonView.startAnimation(flyTranslationAnimation);
    }

    private void removeLoadingScreen()
    {
        if (isAnimated)
        {
            // Guarded because these layers exist only on the animated loading screen; imageViewMap
            // would return null otherwise.
            imageViewMap.get(FOREGROUND_ONE).clearAnimation();
            imageViewMap.get(FOREGROUND_TWO).clearAnimation();
            imageViewMap.get(DRAGON).clearAnimation();
        }
        imageViewMap.get(PROGRESS_BAR_TILE).clearAnimation();
        // Dismissal is immediate here; the traveling path dismisses only from an animation
        // callback.
        splashScreen.dismiss();
    }

    public void cleanup()
    {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guarded because the assets fill exists only after a setup method has run.
                if (imageViewMap.containsKey(PROGRESS_BAR_ASSETS))
                {
                    imageViewMap.get(PROGRESS_BAR_ASSETS).clearAnimation();
                }

                for (ValueAnimator animator : mAnimators)
                {
                    // Cancels every recorded animator, including ones that have already finished.
                    animator.cancel();
                }
            }
        });
    }

    private void removeAnimatedTraveling()
    {
        // Zero duration with fillAfter makes the whole layout transparent at once; the real
        // teardown waits for the end callback.
        AlphaAnimation alphaAni = new AlphaAnimation(1.00f,0.00f);
        alphaAni.setFillAfter(true);
        alphaAni.setDuration(0);
        alphaAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Stops the view animations and the frame loop before dismissing the window.
                loadingScreenLayout.clearAnimation();
                imageViewMap.get(FLY_DRAGON).clearAnimation();
                AnimationDrawable dragonAnimation = (AnimationDrawable)imageViewMap.get(FLY_DRAGON).getBackground();
                dragonAnimation.stop();
                splashScreen.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        loadingScreenLayout.startAnimation(alphaAni);

        ImageView dragonView = imageViewMap.get(FLY_DRAGON);
        AnimationDrawable dragonAnimation = (AnimationDrawable)dragonView.getBackground();
        dragonAnimation.start();
        // Flies the dragon from its current offset up to one screen height above, over 800 ms;
        // fillAfter holds it there. Dismissal is tied to the alpha animation's end, not to this
        // one.
        TranslateAnimation flyTranslationAnimation = new TranslateAnimation(dragonView.getTranslationX(), dragonView.getTranslationX(), dragonView.getTranslationY(), rootView.getHeight() * -1);
        flyTranslationAnimation.setDuration(800);
        flyTranslationAnimation.setFillAfter(true);
        dragonView.startAnimation(flyTranslationAnimation);
    }

    /**
     * Returns false after logging and showing a transparent placeholder when loading throws;
     * callers use the result to skip resizeImage, whose BitmapDrawable cast the placeholder would
     * not pass.
     */
    private boolean loadImage(String name, ImageView imageView)
    {
        try {
            imageView.setImageDrawable(ImageUtils.Drawable(name));
        } catch (Exception e) {
            Log.e("DragonsDroidLoadingScreen", "Could not load image from " + name, e);
            imageView.setImageResource(android.R.color.transparent);
            return false;
        }
        return true;
    }

    private void resizeImage(ImageView imageView, float scale)
    {
        // Workaround to scale image...
        Bitmap workingBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        int newWidth = (int)(workingBitmap.getWidth() * scale);
        int newHeight = (int)(workingBitmap.getHeight() *  scale);
        // Bitmap creation rejects non-positive sizes, so tiny results are skipped; e.g. a 1 px
        // side at 0.6 gives 0 and the image keeps its size.
        if (newHeight > 0  && newWidth > 0) {
            // filter false uses nearest-neighbour sampling; e.g. 400 x 300 at 0.6 becomes 240 x
            // 180.
            Bitmap scaled = Bitmap.createScaledBitmap(workingBitmap, newWidth, newHeight, false);
            imageView.setImageBitmap(scaled);
        }
    }
}
