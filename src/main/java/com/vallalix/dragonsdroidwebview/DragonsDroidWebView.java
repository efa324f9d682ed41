/*
 * Builds an overlay UI inside a host Activity and drives it from outside calls: a WebView, a close
 * button, a loading spinner with a percentage label, a two-row chat bar at the bottom and a
 * join-battle banner at the top. The constructor stores its settings and runs setupEverything on
 * the UI thread, which creates a primary FrameLayout, hands it to the delegate and then adds each
 * part to it. Public methods that touch views route through runOnUiThread, and the WebViewClient
 * decides what happens to each navigation: URLs starting with a registered non-deeplink prefix
 * load in the WebView, all others go to the delegate as deep links, and failed loads are retried
 * before the error code is reported. Images come from the delegate by key, or from ImageUtils by
 * path, and most are scaled by mUIScale, which setupCloseButton derives from the close image. The
 * mClosing flag lets cleanupAndCloseWebView run at most once.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarovex.utils.ImageUtils;
import com.drarovex.webkit.WebkitInterface;
import com.drarovex.webkit.WebkitMessageHandlerDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DragonsDroidWebView implements DragonsDroidWebViewInterface, WebkitMessageHandlerDelegate {

    private static final String TAG = "DragonsDroidWebView";
    /**
     * Number of reloads onReceivedError may start through reloadUrl before the error goes to the
     * delegate; loadUrl resets the count.
     */
    private static final int MAX_LOAD_URL_RETRY_TIMES = 3;
    private static final int TAPPING_INTERVAL = 1000;
    private static final int USER_INACTIVE_TIME = 3000;

    /**
     * One row of the chat bar. Each row holds either a single nameless line spanning most of the
     * row, or a bold name column next to a message column, and a right-aligned time is shown in
     * both cases. The row also keeps the values it shows, so another row can copy them.
     */
    private class ChatHUDMessageView {
        private FrameLayout mMessageContainer;
        private ImageView mIconImageView;
        private TextView mNamelessTextView;
        private TextView mNameTextView;
        private TextView mMessageTextView;
        private TextView mTimeTextView;

        private String mMsg = null;
        private String mSender = null;
        private String mTime = null;
        private Bitmap mIcon = null;

        /**
         * Every child is placed by a left margin that is a fraction of the row width. Example with
         * a 459 x 21 row: the row margin is 4 px and the icon is 22 px square. The nameless text
         * starts at 45 px, the name starts at 45 px and is 96 px wide, the message starts at 146
         * px and is 252 px wide, and the time starts at 390 px and is 68 px wide. All text is 12.6
         * px.
         */
        public ChatHUDMessageView(final Context context,
                                  final int width, final int height,
                                  final int gravity) {
            // Container view
            mMessageContainer = new FrameLayout(context);
            LayoutParams layoutParams = new LayoutParams(
                    width, height);
            layoutParams.gravity = gravity;
            layoutParams.leftMargin = (int)(width * 0.01f);
            // Top and bottom margins share one value, 2% of the row height, which is 0 px for a 21
            // px row after truncation.
            layoutParams.topMargin = layoutParams.bottomMargin =
                    (int)(height * 0.02f);
            mMessageContainer.setLayoutParams(layoutParams);

            // Icon image view
            mIconImageView = new ImageView(context);
            final int iconSize = (int)(width * 0.05f);
            LayoutParams iconLayoutParams = new LayoutParams(
                    iconSize, iconSize);
            // The icon uses the row's own left margin on both of its sides.
            iconLayoutParams.leftMargin = layoutParams.leftMargin;
            iconLayoutParams.rightMargin = layoutParams.leftMargin;
            mIconImageView.setLayoutParams(iconLayoutParams);

            // Nameless text
            mNamelessTextView = new TextView(context);
            mNamelessTextView.setTextColor(Color.rgb(0, 184, 125));
            mNamelessTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.6f);
            mNamelessTextView.setMaxLines(1);
            mNamelessTextView.setGravity(Gravity.CENTER_VERTICAL);
            // The nameless line spans 75% of the row from the 10% mark, which covers the area used
            // by the name and message columns, so only one of the two modes is ever visible.
            LayoutParams namelessTextLayoutParams = new LayoutParams((int)(width * 0.75f), height);
            namelessTextLayoutParams.leftMargin = (int)(width * 0.10f);
            namelessTextLayoutParams.rightMargin = layoutParams.leftMargin;
            mNamelessTextView.setLayoutParams(namelessTextLayoutParams);

            // Name text
            mNameTextView = new TextView(context);
            mNameTextView.setTextColor(Color.rgb(255, 255, 255));
            mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.6f);
            mNameTextView.setMaxLines(1);
            mNameTextView.setTypeface(mNameTextView.getTypeface(), Typeface.BOLD);
            LayoutParams nameLayoutParams = new LayoutParams((int)(width * 0.21f), height);
            nameLayoutParams.leftMargin = namelessTextLayoutParams.leftMargin;
            nameLayoutParams.rightMargin = layoutParams.leftMargin;
            mNameTextView.setLayoutParams(nameLayoutParams);

            // Message text  
            mMessageTextView = new TextView(context);
            mMessageTextView.setTextColor(Color.rgb(205, 205, 205));
            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.6f);
            mMessageTextView.setMaxLines(1);
            LayoutParams messageLayoutParams = new LayoutParams((int)(width * 0.55f), height);
            messageLayoutParams.leftMargin = (int)(width * 0.32f);
            messageLayoutParams.rightMargin = layoutParams.leftMargin;
            mMessageTextView.setLayoutParams(messageLayoutParams);
            // The row starts in sender mode with empty name and message text, so a blank row shows
            // nothing.
            mNamelessTextView.setVisibility(View.GONE);

            // Time text
            mTimeTextView = new TextView(context);
            mTimeTextView.setTextColor(Color.rgb(205, 205, 205));
            mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.6f);
            mTimeTextView.setMaxLines(1);
            mTimeTextView.setGravity(Gravity.RIGHT);
            LayoutParams timeLayoutParams = new LayoutParams((int)(width * 0.15f), height);
            timeLayoutParams.leftMargin = (int)(width * 0.85f);
            timeLayoutParams.rightMargin = layoutParams.leftMargin;
            mTimeTextView.setLayoutParams(timeLayoutParams);


            // FrameLayout draws its children in the order they were added, so the later text views
            // draw over the icon where they overlap.
            mMessageContainer.addView(mIconImageView);
            mMessageContainer.addView(mNamelessTextView);
            mMessageContainer.addView(mNameTextView);
            mMessageContainer.addView(mMessageTextView);
            mMessageContainer.addView(mTimeTextView);
        }

        public String getMsg() { return mMsg; }
        public String getSender() { return mSender; }
        public String getTime() { return mTime; }
        public Bitmap getIcon() { return mIcon; }
        public FrameLayout getView() { return mMessageContainer; }
        /**
         * A null sender selects the nameless mode and shows the message alone. Any other sender
         * shows the name and message columns. The time and icon are applied in both modes. The raw
         * values are kept so that setMessage(ChatHUDMessageView) can copy them.
         */
        public void setMessage(final String newMsg, final String newSender,
                               final String newTime, final Bitmap newIcon) {
            mMsg = newMsg;
            mSender = newSender;
            mTime = newTime;
            mIcon = newIcon;

            if (mSender == null) {
                mNamelessTextView.setText(newMsg);
                mNamelessTextView.setVisibility(View.VISIBLE);
                mNameTextView.setVisibility(View.GONE);
                mMessageTextView.setVisibility(View.GONE);
            }
            else {
                mNamelessTextView.setVisibility(View.GONE);
                mNameTextView.setVisibility(View.VISIBLE);
                mMessageTextView.setVisibility(View.VISIBLE);
                mNameTextView.setText(newSender);
                mMessageTextView.setText(newMsg);
            }
            mTimeTextView.setText(newTime);
            mIconImageView.setImageBitmap(newIcon);
        }

        /**
         * Copies another row's stored values through the four-argument overload. This is how
         * addNewChatMessage moves the newest row up.
         */
        public void setMessage(final ChatHUDMessageView other) {
            setMessage(other.getMsg(), other.getSender(),
                    other.getTime(), other.getIcon());
        }
    }

    /**
     * Sent with every loadUrl and reloadUrl call. At present it can hold only the Accept-Language
     * entry that setLanguage writes.
     */
    private Map<String, String> mHttpHeaders = new HashMap<>();
    private boolean mDevBuild;
    /**
     * Once true, neither onPageFinished nor showCloseButton makes the close button visible again.
     * Only the constructor and hideCloseButtonForever set it.
     */
    private boolean mHideCloseButtonForever;

    private boolean mWebPageLoaded;
    private boolean mShowSpinner;
    /**
     * Becomes null after destroyWebView. loadUrl and evaluateJavascriptString check it before use.
     */
    private WebView sWebView;
    /**
     * The last URL given to loadUrl. When it is non-null, setupWebview rebuilds the WebView and
     * loads it, and show reloads it.
     */
    private String mCurrentUrl = null;

    private AlertDialog.Builder builder;
    private Activity mActivity;
    private int mViewWidth;
    private int mViewHeight;
    private boolean mKeyboardShown;
    private FrameLayout mNotifContainer;
    private TextView mJoinBattleMsg;
    private ImageView mJoinBattleIcon;
    private Bitmap mJoinBattleImage;
    private FrameLayout mPrimaryContainer;
    private FrameLayout mWebViewContainer;
    private FrameLayout mChatHUDViewContainer;
    private TextView mNotifCloseLabel;
    /**
     * Exactly two rows: index 0 is the upper, older message and index 1 is the lower, newest one.
     */
    private ChatHUDMessageView[] mChatHUDMessageViews;
    private ImageButton mCloseButton;
    private ImageView mSpinner;
    private TextView mProgressLabel;
    private RotateAnimation mSpinnerRotation;
    private WebkitInterface mWebkitInterface;
    private ImageButton mJoinButton;
    /**
     * Scaled drawables. Each setup method builds its image only while the field is still null, so
     * a repeated setup reuses the earlier image. showJoinBattleNotif replaces both join-battle
     * images on every call.
     */
    private Drawable sJoinBattleButtonImage = null;
    private Drawable sJoinBattleIconImage = null;
    private Drawable sChatButtonImage = null;
    private Drawable sIconChatImage = null;
    private Drawable sCloseButtonImage = null;
    private Drawable sSpinnerImage = null;

    private String mJavascript;
    private DragonsDroidWebViewDelegate mDelegate;

    /**
     * Stays 1.0 until setupCloseButton scales the close image to 8% of the view height and records
     * that factor. Example: a view 1080 px high and a close image 100 px high give 86.4 / 100 =
     * 0.864. The spinner and join-battle images are then scaled by this factor.
     */
    private float mUIScale = 1.0f;
    /**
     * Set by cleanupAndCloseWebView and never cleared. isWebViewOpen reports its negation.
     */
    private boolean mClosing = false;

    private long mStartLoadingTime;
    /**
     * Counts the reloads started from onReceivedError since the last loadUrl.
     */
    private int mLoadUrlRetryTimes;
    private boolean mNeedLoadPage;
    /**
     * Each entry is compared with the start of the lowercased URL, so only lowercase entries can
     * match.
     */
    private ArrayList<String> mIgnoredSchemes = new ArrayList<>();
    private String mJoinBattleNotifDeeplink;
    private String mOpenWebViewDeeplink;
    private String mCloseWebViewDeeplink;
    private long mLastTouchEventTimestamp;

    /**
     * Activity.runOnUiThread runs the Runnable at once when called on the UI thread and otherwise
     * posts it. The views therefore exist when the constructor returns only if it was called on
     * the UI thread. Calls that route through runOnUiThread are queued behind setupEverything.
     */
    public DragonsDroidWebView(final Activity activity, DragonsDroidWebViewDelegate delegate,
                               final int width, final int height, final boolean devBuild,
                               final boolean hideCloseButtonForever, final String language,
                               final String joinBattleNotifDeeplink,
                               final String closeWebViewDeeplink,
                               final String openWebViewDeeplink)
    {
        mActivity = activity;
        mDelegate = delegate;
        mViewWidth = width;
        mViewHeight = height;
        mDevBuild = devBuild;
        mHideCloseButtonForever = hideCloseButtonForever;
        mJoinBattleNotifDeeplink = joinBattleNotifDeeplink;
        mCloseWebViewDeeplink = closeWebViewDeeplink;
        mOpenWebViewDeeplink = openWebViewDeeplink;

        // Runs before the setup so that the first page request already carries the Accept-Language
        // header.
        setLanguage(language);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupEverything();
            }
        });
    }

    public void loadUrl(final String url)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL is remembered so a later setupWebview can rebuild the WebView and reload
                // it. The retry budget is reset so each explicit load gets all of its retries.
                // Once destroyWebView has dropped sWebView, nothing is loaded.
                mCurrentUrl = url;
                if (sWebView != null) {
                    sWebView.loadUrl(url, mHttpHeaders);
                }

                mLoadUrlRetryTimes = 0;
            }
        });
    }

    /**
     * Empty strings are skipped. A null result callback means any value the script returns is
     * discarded. The null check on sWebView happens on the calling thread, before the work is
     * posted.
     */
    public void evaluateJavascriptString(final String js)
    {
        if ((sWebView != null) && js.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sWebView.evaluateJavascript(js, null);
                }
            });
        }
    }

    @Override
    public void evaluateJavaScript(String js) {
        evaluateJavascriptString(js);
    }

    /**
     * Called from onReceivedError with the URL that failed, which is not necessarily mCurrentUrl.
     * With a budget of 3, the first three errors each start a reload and return true, and the
     * fourth returns false so the caller reports the error.
     */
    private boolean reloadUrl(final String url)
    {
        if (mLoadUrlRetryTimes < MAX_LOAD_URL_RETRY_TIMES) {
            sWebView.loadUrl(url, mHttpHeaders);
            mLoadUrlRetryTimes++;

            return true;
        }

        return false;
    }

    /**
     * Loads the icon on the calling thread and assumes ImageUtils returns a BitmapDrawable. An
     * IOException is rethrown unchecked, so a bad path fails in the caller and the banner is not
     * touched.
     */
    @Override
    public void showJoinBattleNotification(final String msg, final String iconImagePath,
                                           final int tintColor) {
        try {
            Bitmap joinBattleIconImage = ((BitmapDrawable)ImageUtils.Drawable(iconImagePath)).getBitmap();
            showJoinBattleNotif(msg, joinBattleIconImage, tintColor);
        }
        catch (IOException e) {
            throw new RuntimeException("Had error attempting to load " + iconImagePath + " exception: " + e);
        }
    }

    /**
     * Resizes the banner to fit the message. The icon is scaled by mUIScale, the message sits to
     * the right of the icon, the X label sits after the message, and the button background is
     * stretched to span all three.
     */
    public void showJoinBattleNotif(final String msg, final Bitmap icon, final int tintColor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float iconScale = 1.0f*mUIScale;
                int iconWidth = (int)(icon.getWidth()*iconScale);
                int iconHeight = (int)(icon.getHeight()*iconScale);

                sJoinBattleIconImage =
                        new BitmapDrawable(mActivity.getResources(),
                                Bitmap.createScaledBitmap(
                                        icon, iconWidth, iconHeight, false));

                float buttonHeightScale = 1.75f*mUIScale;
                LayoutParams layoutParams =
                        new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = ((BitmapDrawable)sJoinBattleIconImage).getBitmap().getWidth();
                mJoinBattleMsg.setLayoutParams(layoutParams);
                mJoinBattleMsg.setText(msg);
                // Measuring with unspecified specs gives the natural text widths before layout,
                // and the sizes below are computed from these.
                mJoinBattleMsg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                mNotifCloseLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Bitmap joinBattleImage = mDelegate.getBitmap("joinBattleButtonImage");
                // Width = (message + icon) * 1.1 + X label + 20. Example: message 300, icon 60 and
                // label 30 give (int)(396 + 30) + 20 = 446 px. Only the height of the delegate's
                // image is kept, scaled by 1.75 * mUIScale: an image 40 px high with a scale of
                // 0.864 gives 60 px.
                int joinButtonWidth = (int)((mJoinBattleMsg.getMeasuredWidth() +
                        ((BitmapDrawable)sJoinBattleIconImage).getBitmap().getWidth()) * 1.1 +
                        mNotifCloseLabel.getMeasuredWidth()) + 20;
                int joinButtonHeight = (int)(joinBattleImage.getHeight()*buttonHeightScale);
                sJoinBattleButtonImage =
                        new BitmapDrawable(mActivity.getResources(),
                                Bitmap.createScaledBitmap(
                                        joinBattleImage, joinButtonWidth, joinButtonHeight, false));

                layoutParams =
                        new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                // Example: a 300 px message and a 60 px icon put the X label 380 px from the left,
                // which is 20 px past the end of the message.
                layoutParams.leftMargin = mJoinBattleMsg.getMeasuredWidth() + ((BitmapDrawable)sJoinBattleIconImage).getBitmap().getWidth() + 20;
                mNotifCloseLabel.setLayoutParams(layoutParams);
                // A non-null container means setupJoinBattleNotif has run.
                if (mNotifContainer != null) {
                    // MULTIPLY mode multiplies each pixel of the button image by tintColor, so
                    // white areas take on the tint and dark areas stay dark.
                    sJoinBattleButtonImage.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
                    mJoinButton.setBackgroundDrawable(sJoinBattleButtonImage);
                    mJoinBattleIcon.setBackgroundDrawable(sJoinBattleIconImage);
                    mJoinBattleIcon.setVisibility(View.VISIBLE);
                    mNotifContainer.refreshDrawableState();
                    mNotifContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the banner's layout space while hiding it, and a later showJoinBattleNotif
     * makes it visible again.
     */
    @Override
    public void hideJoinBattleNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNotifContainer != null) {
                    mNotifContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * setupWindow must run first because every other step adds to mPrimaryContainer. Children
     * added later draw on top, so the WebView is at the bottom and the banner at the top.
     * setupCloseButton sets mUIScale, so it must come before setupSpinner and
     * setupJoinBattleNotif, which both scale by it. The label is added after the spinner so it
     * draws over it at the centre.
     */
    public void setupEverything() {
        setupWindow();
        setupWebview();
        setupChatView();
        setupCloseButton();
        setupSpinner();
        setUpProgressLabel();
        setupJoinBattleNotif();
    }

    public void setupJoinBattleNotif() {
        // Builds the default icon from the delegate's "joinBattleButtonIcon" only when
        // showJoinBattleNotif has not already supplied one. The text sizes below need this image.
        if (sJoinBattleIconImage == null) {
            Bitmap joinBattleIconImage =
                    mDelegate.getBitmap("joinBattleButtonIcon");
            int iconWidth = (int)(joinBattleIconImage.getWidth()*mUIScale);
            int iconHeight = (int)(joinBattleIconImage.getHeight()*mUIScale);
            sJoinBattleIconImage = new BitmapDrawable(mActivity.getResources(),
                    Bitmap.createScaledBitmap(
                            joinBattleIconImage, iconWidth, iconHeight, false));
        }

        mNotifContainer = new FrameLayout(mActivity);
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mNotifContainer.setLayoutParams(layoutParams);
        // The banner is placed at the top centre of the primary container, above everything added
        // before it.
        mPrimaryContainer.addView(mNotifContainer);

        mJoinButton = new ImageButton(mActivity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mJoinButton.setLayoutParams(layoutParams);
        // The deep link is read when the click happens, so a later setJoinBattleDeeplink takes
        // effect without rebuilding the banner.
        mJoinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDelegate.handleAppDeepLink(mJoinBattleNotifDeeplink);
            }
        });
        mJoinBattleIcon = new ImageView(mActivity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mJoinBattleIcon.setLayoutParams(layoutParams);
        mJoinBattleMsg = new TextView(mActivity);
        mJoinBattleMsg.setTextColor(Color.rgb(255,255,255));
        // Text sizes follow the icon height: 45% for the message and 65% for the X. A 60 px icon
        // gives 27 px and 39 px text.
        mJoinBattleMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((BitmapDrawable)sJoinBattleIconImage).getBitmap().getHeight()*.45f);
        mJoinBattleMsg.setMaxLines(1);
        mJoinBattleMsg.setText("Join Attack!");
        mJoinBattleMsg.setGravity(Gravity.CENTER_VERTICAL);

        mNotifCloseLabel = new TextView(mActivity);
        // Tapping the X only hides the banner, and no deep link is sent.
        mNotifCloseLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideJoinBattleNotification();
            }
        });
        mNotifCloseLabel.setTextColor(Color.rgb(255,255,255));
        mNotifCloseLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((BitmapDrawable)sJoinBattleIconImage).getBitmap().getHeight()*.65f);
        mNotifCloseLabel.setMaxLines(1);
        mNotifCloseLabel.setText("X");
        mNotifCloseLabel.setGravity(Gravity.RIGHT);

        // The button is added first so that the icon, message and X draw over its background. The
        // button has no background until showJoinBattleNotif sets one.
        mNotifContainer.addView(mJoinButton);
        mNotifContainer.addView(mJoinBattleIcon);
        mNotifContainer.addView(mJoinBattleMsg);
        mNotifContainer.addView(mNotifCloseLabel);

        // The banner starts hidden until showJoinBattleNotif is called.
        mNotifContainer.setVisibility(View.INVISIBLE);
    }

    public void setupWindow() {
        // Create container view
        mPrimaryContainer = new FrameLayout(mActivity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
            }
        };

        // The container is passed to the delegate while it is still empty. The setup steps after
        // this add the children to it.
        mDelegate.displayLayout(mPrimaryContainer, mActivity);
    }


    /**
     * The bar is half the view width and a tenth of that high. Example: mViewWidth 1080 gives a
     * 540 x 54 px bar, and each message row is 459 x 21 px.
     */
    public void setupChatView() {
        final float barWidth = mViewWidth * 0.5f;
        final float barHeight = barWidth * 0.1f;

        mChatHUDViewContainer = new FrameLayout(mActivity);
        LayoutParams layoutParams =
                new LayoutParams((int)barWidth, (int)barHeight);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mChatHUDViewContainer.setLayoutParams(layoutParams);
        // Black with alpha 120 out of 255, so the game shows through the bar.
        mChatHUDViewContainer.setBackgroundColor(Color.argb(120, 0, 0, 0));
        // Tapping the bar sends the open deep link that is current at the time of the tap.
        mChatHUDViewContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openGameChatView();
            }
        });

        final FrameLayout chatViewContainer = mChatHUDViewContainer;
        mPrimaryContainer.addView(chatViewContainer);

        final FrameLayout buttonContainer = new FrameLayout(mActivity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.rightMargin = (int)(barWidth * 0.02f);
        buttonContainer.setLayoutParams(layoutParams);

        // The chat icon is 60% and the button background 80% of the bar height. For a 54 px bar
        // this targets about 32 px and 43 px, and getScaledBitmapWithHeight keeps each image's
        // aspect ratio.
        if (sIconChatImage == null) {
            sIconChatImage =
                    new BitmapDrawable(mActivity.getResources(),
                            getScaledBitmapWithHeight("iconChat", barHeight * 0.6f));
        }

        if (sChatButtonImage == null) {
            sChatButtonImage =
                    new BitmapDrawable(mActivity.getResources(),
                            getScaledBitmapWithHeight("chatButtonBg", barHeight * 0.8f));
        }

        final LayoutParams buttonLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;

        // Two ImageButtons are centred in the same container, so the icon draws over the button
        // background.
        ImageButton buttonImage = new ImageButton(mActivity);
        buttonImage.setLayoutParams(buttonLayoutParams);
        buttonImage.setBackgroundDrawable(sChatButtonImage);
        buttonContainer.addView(buttonImage);

        final LayoutParams iconLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayoutParams.gravity = Gravity.CENTER;

        buttonImage = new ImageButton(mActivity);
        buttonImage.setLayoutParams(iconLayoutParams);
        buttonImage.setBackgroundDrawable(sIconChatImage);
        buttonContainer.addView(buttonImage);

        FrameLayout chatMessagesContainer = new FrameLayout(mActivity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        // Both rows are 85% of the bar wide and 40% of it high, which is 459 x 21 for a 540 x 54
        // bar. One row is pinned to the top and the other to the bottom.
        mChatHUDMessageViews = new ChatHUDMessageView[2];

        mChatHUDMessageViews[0] =
                new ChatHUDMessageView(mActivity,
                        (int)(barWidth * 0.85f),
                        (int)(barHeight * 0.4f),
                        Gravity.TOP | Gravity.LEFT);
        mChatHUDMessageViews[1] =
                new ChatHUDMessageView(mActivity,
                        (int)(barWidth * 0.85f),
                        (int)(barHeight * 0.4f),
                        Gravity.BOTTOM | Gravity.LEFT);

        chatMessagesContainer.addView(mChatHUDMessageViews[0].getView());
        chatMessagesContainer.addView(mChatHUDMessageViews[1].getView());

        chatViewContainer.addView(chatMessagesContainer);
        chatViewContainer.addView(buttonContainer);

        // The bar stays hidden until showChatHUDView is called.
        chatViewContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showChatHUDView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes setupChatView has already created the bar.
                mChatHUDViewContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideChatHUDView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatHUDViewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void keyboardWillShow() {
        mKeyboardShown = true;
    }

    @Override
    public void keyboardWillHide() {
        mKeyboardShown = false;
    }

    /**
     * Loads the icon on the calling thread through loadBitmap, so a bad path throws there and
     * neither row changes.
     */
    @Override
    public void addNewChatMessage(final String msg, final String sender,
                                  final String time, final String iconPath) {
        addNewChatMessage(msg, sender, time, loadBitmap(iconPath));
    }

    /**
     * Scrolls by one line: the lower row's content moves to the upper row and the new message
     * fills the lower row, so the bar shows the last two messages. Before any message, the lower
     * row is blank with a null sender, so the first message moves up a blank nameless line.
     */
    public void addNewChatMessage(final String msg, final String sender,
                                  final String time, final Bitmap icon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatHUDMessageViews[0].setMessage(mChatHUDMessageViews[1]);
                mChatHUDMessageViews[1].setMessage(msg, sender, time, icon);
            }
        });
    }

    /**
     * Registers this object with the WebkitInterface under the given name. Messages sent to that
     * name come back through handleMessage.
     */
    public void addMessageHandler(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebkitInterface.addMessageHandler(name, DragonsDroidWebView.this);
            }
        });
    }

    @Override
    public void addWebkitMessageHandler(String name) {
        addMessageHandler(name);
    }

    /**
     * If a URL is already known, any existing WebView is destroyed and a new one is built.
     * Otherwise an existing WebView is reused. Each new WebView gets a new WebkitInterface.
     */
    public void setupWebview() {
        if (mCurrentUrl != null) {
            if (sWebView != null) {
                sWebView.destroy();
                sWebView = null;
            }
        }

        if (sWebView == null) {
            sWebView = new WebView(mActivity);
            mWebkitInterface = new WebkitInterface(sWebView);
            sWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Caching is turned off, so every load, including each retry, goes to the network.
            sWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sWebView.getSettings().setJavaScriptEnabled(true);
            // Alpha 0 makes the WebView transparent wherever the page draws nothing.
            sWebView.setBackgroundColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF));

            sWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (mActivity == null) {
                        return;
                    }

                    // Shows the raw 0 to 100 progress, for example "42%".
                    if (mProgressLabel != null) {
                        mProgressLabel.setText(progress + "%");
                    }
                }
            });

            sWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // These are not deeplinks. Send these back to the webview.
                    String lower = url.toLowerCase();
                    for (int i = 0; i < mIgnoredSchemes.size(); i++) {
                        if (lower.startsWith(mIgnoredSchemes.get(i))) {
                            return false;
                        }
                    }

                    // Default behaviour for deeplinks
                    mDelegate.handleAppDeepLink(url);
                    // Returning true tells the WebView the app has handled the URL, so the page
                    // does not navigate.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (mActivity == null) {
                        return;
                    }

                    mStartLoadingTime = System.currentTimeMillis();
                    // mWebPageLoaded stays false from here until onPageFinished sets it.
                    mWebPageLoaded = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity == null) {
                                return;
                            }

                            // Each finished page shows the close button again, unless it is hidden
                            // forever.
                            if ((mCloseButton != null) && !mHideCloseButtonForever) {
                                mCloseButton.setVisibility(View.VISIBLE);
                            }

                            if (mSpinner != null) {
                                mSpinnerRotation.cancel();
                                mSpinner.clearAnimation();
                                mSpinner.setVisibility(View.GONE);
                            }

                            if (mProgressLabel != null) {
                                mProgressLabel.setVisibility(View.GONE);
                            }
                            mWebPageLoaded = true;
                            // The typeof guard calls pageLoadedCallback only when the page defines
                            // it, so pages without it raise no error.
                            evaluateJavaScript("if(typeof pageLoadedCallback===\"function\"){pageLoadedCallback()};");
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    if (mActivity == null) {
                        return;
                    }

                    // Reloads until the retry budget runs out, then passes the WebView error code
                    // to the delegate.
                    if (!reloadUrl(failingUrl)) {
                        mDelegate.handleError(errorCode);
                    }
                }
            });
            sWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // This setting is static and applies to every WebView in the process. It reads
            // mDevBuild at this moment, so enableDebugging affects it only at the next
            // setupWebview.
            WebView.setWebContentsDebuggingEnabled(mDevBuild);
            sWebView.getSettings().setDomStorageEnabled(true);
            sWebView.getSettings().setDatabaseEnabled(true);
        }
        mNeedLoadPage = false;
        // only load if we have a URL already...
        if (mCurrentUrl != null) {
            // On the UI thread this loadUrl runs at once, loads the new WebView and resets the
            // retry count.
            loadUrl(mCurrentUrl);
            mNeedLoadPage = true;
        }

        if (mJavascript != null) {
           evaluateJavascriptString(mJavascript);
        }

        // Returning false means the container never takes touches from the WebView, so all touches
        // go to the page.
        mWebViewContainer = new FrameLayout(mActivity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }
        };

        // Create layout params, and attach to container view
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        // The WebView and its container share one MATCH_PARENT params object, so both fill the
        // primary container.
        sWebView.setLayoutParams(layoutParams);
        mWebViewContainer.setLayoutParams(layoutParams);
        mWebViewContainer.addView(sWebView);

        mPrimaryContainer.addView(mWebViewContainer);
    }

    /**
     * Scales the close image so its height is 8% of the view height, and records the factor in
     * mUIScale. The factor is derived only together with the first close image, so later calls
     * keep the earlier scale. Gravity RIGHT with no vertical gravity puts the button in the
     * top-right corner.
     */
    private void setupCloseButton() {
        if (sCloseButtonImage == null) {
            Bitmap image = mDelegate.getBitmap("closeImage");
            mUIScale = mViewHeight * 0.08f / image.getHeight();
            int width = (int)(image.getWidth() * mUIScale);
            int height = (int)(image.getHeight() * mUIScale);
            sCloseButtonImage =
                    new BitmapDrawable(mActivity.getResources(),
                            Bitmap.createScaledBitmap(
                                    image, width, height, false));
        }

        if (sCloseButtonImage != null) {
            mCloseButton = new ImageButton(mActivity);
            LayoutParams layoutParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            mCloseButton.setBackgroundDrawable(sCloseButtonImage);
            mCloseButton.setLayoutParams(layoutParams);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing from the button always destroys the WebView.
                    cleanupAndCloseWebView(true);
                }
            });

            // INVISIBLE keeps the button's space while hiding it.
            if (mHideCloseButtonForever) {
                mCloseButton.setVisibility(View.INVISIBLE);
            }
            mPrimaryContainer.addView(mCloseButton);
        }
    }

    /**
     * Only a temporary hide: the next onPageFinished or showCloseButton shows the button again
     * unless it is hidden forever.
     */
    @Override
    public void hideCloseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCloseButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void hideCloseButtonForever() {
        // The flag is set on the calling thread before the hide is posted, so any later show check
        // already sees it.
        mHideCloseButtonForever = true;
        hideCloseButton();
    }

    @Override
    public void showCloseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mHideCloseButtonForever) {
                    mCloseButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The spinner image is twice mUIScale, with filtering. Example: a 64 px image at a scale of
     * 0.864 becomes 110 px. On dev builds the image is size-checked.
     */
    public void setupSpinner() {
        if (sSpinnerImage == null) {
            sSpinnerImage = new BitmapDrawable(mActivity.getResources(),
                    getScaledBitmapWithScale("spinnerImage", 2.0f*mUIScale));
        }

        if (sSpinnerImage != null) {
            mSpinner = new ImageView(mActivity);
            LayoutParams layoutParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mSpinner.setImageDrawable(sSpinnerImage);
            mSpinner.setLayoutParams(layoutParams);
            mSpinner.setVisibility(View.VISIBLE);

            // 0 and 360 degrees are the same angle, so ending at 359.9 avoids showing that angle
            // twice at each repeat. With a linear interpolator and infinite repeat, the spinner
            // turns at a steady one turn per 1200 ms.
            mSpinnerRotation =
                    new RotateAnimation(0, 359.9f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            mSpinnerRotation.setInterpolator(new LinearInterpolator());
            mSpinnerRotation.setRepeatCount(Animation.INFINITE);
            mSpinnerRotation.setDuration(1200);
            mSpinner.startAnimation(mSpinnerRotation);
            mPrimaryContainer.addView(mSpinner);
        }
    }

    private void setUpProgressLabel() {
        final TextView textView = new TextView(mActivity);
        final LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        // Shows "0%" until the first onProgressChanged call, and onPageFinished hides it.
        textView.setText("0%");
        textView.setTypeface(null, Typeface.BOLD);
        textView.setVisibility(View.VISIBLE);
        textView.setTextColor(Color.WHITE);
        mProgressLabel = textView;

        mPrimaryContainer.addView(textView);
    }

    /**
     * mClosing makes this run at most once per instance; nothing clears it. The WebView is
     * always detached but destroyed only when shouldDelete is true. The close deep link is sent
     * last.
     */
    public void cleanupAndCloseWebView(boolean shouldDelete) {
        if (!mClosing) {
            // Only the WebView is detached. Its container stays in the primary container.
            mWebViewContainer.removeView(sWebView);
            if (shouldDelete) {
                destroyWebView();
            }
            mClosing = true;
            mDelegate.handleAppDeepLink(mCloseWebViewDeeplink);
        }
    }

    /**
     * Safe to call twice. Afterwards loadUrl and evaluateJavascriptString skip their work because
     * of their null checks.
     */
    public void destroyWebView() {
        if (sWebView != null) {
            sWebView.destroy();
            sWebView = null;
        }
    }

    /**
     * Called for messages sent to names registered through addMessageHandler, and forwards the
     * name and body unchanged to the delegate.
     */
    @Override
    public void handleMessage(String name, String body) {
        mDelegate.handleMessage(name, body);
    }

    /**
     * The delegate is stopped before the WebView is destroyed. mClosing is not set, so
     * isWebViewOpen still returns true afterwards.
     */
    public void stop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDelegate.stop();
                destroyWebView();
            }
        });
    }

    /**
     * These setters take effect at the next click, because the click handlers read the fields when
     * they run.
     */
    public void setJoinBattleDeeplink(String deeplinkString) {
        mJoinBattleNotifDeeplink = deeplinkString;
    }

    public void setCloseWebViewDeeplink(String deeplinkString) {
        mCloseWebViewDeeplink = deeplinkString;
    }

    public void setOpenChatViewDeeplink(String deeplinkString) {
        mOpenWebViewDeeplink = deeplinkString;
    }

    public void setLastTouchEventTimestamp(final long timestamp) {
        mLastTouchEventTimestamp = timestamp;
    }

    private void openGameChatView()
    {
        mDelegate.handleAppDeepLink(mOpenWebViewDeeplink);
    }

    @Override
    public void triggerCrash() {
        //noinspection DivideByZero
        int crash = 1 / 0;
    }

    @Override
    public void enableDebugging() {
        // Takes effect at once for validateBitmapAintCrazy, but for WebView debugging only at the
        // next setupWebview.
        mDevBuild = true;
    }

    private void runOnUiThread(Runnable operation) {
        // Runs the operation immediately when already on the UI thread, and otherwise posts it to
        // the UI thread's queue.
        mActivity.runOnUiThread(operation);
    }

    @Override
    public void hide() {
        stop();
    }

    @Override
    public void show(String gameMemoryInfo) {
        // After hide has destroyed the WebView, this only records the URL, and a later
        // setupWebview rebuilds the WebView and loads it.
        loadUrl(mCurrentUrl);
    }

    @Override
    public void addNonDeeplinkScheme(String scheme) {
        // Added as given, so a prefix must be lowercase to match. Added prefixes take effect from
        // the next navigation.
        mIgnoredSchemes.add(scheme);
    }

    @Override
    public void setUrlString(String urlString) {
        loadUrl(urlString);
    }

    @Override
    public void setLanguage(String language) {
        // A null language keeps the previous header. A new value replaces the old one and applies
        // only to later loads.
        if (language != null) {
            mHttpHeaders.put("Accept-Language", language);
        }
    }

    public boolean isWebViewOpen() {
        // True until cleanupAndCloseWebView runs.
        return !mClosing;
    }

    /**
     * Loads a bitmap asset through ImageUtils.
     */
    private Bitmap loadBitmap(String imagePath)
    {
        try {
             // Assumes ImageUtils returns a BitmapDrawable, and rethrows an IOException unchecked
             // with the path in the message.
             return ((BitmapDrawable)ImageUtils.Drawable(imagePath)).getBitmap();
        }
        catch (IOException e) {
            throw new RuntimeException(
                    "Failed to load image with filename " + imagePath +
                            " and exception: " + e);
        }
    }

    /**
     * Skipped unless mDevBuild is true. Throws only when the allocation is strictly above
     * 16,000,000 bytes. At 4 bytes per pixel, a 2000 x 2000 image is exactly at the limit and
     * passes, while 2001 x 2000 throws.
     */
    private void validateBitmapAintCrazy(Bitmap bitmap) {
        // Only run this on dev builds.
        if (!mDevBuild) {
            return;
        }
        final int maxBitmapBytes = 16000000;

        int numBytes = bitmap.getAllocationByteCount();
        if (numBytes > maxBitmapBytes) {
            throw new RuntimeException("Insane bitmap allocation in DragonsDroidWebView. " +
                    "Number of bytes: " + numBytes);
        }
    }

    /**
     * Both sides are multiplied by scale and truncated, with filtering on. The close and
     * join-battle images are scaled without filtering.
     */
    private Bitmap getScaledBitmapWithScale(String key, float scale) {
        Bitmap original = mDelegate.getBitmap(key);
        int newWidth = (int)(original.getWidth() * scale);
        int newHeight = (int)(original.getHeight() * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        validateBitmapAintCrazy(scaled);
        return scaled;
    }

    private Bitmap getScaledBitmapWithHeight(String key, float height) {
        Bitmap original = mDelegate.getBitmap(key);
        // Keeps the aspect ratio by using one factor for both sides. Example: a 100 x 50 original
        // with a target of 32.4 gives a scale of 0.648 and a 64 x 32 result.
        float scale = height / original.getHeight();
        int newWidth = (int)(original.getWidth() * scale);
        int newHeight = (int)(original.getHeight() * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        validateBitmapAintCrazy(scaled);
        return scaled;
    }
}
