/*
 * Connects a native layer with a DragonsDroidWebView that is created lazily. Setters and adders
 * keep deeplinks, language, URL, debugging flag, handler names, non-deeplink schemes and the last
 * two chat messages in fields, and also forward each value when a view exists. show() builds the
 * view through setupView, which replays that stored state, while hide() and stop() drop the
 * reference so the next show() starts fresh. Webkit messages, errors and app deeplinks from the
 * view go to native methods, with messages filtered by registered names. displayLayout hosts a
 * layout in a fullscreen translucent dialog and can lock the activity to its current landscape
 * side.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class DragonsDroidNativeWebViewDelegate implements
    DragonsDroidWebViewInterface.DragonsDroidWebViewDelegate, DragonsDroidWebViewInterface {
  private DragonsDroidWebView mWebView;
  private Dialog mDialog;

  private boolean mDebuggingEnabled;
  private String mUrlString;
  private String mJoinBattleDeeplink;
  private String mCloseWebViewDeeplink;
  private String mOpenChatViewDeeplink;
  private String mLanguage;
  /**
   * Size of the chat history kept for replay: slot 0 holds the older message and slot 1 the newer
   * one.
   */
  private static final int NUM_CHAT_MESSAGES = 2;
  private ChatMessage[] mChatMessages = new ChatMessage[NUM_CHAT_MESSAGES];
  /**
   * A set, so a name registered twice is stored and replayed once, and handleMessage can test
   * membership directly.
   */
  private HashSet<String> mMessageNames = new HashSet();
  /**
   * A list, so a scheme added twice is kept and replayed twice into each new view.
   */
  private ArrayList<String> mNonDeeplinkSchemes = new ArrayList();

  private void setupView() {
    // The view is sized from the primary container's size at the moment it is built, and later
    // size changes do not reach it through this class.
    int width = VerdeActivity.getActivity().primaryContainer().getWidth();
    int height = VerdeActivity.getActivity().primaryContainer().getHeight();

    mWebView = new DragonsDroidWebView(VerdeActivity.getActivity(), this, width, height,
        mDebuggingEnabled, false, mLanguage, mJoinBattleDeeplink, mCloseWebViewDeeplink,
        mOpenChatViewDeeplink);
    // Replay the state collected before the view existed
    for (ChatMessage msg : mChatMessages) {
      // Slots stay null until two messages have arrived, and replaying index 0 before index 1
      // keeps the older message first.
      if (msg != null)
        mWebView.addNewChatMessage(msg.msg, msg.sender, msg.time, msg.iconFilename);
    }
    for (String scheme : mNonDeeplinkSchemes) {
      mWebView.addNonDeeplinkScheme(scheme);
    }
    for (String messageName : mMessageNames) {
      mWebView.addMessageHandler(messageName);
    }
  }

  /**
   * Turns a key into an index with the first switch and loads the matching asset with the second.
   * For example, "closeImage" gives 3, which loads btn_close_01.png. An unknown key leaves the
   * index at -1 and reaches the default branch, and a null key makes the string switch throw
   * NullPointerException.
   */
  public Bitmap getBitmap(String imageName) {
    try {
      int imageNameInt = -1;
      switch (imageName) {
        case "iconChat":
          imageNameInt = 0;
          break;
        case "chatButtonBg":
          imageNameInt = 1;
          break;
        case "spinnerImage":
          imageNameInt = 2;
          break;
        case "closeImage":
          imageNameInt = 3;
          break;
        case "joinBattleButtonIcon":
          imageNameInt = 4;
          break;
        case "joinBattleButtonImage":
          imageNameInt = 5;
          break;
      }
      Bitmap bitmap = null;
      switch (imageNameInt) {
        case 0:
          // Each cast needs ImageUtils.Drawable to return a BitmapDrawable, or a
          // ClassCastException escapes, since only IOException is caught.
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("icon_chat_01.png")).getBitmap();
          break;
        case 1:
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("btn_31.png")).getBitmap();
          break;
        case 2:
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("spinner1.png")).getBitmap();
          break;
        case 3:
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("btn_close_01.png")).getBitmap();
          break;
        case 4:
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("icon_defend_01.png")).getBitmap();
          break;
        case 5:
          bitmap = ((BitmapDrawable) ImageUtils.Drawable("img_attack_banner.png")).getBitmap();
          break;
        default:
          throw new RuntimeException("Failed to find image for key " + imageName);
      }
      return bitmap;
    } catch (IOException e) {
      // Load failures are rethrown unchecked, so callers never receive a null bitmap from this
      // method.
      throw new RuntimeException("Failed to load image for key " + imageName + " with exception " +
          e);
    }
  }

  protected native void nativeHandleWebkitMessage(String messageName, String jsonBody);

  protected native void nativeHandleError(int errorCode);

  protected native void nativeHandleAppDeepLink(String deepLinkUrl);

  public void setJoinBattleDeeplink(String joinBattleDeeplink) {
    mJoinBattleDeeplink = joinBattleDeeplink;
    if (mWebView != null) {
      mWebView.setJoinBattleDeeplink(joinBattleDeeplink);
    }
  }

  public void setCloseWebViewDeeplink(String closeWebViewDeeplink) {
    mCloseWebViewDeeplink = closeWebViewDeeplink;
    if (mWebView != null) {
      mWebView.setCloseWebViewDeeplink(closeWebViewDeeplink);
    }
  }

  public void setOpenChatViewDeeplink(String openChatViewDeeplink) {
    mOpenChatViewDeeplink = openChatViewDeeplink;
    if (mWebView != null) {
      mWebView.setOpenChatViewDeeplink(openChatViewDeeplink);
    }
  }

  public void addNewChatMessage(String msg, String sender, String time, String iconFilename) {
    if (mWebView != null) {
      mWebView.addNewChatMessage(msg, sender, time, iconFilename);
    }
    // Keep only the most recent messages
    ChatMessage newMessage = new ChatMessage(msg, sender, time, iconFilename);
    // Shifts the pair one place. After messages A, B and C, the array holds [B, C] and A is
    // dropped. Storage happens whether or not a view exists, so a later setupView can replay it.
    mChatMessages[0] = mChatMessages[1];
    mChatMessages[1] = newMessage;
  }

  public boolean isWebViewOpen() {
    // Returns false when no view has been built since the last hide or stop.
    return mWebView != null && mWebView.isWebViewOpen();
  }

  public void setLanguage(String language) {
    mLanguage = language;
    if (mWebView != null) {
      mWebView.setLanguage(language);
    }
  }

  public void setUrlString(String url) {
    // Kept so show() can apply it again to a view built later.
    mUrlString = url;
    if (mWebView != null) {
      mWebView.setUrlString(url);
    }
  }

  public void addNonDeeplinkScheme(String scheme) {
    mNonDeeplinkSchemes.add(scheme);
    if (mWebView != null) {
      mWebView.addNonDeeplinkScheme(scheme);
    }
  }

  public void show(final String js) {
    // The first show after construction, hide or stop builds a new view from the stored fields.
    if (mWebView == null) {
      setupView();
    }
    mWebView.show(js);

    // The stored URL is set only after show(js), so a freshly built view receives it too.
    if (mUrlString != null) {
      mWebView.setUrlString(mUrlString);
    }
  }

  public void hide() {
    if (mWebView != null) {
      mWebView.hide();
      // Dropping the reference makes the next show() rebuild the view, which is why every setting
      // is also kept in a field.
      mWebView = null;
    }
  }

  public void hideCloseButton() {
    if (mWebView != null) {
      mWebView.hideCloseButton();
    }
  }

  public void hideCloseButtonForever() {
    if (mWebView != null) {
      mWebView.hideCloseButtonForever();
    }
  }

  public void showCloseButton() {
    if (mWebView != null) {
      mWebView.showCloseButton();
    }
  }

  public void showJoinBattleNotification(String message, String iconImagePath, int color) {
    if (mWebView != null) {
      mWebView.showJoinBattleNotification(message, iconImagePath, color);
    }
  }

  public void hideJoinBattleNotification() {
    if (mWebView != null) {
      mWebView.hideJoinBattleNotification();
    }
  }

  @Override
  public void showChatHUDView() {
    // Unlike the setters above, this and the methods down to keyboardWillHide dereference mWebView
    // directly, so a view must have been shown since the last hide or stop.
    mWebView.showChatHUDView();
  }

  @Override
  public void hideChatHUDView() {
    mWebView.hideChatHUDView();
  }

  @Override
  public void keyboardWillShow() {
    mWebView.keyboardWillShow();
  }

  @Override
  public void keyboardWillHide() {
    mWebView.keyboardWillHide();
  }

  public void enableDebugging() {
    // Stored so that views built later get the flag through their constructor.
    mDebuggingEnabled = true;
    if (mWebView != null) {
      mWebView.enableDebugging();
    }
  }

  public void triggerCrash() {
    // Like evaluateJavaScript below, this needs a live view.
    mWebView.triggerCrash();
  }

  public void evaluateJavaScript(String sourceCode) {
    mWebView.evaluateJavaScript(sourceCode);
  }

  public void addWebkitMessageHandler(String messageName) {
    mMessageNames.add(messageName);
    if (mWebView != null) {
      mWebView.addMessageHandler(messageName);
    }
  }

  public void handleMessage(String messageName, String jsonBody) {
    // Names never registered through addWebkitMessageHandler are dropped without reaching native
    // code.
    if (mMessageNames.contains(messageName)) {
      nativeHandleWebkitMessage(messageName, jsonBody);
    }
  }

  public void handleError(int code) {
    // Errors and deeplinks, unlike messages, are forwarded with no filtering.
    nativeHandleError(code);
  }

  public void handleAppDeepLink(String deepLinkUrl) {
    nativeHandleAppDeepLink(deepLinkUrl);
  }

  public void displayLayout(FrameLayout layout, Activity activity) {
    // The translucent, no-title, fullscreen theme lets the layout cover the activity.
    mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
      @Override
      public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The hide flags are applied again each time the dialog regains focus, because with
        // non-sticky immersive mode an edge swipe clears them.
        if (hasFocus) {
          hideSystemUI();
        }
      }

      private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // Hide nav bar
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            // Immersive mode: the nav bar stays hidden until the user
            // swipes in from the screen edge.
            | View.SYSTEM_UI_FLAG_IMMERSIVE);
      }
    };
    mDialog.setContentView(layout);
    mDialog.show();

    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);

    // A landscape screen is at rotation 0 or 90 (whichever is landscape on the device) and a
    // reverse landscape one at 180 or 270.
    Display display = activity.getWindowManager().getDefaultDisplay();
    // Surface rotation constants run 0 to 3. For example, ROTATION_90 (1) is below ROTATION_180
    // (2) and gives LANDSCAPE, while ROTATION_270 (3) gives REVERSE_LANDSCAPE.
    int orientation = display.getRotation() < Surface.ROTATION_180 ?
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

    activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // The orientation is locked only when the activity is already landscape, and a portrait
    // activity keeps its requested orientation.
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      activity.setRequestedOrientation(orientation);
    }
  }

  public void stop() {
    // Requires an earlier displayLayout, since mDialog is dereferenced. The view reference is
    // cleared without calling its hide, so the next show() builds a new one.
    mDialog.dismiss();
    mDialog = null;
    mWebView = null;
  }
}
