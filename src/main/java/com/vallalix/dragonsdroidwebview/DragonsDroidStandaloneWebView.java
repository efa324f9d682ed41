/*
 * Controls a web view that runs in a separate activity and is reached over Android Messenger IPC.
 * show() starts DragonsDroidWebViewProcessActivity with all settings packed into intent extras.
 * The messenger service then hands this object the activity's reply Messenger on every incoming
 * message, through setWebViewMessenger. Until that messenger arrives, JavaScript segments and
 * handler registrations wait in pendingJscallbackMsgs and are flushed on connect, while most other
 * commands are dropped. Long scripts are split into segments that the activity asks for one by
 * one, and mShowWebview decides whether a newly connected activity is kept or closed again.
 */
package com.vallalix.dragonsdroidwebview;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.common.PGDJavaCrashReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DragonsDroidStandaloneWebView implements DragonsDroidWebViewInterface {
    private static String TAG = "DragonsDroidStandaloneWebView";
    /**
     * Set when an instance starts the activity; the messenger service routes every incoming
     * message to whichever instance this holds, so the latest show() with a URL wins.
     */
    private static DragonsDroidStandaloneWebView sMostRecentlyOpenedWebView;
    private String mLanguage = null;
    private String mUrlString = null;
    public static final String CLOSE_BUTTON_FILE_NAME = "btn_close_01.png";
    public static final String SPINNER_FILE_NAME = "spinner1.png";
    public static final String JOIN_BATTLE_BUTTON_FILE_NAME = "img_attack_banner.png";
    public static final String JOIN_BATTLE_ICON_FILE_NAME = "icon_defend_01.png";
    public static final String CHAT_ICON_FILE_NAME = "icon_chat_01.png";
    public static final String CHAT_BUTTON_BG_FILE_NAME = "btn_31.png";
    /**
     * 50*1024 = 51,200 characters per segment, counted in Java chars rather than bytes.
     */
    public static final int JS_CODE_SEG_MAX_LEN = 50*1024;             // Max length of one javascript segment sent to the webview activity

    /**
     * Static, so shared by all instances; holds at most the two newest chat messages, which are
     * replayed whenever the chat HUD is shown.
     */
    private static ArrayList<ChatMessage> lastTwoChatMessages = new ArrayList<ChatMessage>();

    /**
     * Stays null until startWebViewActivity has run, so addNewChatMessage forwards messages to the
     * activity only after a show() with a URL.
     */
    private DragonsDroidStandaloneWebView mDragonsDroidStandaloneWebView;
    /**
     * Non-null means connected; set by the service from each incoming message's replyTo and
     * cleared by hide().
     */
    private Messenger mWebViewMessenger;

    /**
     * A set, so adding the same scheme twice keeps one entry; it is read only when building the
     * launch intent, so later additions do not reach a running activity.
     */
    private HashSet<String> mNonDeeplinkSchemes = new HashSet<String>();
    private boolean mDebuggingEnabled = false;
    /**
     * True between show() and hide(); gates the chat, HUD and keyboard messages and decides in
     * setWebViewMessenger whether a connecting activity is kept.
     */
    private boolean mShowWebview;
    private String mJoinBattleDeeplink;
    private String mCloseWebViewDeeplink;
    private String mOpenChatViewDeeplink;

    /**
     * Remembered so that a HUD request made before the activity connects is replayed by
     * setWebViewMessenger; reset by show() and hideChatHUDView().
     */
    private boolean mShowChatHudView = false;
    private boolean mHideCloseButtonForever = false;
    private AtomicInteger mJsArrayId = new AtomicInteger();
    /**
     * Holds the segments of multi-part scripts by id until the activity reports
     * MSG_FINISHED_HUGE_JS; read from the service's handler through continueSendingJsCodeSegment.
     */
    private ConcurrentHashMap<Integer, String[]> mJavascriptCodeTable = new ConcurrentHashMap<Integer, String[]>();
    private Queue<Message> pendingJscallbackMsgs = new LinkedList<Message>(); // Msgs that tell the WV activity to invoke callbacks (e.g., run javascript)

    public static DragonsDroidStandaloneWebView getMostRecentWebView() {
        return sMostRecentlyOpenedWebView;
    }

    public void setJoinBattleDeeplink(String deeplink) {
        mJoinBattleDeeplink = deeplink;
    }

    public void setCloseWebViewDeeplink(String deeplink) {
        mCloseWebViewDeeplink = deeplink;
    }

    public void setOpenChatViewDeeplink(String deeplink) {
        mOpenChatViewDeeplink = deeplink;
    }

    /**
     * Declared here, this private class hides the interface's public ChatMessage inside this
     * class, so addNewChatMessageToWebView takes this type.
     */
    private static class ChatMessage {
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


    public void addNewChatMessage(String msg, String sender, String time, String iconFilename) {
        ChatMessage chatMsg = new ChatMessage(msg, sender, time, iconFilename);

        // Example: with [a, b] stored, adding c first removes a, leaving [b, c].
        if (lastTwoChatMessages.size() > 1) {
            lastTwoChatMessages.remove(0);
        }
        lastTwoChatMessages.add(chatMsg);

        // If webview is currently running, add the new chat message to it
        if (mDragonsDroidStandaloneWebView != null) {
            mDragonsDroidStandaloneWebView.addNewChatMessageToWebView(chatMsg);
        }
    }
    
    /**
     * Receives crash text that the activity reported through MSG_JAVA_CRASH_DATA.
     */
    public void recordUncaughtException(String crashData) {
        PGDJavaCrashReporter.handleUncaughtException(crashData);
    }

    /**
     * The service calls this before dispatching every incoming message, not only the first. So
     * each call made while the view is shown re-sends the chat HUD and its history if that flag is
     * on, and drains the queue. If the view was hidden meanwhile, the fresh messenger is used once
     * to send the close request and is then dropped.
     */
    public void setWebViewMessenger(Messenger messenger) {
        mWebViewMessenger = messenger;

        if (mShowWebview) {
            if (mShowChatHudView) {
                showChatHUDView();
            }

            // poll() removes each message as it goes, so queued items are delivered once, in the
            // order they were queued.
            while (pendingJscallbackMsgs.size() > 0) {
                sendMessageToWebViewActivity(pendingJscallbackMsgs.poll());
            }
        } else {
            // The webview is not supposed to be shown, so close it
            hide();
        }
    }

    public void enableDebugging() {
        mDebuggingEnabled = true;
    }

    public void triggerCrash() {
        Message msg = Message.obtain(null, -1337, 0, 0);
        if (mDebuggingEnabled) Log.d(TAG, "About to crash webview with Message : " + msg);
        sendMessageToWebViewActivity(msg);
    }

    /**
     * False between show() and the activity's first message, since the messenger is set only when
     * the service receives something from the activity.
     */
    public boolean isWebViewOpen() {
        return mWebViewMessenger != null;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public void addNonDeeplinkScheme(String scheme) {
        mNonDeeplinkSchemes.add(scheme);
    }

    /**
     * mShowWebview becomes true even without a URL, but the activity is started only if
     * setUrlString supplied one; the HUD flag is cleared so an earlier HUD state is not replayed
     * on the new activity.
     */
    public void show(String gameMemoryInfo) {
        mShowWebview = true;

        if (mUrlString != null) {
            mShowChatHudView = false;
            loadUrl(mUrlString, gameMemoryInfo);
        }
    }

    /**
     * If the activity has not connected yet, no close is sent here; its first message reaches
     * setWebViewMessenger with mShowWebview false and is answered with a close then.
     */
    public void hide() {
        mShowWebview = false;

        if (mWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_CLOSE_WEBVIEW, 0, 0);
            // A failed send is ignored; finally clears the messenger either way, so isWebViewOpen
            // reports false afterwards.
            try {
                trySendMessageToWebViewActivity(msg);
            } catch (RemoteException e) {
            } finally {
                mWebViewMessenger = null;
            }
        }
    }

    /**
     * No state is kept, so a call made before the activity connects has no effect;
     * hideCloseButtonForever is the setting carried in the launch intent.
     */
    public void hideCloseButton() {
        if (mWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_CLOSE_BUTTON, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    public void showCloseButton() {
        if (mWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_CLOSE_BUTTON, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    /**
     * The icon path is loaded through ImageUtils and sent as a bitmap; unlike chat icons, a load
     * failure here is rethrown as RuntimeException.
     */
    public void showJoinBattleNotification(String message, String joinBattleIconFilePath, int color) {
        if (mWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_JOIN_BATTLE, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_MSG_KEY, message);
            try {
                bundle.putParcelable(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_ICON_KEY, ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(joinBattleIconFilePath))).getBitmap());
            } catch (Exception e) {
                Log.e(TAG, "Could not load images for webview", e);
                throw new RuntimeException(e);
            }
            bundle.putInt(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_COLOR_KEY, color);
            msg.setData(bundle);
            sendMessageToWebViewActivity(msg);
        }
    }

    public void hideJoinBattleNotification() {
        if (mWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_JOIN_BATTLE, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    /**
     * The flag is set before sending, so if the activity is not connected yet, setWebViewMessenger
     * calls this again later. A RemoteException from the show message skips the replay of the
     * stored history.
     */
    public void showChatHUDView() {
        if (mShowWebview) {
            mShowChatHudView = true;

            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_CHAT_HUD_VIEW, 0, 0);
            try {
                trySendMessageToWebViewActivity(msg);

                for (ChatMessage chatMessage : lastTwoChatMessages) {
                    addNewChatMessageToWebView(chatMessage);
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Gated on mShowWebview, so after hide() this leaves mShowChatHudView unchanged.
     */
    public void hideChatHUDView() {
        if (mShowWebview) {
            mShowChatHudView = false;
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_CHAT_HUD_VIEW, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    public void keyboardWillShow() {
        if (mShowWebview) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_KEYBOARD_WILL_SHOW, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    public void keyboardWillHide() {
        if (mShowWebview) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_KEYBOARD_WILL_HIDE, 0, 0);
            sendMessageToWebViewActivity(msg);
        }
    }

    /**
     * A missing or unloadable icon is only logged, and the message is still sent without the icon
     * key.
     */
    public void addNewChatMessageToWebView(ChatMessage msgToWebview) {
        if (mShowWebview) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_ADD_NEW_CHAT_MESSAGE, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString(DragonsDroidStandaloneWebViewMessengerService.CHAT_MSG_KEY, msgToWebview.msg);
            bundle.putString(DragonsDroidStandaloneWebViewMessengerService.CHAT_MSG_SENDER_KEY, msgToWebview.sender);
            bundle.putString(DragonsDroidStandaloneWebViewMessengerService.CHAT_MSG_TIME_KEY, msgToWebview.time);
            try {
                bundle.putParcelable(DragonsDroidStandaloneWebViewMessengerService.CHAT_MSG_ICON_KEY, ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(msgToWebview.iconFilename))).getBitmap());
            } catch (Exception e) {
                Log.e(TAG, "Could not load icon for webview chat message", e);
            }
            msg.setData(bundle);
            sendMessageToWebViewActivity(msg);
        }
    }

    /**
     * Native hooks that the messenger service invokes for deep links, webkit messages and errors
     * reported by the activity.
     */
    protected native void nativeHandleAppDeepLink(String url);

    protected native void nativeHandleWebkitMessage(String messageName, String messageBody);

    protected native void nativeHandleError(int error);

    /**
     * Answers MSG_CONTINUE_HUGE_JS by sending the stored segment at nextIndex, with the total
     * taken from the array length; only scripts of two or more segments are stored by
     * evaluateJavaScript.
     */
    public void continueSendingJsCodeSegment(int jsArrayId, int nextIndex) {
        String[] segments = mJavascriptCodeTable.get(jsArrayId);
        sendJsCodeSegment(jsArrayId, segments.length, nextIndex, segments[nextIndex]);
    }

    public void finishedSendingJsCode(int jsArrayId) {
        mJavascriptCodeTable.remove(jsArrayId);
    }

    /**
     * Runs on the game activity's UI thread, where the container sizes are also read; any failure
     * while loading images is rethrown there, so the activity is not started.
     */
    private void startWebViewActivity(final String urlString, final String javascript, final String gameMemoryInfo) {
        // Lets the messenger service find this instance
        sMostRecentlyOpenedWebView = this;
        mDragonsDroidStandaloneWebView = this;

        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VerdeActivity activity = VerdeActivity.getActivity();
                Intent intent = new Intent(activity, DragonsDroidWebViewProcessActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("debuggingEnabled", mDebuggingEnabled);
                bundle.putString("joinBattleNotifDeeplink", mJoinBattleDeeplink);
                bundle.putString("closeWebViewDeeplink", mCloseWebViewDeeplink);
                bundle.putString("openChatViewDeeplink", mOpenChatViewDeeplink);
                bundle.putBoolean("hideCloseButtonForever", mHideCloseButtonForever);
                if (mLanguage != null) {
                  bundle.putString("language", mLanguage);
                }
                // Optional extras are added only when non-null, so the activity finds the key
                // missing rather than mapped to null.
                if (urlString != null) {
                  bundle.putString("url", urlString);
                }
                if (javascript != null) {
                  bundle.putString("js", javascript);
                }
                if (gameMemoryInfo != null) {
                  bundle.putString("gameMemoryInfo", gameMemoryInfo);
                }
                try {
                    // Images are passed to the webview activity as bitmaps
                    bundle.putParcelable("closeImage", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(CLOSE_BUTTON_FILE_NAME))).getBitmap());
                    bundle.putParcelable("spinnerImage", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(SPINNER_FILE_NAME))).getBitmap());
                    bundle.putParcelable("joinBattleButtonImage", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(JOIN_BATTLE_BUTTON_FILE_NAME))).getBitmap());
                    bundle.putParcelable("joinBattleButtonIcon", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(JOIN_BATTLE_ICON_FILE_NAME))).getBitmap());
                    bundle.putParcelable("iconChat", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(CHAT_ICON_FILE_NAME))).getBitmap());
                    bundle.putParcelable("chatButtonBg", ((BitmapDrawable) (com.drarovex.utils.ImageUtils.Drawable(CHAT_BUTTON_BG_FILE_NAME))).getBitmap());
                    // Pass the game view's dimensions to the webview activity
                    bundle.putInt("uiViewWidth", VerdeActivity.getActivity().primaryContainer().getWidth());
                    bundle.putInt("uiViewHeight", VerdeActivity.getActivity().primaryContainer().getHeight());
                    // The array is presized so toArray fills it in place; an empty set gives an
                    // empty array.
                    String[] nonDeeplinkSchemes = new String[mNonDeeplinkSchemes.size()];
                    bundle.putStringArray("nonDeeplinkSchemes", mNonDeeplinkSchemes.toArray(nonDeeplinkSchemes));
                } catch (Exception e) {
                    Log.e(TAG, "Could not load images for webview", e);
                    throw new RuntimeException(e);
                }
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Does nothing while disconnected; a RemoteException is rethrown unchecked, unlike
     * trySendMessageToWebViewActivity, which lets hide() and showChatHUDView() catch it.
     */
    private void sendMessageToWebViewActivity(Message msg) {
        if (mWebViewMessenger != null) {
            try {
                mWebViewMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    private void trySendMessageToWebViewActivity(Message msg) throws RemoteException {
        if (mWebViewMessenger != null) {
            mWebViewMessenger.send(msg);
        }
    }

    /**
     * Passes null for the script, so this path launches the activity without a "js" extra.
     */
    private void loadUrl(String urlString, String gameMemoryInfo) {
        startWebViewActivity(urlString, null, gameMemoryInfo);
    }

    public void evaluateJavaScript(String javascript) {
        // Ceiling division gives the segment count: a 120,000-char script yields (120,000 +
        // 51,199) / 51,200 = 3 segments of 51,200, 51,200 and 17,600 chars. Only segment 0 is sent
        // here, and the activity requests the rest by id and index.
        int numMessagesToSend = (javascript.length() + JS_CODE_SEG_MAX_LEN - 1) / JS_CODE_SEG_MAX_LEN;
        int jsArrayId = mJsArrayId.getAndAdd(1);
        String[] javascriptSegments = new String[numMessagesToSend];

        int segStartIndex = 0, segEndIndex; // exclusively after all chars in seg
        for (int i = 0; i < numMessagesToSend; ++i) {
            String seg;
            if (i < numMessagesToSend - 1) {
                segEndIndex = segStartIndex + JS_CODE_SEG_MAX_LEN;
                seg = javascript.substring(segStartIndex, segEndIndex);
            } else {
                seg = javascript.substring(segStartIndex);
                // This value is not read after the last pass; assigning it keeps segEndIndex
                // definitely assigned for the line below, as Java requires.
                segEndIndex = segStartIndex;
            }
            javascriptSegments[i] = seg;
            segStartIndex = segEndIndex;
        }

        // A single-segment script is not stored, so there is nothing to clear after it; its id is
        // still consumed.
        if (numMessagesToSend > 1) {
            mJavascriptCodeTable.put(jsArrayId, javascriptSegments);
        }

        sendJsCodeSegment(jsArrayId, numMessagesToSend, 0, javascriptSegments[0]);
    }

    /**
     * Each message carries the array id, the total count and its own index alongside the text.
     * While disconnected it is queued instead and sent in order once setWebViewMessenger runs with
     * the view shown.
     */
    private void sendJsCodeSegment(int jsArrayId, int numMessagesToSend, int currentIndex, String segment) {
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_EVAL_JS, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_ARRAY_ID, jsArrayId);
        bundle.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_TOTAL_COUNT, numMessagesToSend);
        bundle.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_CURRENT_INDEX, currentIndex);
        bundle.putString(DragonsDroidStandaloneWebViewMessengerService.JS_KEY, segment);
        msg.setData(bundle);
        if (mWebViewMessenger == null) {
            // Add msg to send when webview gets open
            pendingJscallbackMsgs.add(msg);
        } else {
            sendMessageToWebViewActivity(msg);
        }
    }

    public void addWebkitMessageHandler(String messageName) {
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_ADD_HANDLER, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString(DragonsDroidStandaloneWebViewMessengerService.WEBKIT_MESSAGE_NAME, messageName);
        msg.setData(bundle);

        // Queued in every case, so the registration is replayed when setWebViewMessenger drains
        // the queue; when already connected it is also sent at once.
        pendingJscallbackMsgs.add(msg);
        if (mWebViewMessenger != null) {
            sendMessageToWebViewActivity(msg);
        }
    }

    /**
     * Read only when building the launch intent, so this takes effect on the next show(), not on
     * an open activity.
     */
    public void hideCloseButtonForever() {
        mHideCloseButtonForever = true;
    }
}
