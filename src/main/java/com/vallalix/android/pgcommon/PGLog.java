package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

public class PGLog {

	/**
	 * null means not yet computed. While the context is null, the value is not cached and is
	 * retried on the next call.
	 */
	private static Boolean verbose = null;

	public static boolean isVerbose() {
		try {
			if (verbose == null) {
				Context ctx = ContextHolder.getContext();
				if (ctx == null) {
					Log.e("PGGameLog_PGLog", "context is null");
					return false;
				}
				verbose = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				// A non-debuggable build still logs when its versionName contains "verbose", for
				// example "1.4.0-verbose".
				if (!verbose) {
					PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
					verbose = pInfo.versionName.contains("verbose");
				}
			}
			return verbose;
		} catch (Throwable t) {
			// Any failure turns verbose logging off for the rest of the process.
			verbose = false;
			return false;
		}
	}
	
	/**
	 * Logs the given message with tag "PGGameLog_" + tag if verbose is enabled
	 */
	public static void log(String tag, String text) {
		if (isVerbose()) {
			Log.d("PGGameLog_" + tag, text);
		}
	}
	
	/**
	 * Formats and logs the message with tag "PGGameLog_" + tag if verbose is enabled
	 */
	public static void logf(String tag, String text, Object... args) {
		if (isVerbose()) {
			try {
				// If formatting fails, the unformatted text is logged instead.
				text = String.format(text, args);
			} catch (Exception e) {
				// purposely ignored
			}
			Log.d("PGGameLog_" + tag, text);
		}
	}
	
	/**
	 * Logs the given message and exception with tag "PGGameLog_" + tag if verbose is enabled
	 */
	public static void logx(String tag, String text, Throwable t) {
		if (isVerbose()) {
			Log.d("PGGameLog_" + tag, text, t);
		}
	}
}
