/*
 * Declares the game-facing web view API and a nested delegate interface, with no logic of its own.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

/**
 * Game-facing API for the web view, implemented by DragonsDroidStandaloneWebView,
 * DragonsDroidNativeWebViewDelegate and DragonsDroidWebView.
 */
public interface DragonsDroidWebViewInterface {

    /**
     * Public counterpart of the chat record; DragonsDroidStandaloneWebView declares its own
     * private ChatMessage, which hides this one inside that class.
     */
    public class ChatMessage {
        public String msg;
        public String sender;
        public String time;
        public String iconFilename;

        public ChatMessage(String msg, String sender, String time, String iconFilename) {
            this.msg = msg;
            this.sender = sender;
            this.time = time;
            this.iconFilename = iconFilename;
        }
    }

    /**
     *  Operations for configuring a web view and then displaying it.
     */
    void setJoinBattleDeeplink(String deeplink);
    void setCloseWebViewDeeplink(String deeplink);
    void setOpenChatViewDeeplink(String deeplink);
    void addNewChatMessage(String msg, String sender, String time, String iconFilename);
    void evaluateJavaScript(String javaScript);
    void enableDebugging();
    void triggerCrash();
    boolean isWebViewOpen();
    void setLanguage(String language);
    void setUrlString(String urlString);
    void addNonDeeplinkScheme(String scheme);
    void show(String gameMemoryInfo);
    void hide();
    void hideCloseButton();
    void hideCloseButtonForever();
    void showCloseButton();
    /**
     * The standalone implementation loads the second argument as an image file name through
     * ImageUtils and sends the bitmap with the message.
     */
    void showJoinBattleNotification(String message, String attackerBannerDragonPic, int color);
    void hideJoinBattleNotification();
    void showChatHUDView();
    void hideChatHUDView();
    void keyboardWillShow();
    void keyboardWillHide();
    void addWebkitMessageHandler(String messageName);

    /**
     * handleAppDeepLink, handleError and handleMessage take the same arguments as the native hooks
     * that the standalone class is called with by its messenger service.
     */
    public interface DragonsDroidWebViewDelegate {
        void stop();
        void displayLayout(FrameLayout layout, Activity currentActivity);
        Bitmap getBitmap(String key);
        void handleAppDeepLink(String url);
        void handleError(int errNum);
        void handleMessage(String messageName, String messageBody);
    }
}
