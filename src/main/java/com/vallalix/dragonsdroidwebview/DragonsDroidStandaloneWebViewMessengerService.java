/*
 * Bound service that receives the web view activity's messages through a Messenger and passes them
 * to the game-side DragonsDroidStandaloneWebView found through its static most-recent reference.
 * Each message goes one of three ways. With no web view object and no game activity, the sender is
 * told MSG_GAME_CRASH and a crash report file is written. With no web view object but a live game,
 * the sender is told to close. Otherwise the sender's replyTo becomes the web view's messenger and
 * the message is dispatched by its what code. The codes and bundle keys here are shared with the
 * game-side class for the messages it sends back.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DragonsDroidStandaloneWebViewMessengerService extends Service {

  // Msg type keys
  static final int MSG_PING_DRAGON = 0;
  /**
   * These values are matched against Message.what, so each must stay distinct; processMessage
   * accepts only 0, 1, 9, 10, 14, 18 and 20 and throws on any other.
   */
  static final int MSG_DEEPLINK = 1;
  static final int MSG_OPEN_URL = 2;
  static final int MSG_EVAL_JS = 3;
  static final int MSG_CLOSE_WEBVIEW = 4;
  static final int MSG_SHOW_JOIN_BATTLE = 5;
  static final int MSG_HIDE_JOIN_BATTLE = 6;
  static final int MSG_HIDE_CLOSE_BUTTON = 7;
  static final int MSG_SHOW_CLOSE_BUTTON = 8;
  static final int MSG_CONTINUE_HUGE_JS = 9;
  static final int MSG_FINISHED_HUGE_JS = 10;
  static final int MSG_SHOW_CHAT_HUD_VIEW = 11;
  static final int MSG_HIDE_CHAT_HUD_VIEW = 12;
  static final int MSG_ADD_NEW_CHAT_MESSAGE = 13;
  static final int MSG_JAVA_CRASH_DATA = 14;
  static final int MSG_GAME_CRASH = 15;
  static final int MSG_KEYBOARD_WILL_SHOW = 16;
  static final int MSG_KEYBOARD_WILL_HIDE = 17;
  static final int MSG_WEBKIT_MESSAGE = 18;
  static final int MSG_ADD_HANDLER = 19;
  static final int MSG_ERROR = 20;

  // MSG_OPEN_URL data keys
  static final String URL_KEY = "url";

  // MSG_SHOW_JOIN_BATTLE data key
  static final String JOIN_BATTLE_MSG_KEY = "joinBattleMsg";
  static final String JOIN_BATTLE_ICON_KEY = "joinBattleIcon";
  static final String JOIN_BATTLE_COLOR_KEY = "joinBattleColor";

  // MSG_EVAL_JS data keys
  static final String JS_ARRAY_ID = "jsArrayId";
  static final String JS_TOTAL_COUNT = "jsTotalCount";
  static final String JS_CURRENT_INDEX = "jsCurrentIndex";
  /**
   * JS_NEXT_INDEX is read from incoming MSG_CONTINUE_HUGE_JS, while JS_CURRENT_INDEX travels in
   * outgoing MSG_EVAL_JS segments.
   */
  static final String JS_NEXT_INDEX = "jsNextIndex";
  static final String JS_KEY = "js";

  // MSG_ADD_NEW_CHAT_MESSAGE data keys
  static final String CHAT_MSG_KEY = "chatMsg";
  static final String CHAT_MSG_SENDER_KEY = "chatMsgSender";
  static final String CHAT_MSG_TIME_KEY = "chatMsgTime";
  static final String CHAT_MSG_ICON_KEY = "chatMsgIcon";

  // MSG_JAVA_CRASH_DATA data keys
  static final String JAVA_CRASH_DATA_KEY = "javaCrashData";

  // MSG_ERROR data keys
  static final String ERROR_KEY = "error";

  // MSG_WEBKIT_MESSAGE data keys
  static final String WEBKIT_MESSAGE_NAME = "messageName";
  static final String WEBKIT_JSON_BODY = "json";

  /**
   * The Handler is built during service construction, so messages are handled one at a time on
   * that thread's looper; every bound client gets this same binder.
   */
  final private Messenger mMessenger = new Messenger(new IncomingHandler());
  final private static String TAG = "WebViewMessengerService";

  @Override
  public IBinder onBind(Intent intent) {
    return mMessenger.getBinder();
  }

  private class IncomingHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      // Read again for every message, since a newer instance's show() replaces it.
      DragonsDroidStandaloneWebView dragonsDroidStandaloneWebView = DragonsDroidStandaloneWebView.getMostRecentWebView();

      if (msg == null) {
        messageIsNull();
      } else if (dragonsDroidStandaloneWebView == null && VerdeActivity.getActivity() == null) {
        Log.e(TAG, "Killing web view");
        // Main game activity was killed while user was in web view. Close the web view activity and write a crash report.
        closeWebviewAndGenerateReport(msg.replyTo, "Main game activity was killed while user was in event web view. This is probably due to running out of memory. Last msg was " + msg.what);
      } else if (dragonsDroidStandaloneWebView == null) {
        // No web view instance in this process, so tell the web view activity to close
        Message response = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_CLOSE_WEBVIEW, 0, 0);
        sendMessage(msg.replyTo, response);
      } else {
        processMessage(msg, dragonsDroidStandaloneWebView);
      }
    }

    private void messageIsNull() {
      closeWebviewAndGenerateReport(null, "Message is null.");
    }

    /**
     * replyTo is null when called from messageIsNull, and in that case only the report is written.
     */
    private void closeWebviewAndGenerateReport(Messenger replyTo, String reportMsg) {
      if (replyTo != null) {
        Message response = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_GAME_CRASH, 0, 0);
        sendMessage(replyTo, response);
      }
      generateAndSendStackTrace(reportMsg);
    }

    /**
     * The report is only written to a file here: the text plus the current thread's stack frames
     * are stored as JSON {"StackTrace": ...} in a new UUID-named file with a .wvmp extension under
     * filesDir/pg_crash_reports.
     */
    private void generateAndSendStackTrace(String reportMsg) {
      try { // Let's make sure that report gen/sending does not have any ill effects
        StringBuilder crashBody = new StringBuilder(reportMsg + "\n");
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
          crashBody.append(stack[i].toString() + "\n");
        }

        File reportsDir = new File(new ContextWrapper(DragonsDroidStandaloneWebViewMessengerService.this).getFilesDir(), "pg_crash_reports");
        // The result is ignored; mkdir returns false when the directory already exists, and the
        // write that follows still works then.
        reportsDir.mkdir();
        String crashName = UUID.randomUUID().toString();
        File writableFile = new File(reportsDir, crashName);
        File crashFileWebviewThread = fileWithExtension(writableFile, "wvmp");
        Map<String, String> body = new HashMap<String, String>();
        body.put("StackTrace", crashBody.toString());
        JSONObject jsonData = new JSONObject(body);

        try (FileWriter fileWriter = new FileWriter(crashFileWebviewThread)) {
          fileWriter.write(jsonData.toString());
        }
      } catch (Exception e) {}
    }

    /**
     * An extension is replaced only when the last dot comes after the last slash and is not at
     * index 0. Example: "/x/b.txt" gives "/x/b.wvmp", while "/x.d/b" and a dot-free UUID name
     * simply gain ".wvmp".
     */
    private File fileWithExtension(File file, String extension) {
      String fileName = file.getAbsolutePath();

      int dotIndex = fileName.lastIndexOf('.');
      int slashIndex = fileName.lastIndexOf('/');

      String newName = fileName;

      if (dotIndex > 0 && (slashIndex < 0 || dotIndex > slashIndex)) {
        newName = fileName.substring(0, dotIndex);
      }

      newName = newName + "." + extension;

      return new File(newName);
    }

    /**
     * The messenger is updated before the switch, so every message, even a ping or an unknown
     * code, can flush the game side's queue or close the activity. getData creates an empty bundle
     * when none was sent, so a missing key yields null for strings and 0 for ints.
     */
    private void processMessage(Message msg, DragonsDroidStandaloneWebView dragonsDroidStandaloneWebView) {
      dragonsDroidStandaloneWebView.setWebViewMessenger(msg.replyTo);
      Bundle dataBundle = msg.getData();

      switch (msg.what) {
        case MSG_PING_DRAGON:
          // Nothing to do beyond updating the messenger
          break;
        case MSG_DEEPLINK:
          dragonsDroidStandaloneWebView.nativeHandleAppDeepLink(dataBundle.getString(URL_KEY));
          break;
        case MSG_JAVA_CRASH_DATA:
          dragonsDroidStandaloneWebView.recordUncaughtException(dataBundle.getString(JAVA_CRASH_DATA_KEY));
          break;
        case MSG_CONTINUE_HUGE_JS:
          dragonsDroidStandaloneWebView.continueSendingJsCodeSegment(dataBundle.getInt(JS_ARRAY_ID), dataBundle.getInt(JS_NEXT_INDEX));
          break;
        case MSG_FINISHED_HUGE_JS:
          dragonsDroidStandaloneWebView.finishedSendingJsCode(dataBundle.getInt(JS_ARRAY_ID));
          break;
        case MSG_ERROR:
          dragonsDroidStandaloneWebView.nativeHandleError(dataBundle.getInt(ERROR_KEY));
          break;
        case MSG_WEBKIT_MESSAGE:
          dragonsDroidStandaloneWebView.nativeHandleWebkitMessage(dataBundle.getString(WEBKIT_MESSAGE_NAME), dataBundle.getString(WEBKIT_JSON_BODY));
          break;
        default:
          // Codes that the game side sends, such as MSG_EVAL_JS or MSG_CLOSE_WEBVIEW, end up here
          // if received, and the exception is raised on the service's handler thread.
          throw new RuntimeException("Received unexpected message from web view activity.");
      }
    }

    /**
     * A null replyTo is skipped and a failed send is only printed, so the crash and close paths
     * never throw from here.
     */
    private void sendMessage(Messenger replyTo, Message msg) {
      if (replyTo != null) {
          try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
      }
    }
  }
}
