/*
 * Shows a WebView in a full-screen dialog, loading either a URL or an HTML string, with an
 * optional close image pinned to the top right that dismisses the dialog. initializeContents
 * builds the view tree lazily and only once; onCreate and both getters call it, so callers can
 * reach the WebView before the dialog is shown. When a close delay is set, initializeContents
 * hides the button and leaves a runnable, which onCreate then posts on a Handler. onStop runs a
 * runnable supplied by the caller.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * FullScreenWebDialog is an implementation of Dialog which shows full screen web content and (optionally)
 * a "close" button that starts out invisible then eventually appears (in that order).
 */
public class FullScreenWebDialog extends Dialog {
    protected final Activity activity;
    protected final String messageUrl;
    protected final String messageHtml;
    protected final String closeImageAsset;
    protected final int closeImageResource;
    protected final double closeButtonDelay;
    private WebView webView;
    private ImageView imageView;
    /**
     * Read only when the WebView is first built, so it must be set before initializeContents runs
     * through onCreate, getWebView or getImageView.
     */
    public boolean initializeWithScrollBars = false;
    private Runnable onStopRunnable;
    /**
     * Set by initializeContents when the close button must appear late; onCreate posts it once and
     * then clears it, so later onCreate calls do not post it again.
     */
    private Runnable showDelayedRunnable;

    /**
     * Provides a full screen UI for an HTML dialog.
     * @param activity Activity used to measure the display
     * @param theme Dialog theme; 0 selects a full screen theme without title bar
     * @param messageUrl URL to load; takes precedence over messageHtml
     * @param messageHtml HTML to show when no URL is given
     * @param closeImageAsset Asset used for the close button if no resource is given
     * @param closeImageResource Resource used for the close button, or 0
     * @param closeButtonDelay If 0, close button is shown immediately; otherwise, it appears after the given time in seconds.
     */
    public FullScreenWebDialog(Activity activity, int theme, String messageUrl, String messageHtml, String closeImageAsset, int closeImageResource, double closeButtonDelay) {
        // A theme of 0 falls back to the platform's light full-screen theme without a title bar.
        super(activity, theme != 0 ? theme : android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.messageUrl = messageUrl;
        this.messageHtml = messageHtml;
        this.closeImageAsset = closeImageAsset;
        this.closeImageResource = closeImageResource;
        this.closeButtonDelay = closeButtonDelay;
    }

    /**
     * Uses the default theme and no close image resource, so any close button comes from
     * closeImageAsset alone.
     */
    public FullScreenWebDialog(Activity activity, String messageUrl, String messageHtml, String closeImageAsset, double closeButtonDelay) {
        this(activity, 0, messageUrl, messageHtml, closeImageAsset, 0, closeButtonDelay);
    }

    public void setOnStopRunnable(Runnable onStopRunnable)
    {
        this.onStopRunnable = onStopRunnable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initializeContents();
        if (showDelayedRunnable != null) {
            // The delay is given in seconds, so 2.5 becomes a 2500 ms post; the Handler is bound
            // to the looper of the thread that runs onCreate.
            new Handler().postDelayed(showDelayedRunnable, (long)(closeButtonDelay * 1000));
            showDelayedRunnable = null;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        // Runs on every stop of the dialog, not only the first.
        if (onStopRunnable != null)
        {
            onStopRunnable.run();
        }
    }

    public void initializeContents()
    {
        // Double-checked, so the view tree is built once per dialog even if getters race, and
        // later calls return at once.
        if (webView == null) {
            synchronized (this) {
                if (webView == null) {
                    Context context = getContext();

                    webView = new WebView(context);
                    webView.setHorizontalScrollBarEnabled(initializeWithScrollBars);
                    webView.setHorizontalScrollbarOverlay(initializeWithScrollBars);
                    webView.setVerticalScrollBarEnabled(initializeWithScrollBars);
                    webView.setVerticalScrollbarOverlay(initializeWithScrollBars);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    // A non-null messageUrl wins; messageHtml is used only when no URL is given.
                    if (messageUrl != null)
                    {
                        webView.loadUrl(messageUrl);
                    }
                    else {
                        String messageHtml = this.messageHtml;
                        // With neither a URL nor HTML, a small placeholder page reading No Data is
                        // shown instead of a blank view.
                        if (messageHtml == null)
                        {
                            PGLog.log("NO DATA", "showing that error");
                            messageHtml = "<html>\n";
                            messageHtml += "<!-- Error: messageUrl and messageHtml are both null -->\n";
                            messageHtml += "<body>No Data</body>\n</html>";
                        }
                        webView.loadDataWithBaseURL("http://", messageHtml, null, "base64", null);
                    }

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(context);
                    layout.addView(webView, layoutParams);

                    // A resource id takes precedence over an asset name; with neither, no close
                    // button exists and getImageView returns null.
                    if (closeImageResource != 0) {
                        imageView = new ImageView(context);
                        imageView.setImageResource(closeImageResource);
                    }
                    else if (closeImageAsset != null) {
                        imageView = new ImageView(context);
                        imageView.setImageDrawable(AssetUtils.loadDrawableAsset(context, closeImageAsset));
                    }
                    if (imageView != null)
                    {
                        // The button is a square whose side comes from getCloseButtonSize.
                        int size = getCloseButtonSize();
                        layoutParams = new RelativeLayout.LayoutParams(size, size);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        imageView.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) { dismiss(); }});
                        layout.addView(imageView, layoutParams);
                        // Delays of 0.1 seconds or less show the button at once, so 0 or 0.05
                        // leaves it visible and creates no runnable.
                        if (closeButtonDelay > 0.1){
                            final ImageView finalImageView = imageView;
                            finalImageView.setVisibility(View.GONE);
                            showDelayedRunnable = new Runnable(){
                                @Override
                                public void run(){
                                    finalImageView.setVisibility(View.VISIBLE);
                                }
                            };
                        }
                    }

                    this.setContentView(layout);
                }
            }
        }

    }

    public int getCloseButtonSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Takes one fifteenth of the longer screen side with integer division; a 1920x1080 display
        // gives 1920 / 15 = 128 pixels.
        return Math.max(metrics.heightPixels, metrics.widthPixels) / 15;
    }

    public WebView getWebView() {
        // Builds the contents on first use, so the WebView can be configured before the dialog is
        // shown.
        initializeContents();
        return webView;
    }

    public ImageView getImageView() {
        initializeContents();
        // Null when neither a close resource nor a close asset was given.
        return imageView;
    }
}
