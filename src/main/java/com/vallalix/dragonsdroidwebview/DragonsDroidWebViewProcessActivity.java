/*
 * Hosts a DragonsDroidWebView in a full-screen, transparent activity that runs in its own process
 * and talks to the main process through a bound messenger service. onCreate reads layout, language
 * and deeplink settings from the launch intent's extras and builds the web view. onStart binds the
 * service, and every outbound message carries this activity's own Messenger as replyTo.
 * IncomingHandler drives the web view by message code, and long JavaScript arrives in chunks that
 * are put back together and evaluated. If the service connection drops, a delayed task writes a
 * memory report next to any new crash file; onDestroy ends the process.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Acts as the web view's delegate, so deeplinks, errors, page messages and stop requests from the
 * view come back here and are relayed to the main process.
 */
public class DragonsDroidWebViewProcessActivity extends Activity implements DragonsDroidWebViewInterface.DragonsDroidWebViewDelegate {

	/**
	 * Extra keys under which the launch values are looked up; getBitmap returns whatever
	 * Parcelable is stored under the key it is given, so the image keys are read through it.
	 */
	static final String URL_KEY = "url";
	static final String CLOSE_BUTTON_IMAGE_KEY = "closeImage";
	static final String NON_DEEPLINK_SCHEMES_KEY = "nonDeeplinkSchemes";
	static final String JS_KEY = "js";
	static final String ENABLE_DEBUG_KEY = "debuggingEnabled";
	static final String SPINNER_IMAGE_KEY = "spinnerImage";
	static final String CHAT_ICON_KEY = "iconChat";
	static final String UI_VIEW_WIDTH_KEY = "uiViewWidth";
	static final String UI_VIEW_HEIGHT_KEY = "uiViewHeight";
	static final String HIDE_CLOSE_BUTTON_FOREVER_KEY = "hideCloseButtonForever";
	static final String LANGUAGE_KEY = "language";
	static final String JOIN_BATTLE_NOTIF_DEEPLINK_KEY = "joinBattleNotifDeeplink";
	static final String CLOSE_WEBVIEW_DEEPLINK_KEY = "closeWebViewDeeplink";
	static final String OPEN_CHAT_VIEW_DEEPLINK_KEY = "openChatViewDeeplink";
	static final String GAME_MEMORY_INFO_KEY = "gameMemoryInfo";
	static final String JOIN_BATTLE_IMAGE_KEY   = "joinBattleButtonImage";
	static final String JOIN_BATTLE_ICON_KEY  = "joinBattleButtonIcon";
	static final String CHAT_BUTTON_BG_KEY = "chatButtonBg";

	private static final String TAG = "DragonsDroidWebViewProcessActivity";

	/**
	 * Keys of the two-field JSON that dumpGameCrashInfo writes: the game memory string passed in
	 * at launch and this process's own memory report.
	 */
	private static final String WEBVIEW_MEMORY_REPORT_KEY = "webviewMemoryInfo";
	private static final String GAME_MEMORY_REPORT_KEY = "webviewGameMemoryInfo";
	/**
	 * Delay in milliseconds between service disconnect and the crash-info task; only crash files
	 * modified after mStartupDate are paired, so files written during this delay can be found.
	 */
	private static final int GAME_CRASH_DELAY_MSECS = 500;
	/**
	 * Subdirectory of the app files dir scanned for crash reports; a .wv file is written next to a
	 * report found there, a .wvmp file under a random UUID name when none is found.
	 */
	private static final String PG_CRASH_REPORTS_DIRECTORY = "pg_crash_reports";
	private static final String GAME_CRASH_SUPPLEMENTAL_EXTENSION = "wv";
	private static final String GAME_CRASH_MEMORY_PRESSURE_EXTENSION = "wvmp";

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; outbound
	 * messages are dropped while it is false.
	 */
	private boolean mBound;

	private DragonsDroidWebView mWebView;

	/**
	 * Messenger to the bound service; null before connecting and after disconnect or destroy.
	 */
	private Messenger mService;

	/**
	 * Set as replyTo on outbound messages, so replies are delivered to IncomingHandler, which is
	 * created on the main thread's looper.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());

	private FrameLayout mPrimaryContainer;
	private String mCurrentUrl;

	private Bundle mIntentExtras;


	/**
	 * Makes cleanupAndCloseWebView send the close deeplink and call finish() at most once per
	 * start; onStart resets it.
	 */
	private boolean mClosing;

	/**
	 * Schemes the web view treats as non-deeplink; read from the extras once and kept for any
	 * later setupWebview call.
	 */
	private String[] sIgnoredSchemes;

	private boolean mDevBuild = false;
	private Map<String, String> mHttpHeaders = new HashMap<String, String>();

	private ArrayList<String> mMessageHandlers;

	// Values needed for building the UI
	// (these come in from the main activity as intent extras to our process's activity)
	private int mViewWidth;
	private int mViewHeight;
	private String mLanguage;
	private String mJoinBattleNotifDeeplink = null;
	private String mCloseWebViewDeeplink = null;
	private String mOpenChatViewDeeplink = null;
	private String mGameMemoryInfo;

	/**
	 * Partly received JavaScript chunk arrays keyed by jsArrayId; a slot stays null until its
	 * chunk arrives.
	 */
	private ConcurrentHashMap<Integer, String[]> mJavascriptCodeTable = new ConcurrentHashMap<Integer, String[]>();

	private Timer mGameCrashTimer = null;
	private File mHomeDirectory = null;
	/**
	 * Time of onCreate; crash files modified after it are taken to belong to this session.
	 */
	private Date mStartupDate;
	/**
	 * Keeps the memory report from being scheduled more than once per activity instance.
	 */
	private boolean mMemoryInfoReported = false;

	// Control of whether the user can dismiss the WebView via the Close button
	private boolean mHideCloseButtonForever = false;

	// State tracking for whether we need to show a waiting spinner in front of the WebView on startup
	private boolean mShowSpinner;
	private boolean mNeedLoadPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, so exceptions on any thread of this process, including those thrown during
		// setup, go to mUncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

		// From Android P, WebViews in different processes of one app need distinct data
		// directories; the suffix keeps this process's WebView data apart.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WebView.setDataDirectorySuffix("com.vallalix.dragonsdroidwebview");
		}

		Intent intent = getIntent();
		// The launching intent is expected to carry extras; the reads below use them directly.
		mIntentExtras = intent.getExtras();

		mDevBuild = mIntentExtras.getBoolean(ENABLE_DEBUG_KEY);
		mViewWidth = mIntentExtras.getInt(UI_VIEW_WIDTH_KEY);
		mViewHeight = mIntentExtras.getInt(UI_VIEW_HEIGHT_KEY);
		mHideCloseButtonForever = mIntentExtras.getBoolean(HIDE_CLOSE_BUTTON_FOREVER_KEY);
		mLanguage = mIntentExtras.getString(LANGUAGE_KEY);
		mJoinBattleNotifDeeplink = mIntentExtras.getString(JOIN_BATTLE_NOTIF_DEEPLINK_KEY);
		mCloseWebViewDeeplink = mIntentExtras.getString(CLOSE_WEBVIEW_DEEPLINK_KEY);
		mOpenChatViewDeeplink = mIntentExtras.getString(OPEN_CHAT_VIEW_DEEPLINK_KEY);
		mMessageHandlers = new ArrayList<String>();

		// setupWindow must run first: requestWindowFeature has to precede setContentView, and it
		// installs mPrimaryContainer, to which displayLayout adds the web view's layout.
		setupWindow();
		setupWebview();

		mGameMemoryInfo = mIntentExtras.getString(GAME_MEMORY_INFO_KEY);
		mStartupDate = new Date();
		mGameCrashTimer = new Timer();

		// Prepare for potential crash supplemental information
		mHomeDirectory = new ContextWrapper(this).getFilesDir();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset so the activity can close again after a restart.
		mClosing = false;
		Intent intent = new Intent(this, DragonsDroidStandaloneWebViewMessengerService.class);
		// Binding is asynchronous; anything sent before onServiceConnected is dropped by
		// sendMessageToMainActivity.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding does not trigger onServiceDisconnected, so no memory report is scheduled on a
		// normal stop.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}

		// Hides the web view and drops the reference when the activity leaves the screen.
		if (mWebView != null) {
			mWebView.hide();
			mWebView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// On Android back button just close the web view
		cleanupAndCloseWebView(true);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder for sending; the ping is the first message sent once bound.
			mService = new Messenger(service);
			mBound = true;
			pingDragon();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
			// Android calls this when the service's hosting process dies, not on unbind, so this
			// is where the delayed crash-info write starts.
			dumpGameCrashInfo();
		}
	};

	/**
	 * Sends an empty code-0 message as first contact after binding.
	 */
	private void pingDragon() {
		sendMessageToMainActivity(Message.obtain(null, 0, 0, 0));
	}

	private void setupWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mPrimaryContainer = new FrameLayout(this) {
			@Override
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
			}
		};

		setContentView(mPrimaryContainer);


		// Full-screen window filling the display, with no title bar.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// A landscape screen is at rotation 0 or 90 (whichever is landscape on the device) and a
		// reverse landscape one at 180 or 270.
		int screenOrientation = getWindowManager().getDefaultDisplay()
				.getRotation() < Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

		// Set transparent background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Locks orientation only when the activity starts in landscape, keeping the side it is on;
		// e.g. rotation 270 (ROTATION_270 is 3, not below ROTATION_180 at 2) locks reverse
		// landscape. In portrait nothing is requested.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(screenOrientation);
		}
	}

	private void setIgnoredSchemes() {
		// Returns early once set, so later calls keep the first list.
		if (sIgnoredSchemes != null) {
			return;
		}

		if (mIntentExtras != null) {
			sIgnoredSchemes =
				mIntentExtras.getStringArray(NON_DEEPLINK_SCHEMES_KEY);
		}
	}

	/**
	 * On a fresh activity mWebView is null and a new view is built; the reload branch applies only
	 * when called again with a URL while a view exists.
	 */
	private void setupWebview() {
		setIgnoredSchemes();
		String url = mIntentExtras.getString(URL_KEY);
		if (url != null && mWebView != null) {
			// Reload command, start new WebView
			mWebView.hide();
			mWebView = null;
		}

		if (mWebView == null) {
			mWebView =
			new DragonsDroidWebView(this, this, mViewWidth, mViewHeight, mDevBuild, mHideCloseButtonForever, mLanguage, mJoinBattleNotifDeeplink, mCloseWebViewDeeplink, mOpenChatViewDeeplink);
			// Loop through the non deeplink list and add all schemes to the blacklist
			for (String scheme : sIgnoredSchemes) {
				mWebView.addNonDeeplinkScheme(scheme);
			}
		}

		// Load the page if we have a URL to load	
		mNeedLoadPage = false;
		// Only a URL in the extras starts a page load, which is also what turns the spinner flag
		// on.
		if (url != null) {
			mWebView.loadUrl(url);
			mNeedLoadPage = true;
		}

		// Evaluate any initial JavaScript code
		String js = mIntentExtras.getString(JS_KEY);
		// Called from onCreate, which already runs on the UI thread, so runOnUiThread evaluates
		// this at once, after loadUrl has been started.
		if (js != null) {
			evaluateJavascriptString(js);
		}

		mShowSpinner = mNeedLoadPage;
	}

	private void cleanupAndCloseWebView(boolean closedIntentionally) {
		// The close deeplink goes out before finish(); if the service is not bound it is dropped
		// and finish() still runs.
		if (!mClosing) {
			mClosing = true;
			handleAppDeepLink(mCloseWebViewDeeplink);  // notify the main activity that the web view is closing
			finish();
		}
	}

	@Override
	public void handleAppDeepLink(String urlStr) {
		Bundle data = new Bundle();
		data.putString("url", urlStr);
		Message msg = Message.obtain(null, 1, 0, 0);
		msg.setData(data);
		sendMessageToMainActivity(msg);
	}

	@Override
	public void handleError(int errorCode) {
		Bundle data = new Bundle();
		data.putInt("error", errorCode);
		Message msg = Message.obtain(null, 20, 0, 0);
		msg.setData(data);
		sendMessageToMainActivity(msg);
	}

	/**
	 * Dispatches commands by msg.what on the main thread; an unknown code throws there, so it
	 * reaches mUncaughtExceptionHandler and the activity closes.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/// External code commands we receive from the game via the main process
			case 3: // javascript chunk
				// Chunk fields: array id, total chunk count, this chunk's index and its text.
				int jsArrayId = msg.getData().getInt("jsArrayId");
				int jsTotalIndexes = msg.getData().getInt("jsTotalCount");
				int jsCurrentIndex = msg.getData().getInt("jsCurrentIndex");
				String js = msg.getData().getString("js");
				receiveJavascriptString(jsArrayId, jsTotalIndexes, jsCurrentIndex, js);
				break;
			case 4: // close
				// Finishes directly, without sending the close deeplink that back press sends.
				finish();
				break;
			case 5: // show join battle notification
			{
				Bundle extras = msg.getData();
				String joinBattleMsg = extras.getString("joinBattleMsg");
				Bitmap joinBattleIcon = extras.getParcelable("joinBattleIcon");
				int joinBattleColor = extras.getInt("joinBattleColor");
				mWebView.showJoinBattleNotif(joinBattleMsg, joinBattleIcon, joinBattleColor);
				break;
			}
			case 6: // hide join battle notification
				mWebView.hideJoinBattleNotification();
				break;
			case 13: // add new chat message
			{
				Bundle extras = msg.getData();
				String chatMsg = extras.getString("chatMsg");
				String chatMsgSender = extras.getString("chatMsgSender");
				String chatMsgTime = extras.getString("chatMsgTime");
				Bitmap chatMsgIcon = extras.getParcelable("chatMsgIcon");
				mWebView.addNewChatMessage(chatMsg, chatMsgSender, chatMsgTime, chatMsgIcon);
				break;
			}
			case 11: // show chat HUD
				mWebView.showChatHUDView();
				break;
			case 12: // hide chat HUD
				mWebView.hideChatHUDView();
				break;
			case 2: // reload
			{
				// Reload our webview with a new URL
				Bundle bundle = msg.getData();
				String url = bundle.getString("url");
				// Recorded only here; the new URL replaces the page in the existing web view.
				mCurrentUrl = url;
				mWebView.loadUrl(url);
				break;
			}
			case 8: // show close button
				mWebView.showCloseButton();
				break;
			case 7: // hide close button
				mWebView.hideCloseButton();
				break;
			case 16: // keyboard will show
				mWebView.keyboardWillShow();
				break;
			case 17: // keyboard will hide
				mWebView.keyboardWillHide();
				break;
			case 19: // add message handler
			{
				Bundle bundle = msg.getData();
				String messageName = bundle.getString("messageName");
				mWebView.addMessageHandler(messageName);
				break;
			}
			case 15: // delayed finish
			{
				// Finish the activity after a five second delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 5000);
				break;
			}
			default:
				throw new RuntimeException("Breaking in DragonsDroidWebViewProcessActivity with message code " + msg.what);
			}
		}
	}

	private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				StackTraceElement[] elements = ex.getStackTrace();
				StringBuffer buffer = new StringBuffer();
				buffer.append("\nWebview Crash:\n");
				buffer.append(ex.getClass().getName()).append("\n");
				for(StackTraceElement e : elements) {
					buffer.append(e.toString()).append("\n");
					// Stops once the text passes 1792 characters, after the frame that crossed it;
					// with a 47-character header and 61-character frame lines it breaks after
					// frame 29, at 1816 characters.
					if (buffer.length() > 1792)
						break;          
				}

				String crash = buffer.toString();
				Bundle bundle = new Bundle();
				bundle.putString("javaCrashData", crash);

				// Sent directly instead of through sendMessageToMainActivity, so a RemoteException
				// here is logged rather than rethrown inside the handler.
				Message msg = Message.obtain(null, 14, 0, 0);
				msg.setData(bundle);
				msg.replyTo = mMessenger;

				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e(TAG, "Exception attempting to send crash data to main game activity : " + e);
				}
			}
			catch (Throwable t) {
				// Ignore any failure while reporting the crash
			}

			// Attempt a graceful shutdown of our process rather than just a crash
			cleanupAndCloseWebView(true);
		}
	};


	/// Javascript communication

	/*
	 * Append a string chunk of javascript code from the game via the main process
	 */
	private void receiveJavascriptString(int jsArrayId, int totalChunks, int currentChunk, String code) {
		// A single-chunk message is evaluated at once, touching neither the table nor the
		// completion message.
		if (totalChunks == 1) {
			evaluateJavascriptString(code);
		}
		else {
			String[] codeChunks;
			// The first chunk seen for an id allocates totalChunks null slots; later chunks fill
			// them by index.
			if (mJavascriptCodeTable.containsKey(jsArrayId)) {
				codeChunks = mJavascriptCodeTable.get(jsArrayId);
			}
			else {
				codeChunks = new String[totalChunks];
				for (int i=0; i<totalChunks; ++i) {
					codeChunks[i] = null;
				}
				mJavascriptCodeTable.put(jsArrayId, codeChunks);
			}

			codeChunks[currentChunk] = code;
			
			// Find next chunk to request
			int nextChunkIndex = currentChunk+1;
			// After the last index arrives, the first empty slot becomes the next request, so a
			// missed chunk is asked for again; e.g. with 4 chunks and index 1 missing, receiving 3
			// requests 1, and with no gap the index stays at 4.
			if (currentChunk == totalChunks-1) {
				for (int i=0; i<totalChunks; ++i) {
					if (codeChunks[i] == null) {
						nextChunkIndex = i;
						break;
					}
				}
			}

			// Completion is seen only through nextChunkIndex reaching totalChunks, i.e. after the
			// last index arrives with no gaps.
			if (nextChunkIndex == totalChunks) {
				// All code chunks have been received
				StringBuilder jsCode = new StringBuilder();
				for (int i=0; i<totalChunks; ++i) {
					jsCode.append(codeChunks[i]);
				}

				evaluateJavascriptString(jsCode.toString());

				// Release memory taken up by this code array
				mJavascriptCodeTable.remove(jsArrayId);
				// The main side is told it may free its copy only after evaluation is queued and
				// the local entry removed.
				finishedReceivingJsCode(jsArrayId);
			}
			else {
				// Not all chunks have been received yet, request the next one
				requestNextJsCodeSegment(jsArrayId, nextChunkIndex);
			}
		}
	}

	/*
	 * Request the next chunk of the current Javascript string code
	 */
	private void requestNextJsCodeSegment(int jsArrayId, int nextChunkIndex) {
		// Transfer is pulled: each chunk is answered with a code-9 request naming the next index.
		Bundle bundle = new Bundle();
		bundle.putInt("jsArrayId", jsArrayId);
		bundle.putInt("jsNextIndex", nextChunkIndex);
		Message msg = Message.obtain(null, 9, 0, 0);
		msg.setData(bundle);
		sendMessageToMainActivity(msg);
	}

	/*
	 * We have received all the expected segments of a long javascript code block and it has been evaluated.
	 * This notifies the main activity of the same so that it can release the retained memory.
	 */
	private void finishedReceivingJsCode(int jsArrayId) {
		// Code 10 names the finished jsArrayId.
		Bundle bundle = new Bundle();
		bundle.putInt("jsArrayId", jsArrayId);
		Message msg = Message.obtain(null, 10, 0, 0);
		msg.setData(bundle);
		sendMessageToMainActivity(msg);
	}

	/*
	 * Evaluate javascript in the WebView on the UI thread
	 */
	private void evaluateJavascriptString(final String js) {
		// runOnUiThread runs at once when already on the UI thread and posts otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.evaluateJavascriptString(js);			
			}
		});
	}


	@Override
	public Bitmap getBitmap(String key) {
		// Returns the Parcelable stored under any extra key, or null if there is none.
		return mIntentExtras.getParcelable(key);
	}

	private void sendMessageToMainActivity(Message msg) {
		// Messages are silently dropped while unbound, including any sent before
		// onServiceConnected.
		if (!mBound)
			return;

		try {
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed send is logged and rethrown unchecked, so the caller sees it as a crash
			// rather than a silent drop.
			throw new RuntimeException();
		}
	}

	@Override
	public void handleMessage(String msgName, String msgData)
	{
		// Relays a page message to the main process as code 18 with its name and JSON string; a
		// RemoteException is only logged here.
		Log.d(TAG, "Received message " + msgName + " with JSON '" + msgData + "'");

		Bundle bundle = new Bundle();
		bundle.putString("messageName", msgName);
		bundle.putString("json", msgData);

		Message msg = Message.obtain(null, 18, 0, 0);
		msg.setData(bundle);
		msg.replyTo = mMessenger;
		// Dropped while unbound, as in sendMessageToMainActivity().
		if (!mBound)
			return;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception attempting to send message to main game activity : " + e);
		}
	}

	public void addMessageHandler(String messageName)
	{
		// Registers a page message name with the web view, the same as command code 19.
		mWebView.addMessageHandler(messageName);
	}


	/// Game crash handling

	private void dumpGameCrashInfo()
	{
		// Runs only once, and only when the launch supplied a non-empty game memory string.
		if (!mMemoryInfoReported && mGameCrashTimer != null && mGameMemoryInfo != null && mGameMemoryInfo.length() != 0) {
			mMemoryInfoReported = true;
			mGameCrashTimer.schedule(new TimerTask() {
				public void run() {
					File crashDirectory, infoFile;
					try {
						crashDirectory = new File(mHomeDirectory, PG_CRASH_REPORTS_DIRECTORY);
						// If mkdir fails, listFiles returns null and the exists() check below
						// skips writing.
						crashDirectory.mkdir();
						infoFile = null;

						// Find the crash report written since this activity started
						File[] crashFiles = crashDirectory.listFiles();
						if (crashFiles != null && crashFiles.length > 0) {
							for (File file : crashFiles) {
								// Takes the first file returned by listFiles that was modified
								// after startup.
								if (file.lastModified() > mStartupDate.getTime()) {
									// The .wv file shares the report's base name; e.g. report.txt
									// gives report.wv.
									infoFile = fileWithExtension(file, GAME_CRASH_SUPPLEMENTAL_EXTENSION);
									break;
								}
							}
						}

						// Create a new info mini report if we didn't find a crash report
						if (mHomeDirectory != null && crashDirectory.exists()) {
							if (infoFile == null) {
								UUID uuid = UUID.randomUUID();
								// With no new report, a UUID name with the .wvmp extension is
								// created in the same directory.
								infoFile = fileWithExtension(new File(crashDirectory, uuid.toString()), GAME_CRASH_MEMORY_PRESSURE_EXTENSION);
							}

							Map<String, String> jsonCrashInfo = new HashMap<String, String>();
							jsonCrashInfo.put(GAME_MEMORY_REPORT_KEY, mGameMemoryInfo);
							jsonCrashInfo.put(WEBVIEW_MEMORY_REPORT_KEY, getMemoryInfo());
							// Both values are strings; the web view value is a Map.toString text,
							// not nested JSON.
							JSONObject jsonObj = new JSONObject(jsonCrashInfo);
							// try-with-resources closes the writer even if write fails.
							try (FileWriter out = new FileWriter(infoFile)) {
								out.write(jsonObj.toString());
							}
							Log.i(TAG, "Wrote info file " + infoFile);
						}
					}
					catch (Exception e) {
						// Any I/O or JSON failure drops the report without logging.
						return;
					}
				}
			}, GAME_CRASH_DELAY_MSECS);
		}
	}

	/*
	 * Replace existing file's extension
	 */
	private File fileWithExtension(File f, String newExtension) {
		// Removes the text after the last dot only when that dot lies in the final path component,
		// then appends the new extension.
		String filename = f.getAbsolutePath();
		int index = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// e.g. /x/a.b/report has its dot before the last slash, so it becomes /x/a.b/report.wv,
		// while /x/report.txt becomes /x/report.wv.
		if (index > 0 && (slash < 0 || index > slash))
			filename = filename.substring(0, index);
		filename = filename + "." + newExtension;
		return new File(filename);
	}

	/*
	 * @return String of the memory info report
	 */
	private String getMemoryInfo() {
		// Collects this process's memory counters into a map and returns its toString form,
		// {key=value, ...}.
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		Map<String, String> data = new HashMap<String, String>();
		try {
			data.put("dalvikPrivateDirty", Integer.toString(memoryInfo.dalvikPrivateDirty));
			data.put("dalvikPss", Integer.toString(memoryInfo.dalvikPss));
			data.put("dalvikSharedDirty", Integer.toString(memoryInfo.dalvikSharedDirty));
			data.put("nativePrivateDirty", Integer.toString(memoryInfo.nativePrivateDirty));
			data.put("nativePss", Integer.toString(memoryInfo.nativePss));
			data.put("nativeSharedDirty", Integer.toString(memoryInfo.nativeSharedDirty));
			data.put("otherPrivateDirty", Integer.toString(memoryInfo.otherPrivateDirty));
			data.put("otherPss", Integer.toString(memoryInfo.otherPss));
			data.put("otherSharedDirty", Integer.toString(memoryInfo.otherSharedDirty));
			data.put("getTotalPrivateClean", Integer.toString(memoryInfo.getTotalPrivateClean()));
			data.put("getTotalPrivateDirty", Integer.toString(memoryInfo.getTotalPrivateDirty()));
			data.put("getTotalPss", Integer.toString(memoryInfo.getTotalPss()));
			data.put("getTotalSharedClean", Integer.toString(memoryInfo.getTotalSharedClean()));
			data.put("getTotalSharedDirty", Integer.toString(memoryInfo.getTotalSharedDirty()));
			data.put("getTotalSwappablePss", Integer.toString(memoryInfo.getTotalSwappablePss()));

			// Try to get more info via the getMemoryStats() method, looked up by reflection
			Method getMemoryStats = Debug.MemoryInfo.class.getMethod("getMemoryStats");
			// getMethod throws NoSuchMethodException rather than returning null; the empty catch
			// then keeps the fields gathered so far.
			if (getMemoryStats != null) {
				Object result = getMemoryStats.invoke(memoryInfo);
				if (result != null && result instanceof Map<?, ?>) {
					Map<?, ?> stats = (Map<?, ?>)result;
					for (Map.Entry<?, ?> entry : stats.entrySet()) {
						// Keys and values are cast to String; a non-String entry throws into the
						// catch, skipping the remaining entries.
						data.put((String)entry.getKey(), (String)entry.getValue());
					}
				}
			}
		}
		catch(Exception e) { }
		return data.toString();
	}

	/// Interface methods for the DragonsDroidWebViewDelegate

	@Override
	public void displayLayout(FrameLayout layout, Activity activity) {
		// Stretches the layout supplied by the web view to fill the container set up in
		// setupWindow.
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		mPrimaryContainer.addView(layout);
	}

	/**
	 * Finishes without sending the close deeplink.
	 */
	@Override
	public void stop()
	{
		// Called by the web view to close the activity
		finish();
	}

	@Override
	public void onDestroy() {
		// References are cleared before super.onDestroy, then System.exit ends the whole web view
		// process, so nothing in it outlives the activity.
		mWebView = null;
		mService = null;
		mPrimaryContainer = null;
		mUncaughtExceptionHandler = null;
		mMessenger = null;
		super.onDestroy();

		// End the web view process
		System.exit(0);
	}

}
