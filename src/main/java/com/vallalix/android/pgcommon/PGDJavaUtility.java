/*
 * Static helpers that wrap Android services: device identifiers, launch-intent extras, process
 * memory stats, email and share intents, permissions, vibration, battery level, install referrer
 * and the ANR watchdog. Most methods get their Context or Activity from ContextHolder, which
 * setContext fills; the permission, restart, settings and watchdog methods use
 * VerdeActivity.getActivity() instead. Many methods catch every Throwable, log it through logError
 * and return a fallback such as null, false, "unknown" or -1. The clipboard, permission-check,
 * vibration, battery, referrer, restart and watchdog methods let exceptions through to the caller.
 * The ANR listener passes its report back to native code through onApplicationNotResponding.
 */
package com.vallalix.android.pgcommon;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.drarovex.ShareFileProvider;
import com.drarovex.activity.VerdeActivity;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.vallalix.android.common.FileUtils;
import com.vallalix.android.common.JsonHttpService;
import com.vallalix.android.common.XGameSyncService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class PGDJavaUtility {
	/**
	 * Created by the first install-referrer call and shared by both referrer methods after that.
	 */
	private static InstallReferrerClientController referrerController = null;

    public static native void onApplicationNotResponding(String info);
    public static native void notifyReferrerStatusUpdate();

    /**
     * Set context used by methods in this class.
     */
    public static void setContext(Context context) {
        try {
            // The context is stored before the advertising ID load, so it stays held even if that
            // load throws.
            ContextHolder.setContext(context);
            Identifiers.loadGooglePlayAdvertisingId(context);
        } catch (Throwable t) {
            logError("setContext", t);
        }
    }

    /**
     * Returns the device UDID or null on error.
     */
    public static String getUDID() {
        try {
            return UDID.getUDID();
        } catch (Throwable t) {
            logError("getUDID", t);
            return null;
        }
    }
    
    public static String getHardwareUDID() {
        try {
            return UDID.getHardwareUDID();
        } catch (Throwable t) {
            logError("getHardwareUDID", t);
            return null;
        }
    }

    public static String getIdentifiersJSON() {
        try {
            // A new Identifiers is built from the held context on each call.
            return new Identifiers(ContextHolder.getContext()).getIdentifiersJson();
        } catch (Throwable t) {
            logError("getIdentifiersJSON", t);
            return null;
        }
    }

    public static boolean isAdvertisingIdTrackingEnabled() {
        try {
            return Identifiers.getGooglePlayAdvertisingId().isTrackingEnabled();
        } catch (Throwable t) {
            logError("isAdvertisingIdTrackingEnabled", t);
        }
        // Any failure in the lookup lands here and reports false. An ID not yet fetched does not
        // fail: it comes back as AdvertisingId.NULL, whose tracking is off, so it is false too.
        return false;
    }

    public static String getBuildDevice() {
        try {
            return Build.DEVICE;
        } catch (Throwable t) {
            logError("getBuildDevice", t);
            return "unknown";
        }
    }

    public static String getReferrerUrl() {
        try {
            return new UserPreferences(ContextHolder.getContext()).getReferrerUrl();
        } catch (Throwable t) {
            logError("getReferrerUrl", t);
            return null;
        }
    }
    
    public static String getLaunchIntentStringExtra(String key) {
        String value = null;

        try {
            // Returns null when there is no current activity, no intent, no such extra, or on any
            // error.
            Activity activity = ContextHolder.getActivity();
            
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    value = intent.getStringExtra(key);
                }
            }
        } catch (Throwable t) {
            logError("getLaunchIntentStringExtra", t);
        }

        return value;
    }

    /**
     * While the activity keeps this intent, later getLaunchIntentStringExtra calls for the same
     * key return null.
     */
    public static void removeLaunchIntentExtra(String key) {
        try {
            Activity activity = ContextHolder.getActivity();
            
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    intent.removeExtra(key);
                }
            }
        } catch (Throwable t) {
            logError("removeLaunchIntentExtra", t);
        }
    }

    public static void launchApplication(String packageLabel) {
        try {
            AndroidXPromoUtility.launchApplication(packageLabel);
        } catch (Throwable t) {
            logError("launchApplication", t);
        }
    }

    public static boolean isApplicationInstalled(String packageName) {
        try {
            return AndroidXPromoUtility.isApplicationInstalled(packageName);
        } catch (Throwable t) {
            logError("isApplicationInstalled", t);
        }

        return false;
    }

    public static String getBinarySignature() {
        try {
            return SignatureHelper.getSignatureHash(ContextHolder.getContext());
        } catch (Throwable t) {
            logError("getBinarySignature", t);
            return "unknown";
        }
    }

    public static String getMemoryInfoJson() {
        try {
            // Any failure in the helper, such as a missing context, gives null.
            return getMemoryInfoJsonHelper();
        } catch (Throwable t) {
            logError("getMemoryInfoJson", t);
        }
        return null;
    }
    
    /**
     * Reads this process's own memory stats by passing only its pid to getProcessMemoryInfo, and
     * writes them as a flat JSON object of ints keyed by the names in fields.
     */
    private static String getMemoryInfoJsonHelper() {
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();

        ActivityManager mgr = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfo = mgr.getProcessMemoryInfo(pids);
        JSONObject json = new JSONObject();

        if (memoryInfo.length > 0) {
            String[] fields = {"dalvikPrivateDirty", "dalvikPss",
                    "dalvikSharedDirty", "nativePrivateDirty", "nativePss",
                    "nativeSharedDirty", "otherPrivateDirty", "otherPss",
                    "otherSharedDirty", "otherDev", "totalPrivateDirty",
                    "totalPss", "totalSharedDirty"};
            
            // The index picks both the key and the value read, so fields and the switch cases must
            // stay in the same order. Each read has its own try, so one failing value becomes 0
            // and the other keys are still written.
            for (int i = 0; i < fields.length; ++i) {
                try {
                    switch (i) {
                    case 0:
                        safeAdd(json, fields[i], memoryInfo[0].dalvikPrivateDirty);
                        break;
                    case 1:
                        safeAdd(json, fields[i], memoryInfo[0].dalvikPss);
                        break;
                    case 2:
                        safeAdd(json, fields[i], memoryInfo[0].dalvikSharedDirty);
                        break;
                    case 3:
                        safeAdd(json, fields[i], memoryInfo[0].nativePrivateDirty);
                        break;
                    case 4:
                        safeAdd(json, fields[i], memoryInfo[0].nativePss);
                        break;
                    case 5:
                        safeAdd(json, fields[i], memoryInfo[0].nativeSharedDirty);
                        break;
                    case 6:
                        safeAdd(json, fields[i], memoryInfo[0].otherPrivateDirty);
                        break;
                    case 7:
                        safeAdd(json, fields[i], memoryInfo[0].otherPss);
                        break;
                    case 8:
                        safeAdd(json, fields[i], memoryInfo[0].otherSharedDirty);
                        break;
                    case 9:
                        // otherDev is always written as 0; no value is read for it.
                        safeAdd(json, fields[i], 0);
                        break;
                    case 10:
                        safeAdd(json, fields[i], memoryInfo[0].getTotalPrivateDirty());
                        break;
                    case 11:
                        safeAdd(json, fields[i], memoryInfo[0].getTotalPss());
                        break;
                    case 12:
                        safeAdd(json, fields[i], memoryInfo[0].getTotalSharedDirty());
                        break;
                    }
                } catch (Throwable t) {
                    // fall back to 0 when a value can't be read
                    safeAdd(json, fields[i], 0);
                }
            }
        }

        // Every key is added on each pass, so the object is empty, and null is returned, only when
        // no memory info came back or every put failed.
        return json.length() > 0 ? json.toString() : null;
    }

    public static void syncFiles() {
        try {
            XGameSyncService.triggerSelf();
        } catch (Throwable t) {
            logError("syncFiles", t);
        }
    }

    /**
     * Each address argument may hold several addresses separated by newlines; for example
     * "a@x\nb@y" becomes a two-entry array. Null arguments are left out of the intent.
     */
    public static void openDraftEmail(String to, String cc, String bcc,
            String subject, String message) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");

            if (to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, to.split("\n"));
            }

            if (cc != null) {
                intent.putExtra(Intent.EXTRA_CC, cc.split("\n"));
            }

            if (bcc != null) {
                intent.putExtra(Intent.EXTRA_BCC, bcc.split("\n"));
            }

            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (message != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextHolder.getActivity().startActivity(intent);
        } catch (Throwable t) {
            logError("openDraftEmail", t);
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyTextToClipBoard(String text) {
        // The text is both the clip label and its content, and a short toast confirms the copy;
        // exceptions are not caught here.
        ClipboardManager clipboard = (ClipboardManager) ContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(ContextHolder.getContext(), "Text copied. Use 'Paste' to add it to your messages!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a share chooser with the given subject and text, attaching the
     * given file if there is one. Set the mimetype to text/* if no file is
     * needed for sharing. Otherwise use *&#47;*.
     */
    public static void openShareView(String emailSubject, String emailMessage,
            String filePath, String mimetype) {
        // A file already in the share provider's folder is attached in place. Any other file is
        // first copied there, keeping its name.
        File tempAttachmentHolder = null;
        
        try {
            // A null or empty path shares only the subject and text.
            if (filePath != null && filePath.length() != 0) {
                File sourceFile = new File(filePath);

                // The test is a plain string prefix match on absolute paths.
                if (sourceFile.getAbsolutePath().startsWith(
                        ShareFileProvider.getShareDir(ContextHolder.getContext()).getAbsolutePath())) {
                    tempAttachmentHolder = sourceFile;
                } else {
                    File outDir = ShareFileProvider.getShareDir(ContextHolder.getContext());
                    outDir.mkdirs();
                    // The copy keeps only the source file name, so two sources with the same name
                    // map to the same file in the share folder.
                    tempAttachmentHolder = new File(outDir, sourceFile.getName());
                    FileUtils.copyFile(sourceFile, tempAttachmentHolder);
                }
            }
        } catch (Throwable t) {
            logError("openShareView", t);
            // A missing or partly copied file is not attached.
            tempAttachmentHolder = null;
        } finally {
            // The finally block always builds and starts the chooser, so a failed attachment still
            // shares the text; an exception from startActivity here is not caught.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimetype);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (tempAttachmentHolder != null) {
                intent.putExtra(Intent.EXTRA_STREAM,
                        ShareFileProvider.getUriForFile(ContextHolder.getContext(), tempAttachmentHolder));
                // The read grant lets the receiving app open the provider URI of the attachment.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            
            ContextHolder.getActivity().startActivity(Intent.createChooser(intent, "Send using:"));
        }
    }

    public static void triggerHttpService() {
        try {
            JsonHttpService.trigger();
        } catch (Throwable t) {
            logError("triggerHttpService", t);
        }
    }

    /*
     * Private helper methods
     */

    private static void logError(String method, Throwable t) {
        try {
            // A failure while logging is swallowed so the error path itself never throws.
            PGLog.logx("PGDJavaUtility", "Error in method: " + method, t);
        } catch (Throwable t2) {
            // Intentionally empty.
        }
    }
    

    private static void safeAdd(JSONObject json, String key, int value) {
        try {
            // Any failure from put leaves the key out instead of stopping the caller's loop.
            json.put(key, value);
        } catch (Throwable t) {
            // not propagating the error since it shouldn't crash the app
        }
    }

    public static long elapsedRealtime() {
        try {
            // Milliseconds since boot, counting deep sleep; -1 marks a failure.
            return SystemClock.elapsedRealtime();
        } catch (Throwable t) {
            logError("PGDJavaUtility: Error in getting elapsed real time.", t);
            return -1L;
        }
    }

    public static boolean isAmazonDevice() {
        try {
            // The manufacturer is compared case-sensitively with "Amazon".
            return Build.MANUFACTURER.equals("Amazon");
        } catch (Throwable t) {
            logError("PGDJavaUtility: Could not get manufacturer for device", t);
            return false;
        }
    }

    public static boolean isART() {
        try {
        	// A VM version starting with 2, for example 2.1.0, counts as ART; any other non-null
        	// version returns false without the property check.
        	String vmVersion  = System.getProperty("java.vm.version");
            if (vmVersion != null) {
                return vmVersion.startsWith("2");
            }

			// We can use reflection if system properties are accessible
        	Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			// Reached only when java.vm.version is null: the hidden SystemProperties.get is called
			// by reflection, with "Dalvik" as the default when the property is unset.
			Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);

			// Check runtime lib
			String runtimeLib = (String)getMethod.invoke(systemPropertiesClass, "persist.sys.dalvik.vm.lib", "Dalvik");
			// The release library libart.so or the debug libartd.so counts as ART; any other
			// value, the default included, gives false.
			if ("libart.so".equals(runtimeLib)) {
    			return true;
			}

			// Also check debug lib
			return "libartd.so".equals(runtimeLib);
        } catch (Throwable t) {
            logError("PGDJavaUtility: Could not get runtime for device", t);
            return false;
        }
    }

    public static void restartApp() {
        VerdeActivity activity = VerdeActivity.getActivity();
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ requires an explicit mutability flag
            pendingIntent = PendingIntent.getActivity(
                activity, 0, activity.getIntent(), PendingIntent.FLAG_MUTABLE);
        } else {
            // No PendingIntent flags, with request code 0; the intent keeps its own flags.
            pendingIntent = PendingIntent.getActivity(
                activity, 0, activity.getIntent(), 0);
        }
        // Relaunches by scheduling the activity's own intent on a wall-clock alarm 500 ms ahead
        // and then ending the process; the alarm must be set before System.exit, which does not
        // return.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        System.exit(0);
    }
    
    /**
     * Returns true for every permission except WRITE_EXTERNAL_STORAGE on API 30 and up.
     */
    private static boolean shouldCheckStateOfDangerousPermission(
            String dangerousPermission) {
        if (dangerousPermission.equals(
                "android.permission.WRITE_EXTERNAL_STORAGE") && 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API level 30 on, WRITE_EXTERNAL_STORAGE can't be requested
            // through Activity.requestPermissions(), so its state isn't checked.
            return false;
        }
        return true;
    }

    public static boolean shouldRequestDangerousPermission(String dangerousPermission) {
        // True only when the permission is checked and not yet granted, so WRITE_EXTERNAL_STORAGE
        // on API 30 and up always gives false.
        if (!shouldCheckStateOfDangerousPermission(dangerousPermission)) {
            return false;
        }
        return VerdeActivity.getActivity().checkSelfPermission(dangerousPermission) != 
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestRationaleOfDangerousPermission(
            String dangerousPermission) {
        return VerdeActivity.getActivity().shouldShowRequestPermissionRationale(
                dangerousPermission);
    }

    public static boolean requestDangerousPermissions(ArrayList<String> permissions) {
        try {
            VerdeActivity activity = VerdeActivity.getActivity();
            // Only permissions not yet granted are requested; for example with CAMERA granted and
            // RECORD_AUDIO not, only RECORD_AUDIO is passed on.
            ArrayList<String> permissionsToRequest = new ArrayList<>(
                    permissions.size());
            for(String permission : permissions) {
                if (activity.checkSelfPermission(permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                    PGLog.log("PGDJavaUtility", "Permission not granted for " +
                            permission);
                }
            }

            // With nothing to ask for, requestPermissions is not called, so true means a request
            // was issued.
            if (permissionsToRequest.isEmpty()) {
                return false;
            }

            // requestNotificationPermission also uses request code 0, so the result callback can't
            // tell the two apart by code.
            activity.requestPermissions(
                    permissionsToRequest.toArray(
                        new String[permissionsToRequest.size()]),
                    0 /* requestCode */);
            
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void requestNotificationPermission() {
        // Does nothing when the permission is granted or the API level is below 33.
        if (!isNotificationPermissionEnabled()) {
            VerdeActivity.getActivity().requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                0 /* requestCode */);
        }
    }

    /**
     * Below API 33 there is no notification permission, so it counts as enabled.
     */
    public static boolean isNotificationPermissionEnabled() {
        VerdeActivity activity = VerdeActivity.getActivity();

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static File getExternalFilesDir() {
        // A null type selects the app's root folder in external storage.
        return ContextHolder.getContext().getExternalFilesDir(null);
    }

    public static void showAppSettingsWithRequestCode(int requestCode) {
        VerdeActivity activity = VerdeActivity.getActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with this app's name opens its own details page; the result returns to the
        // activity under requestCode.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void vibrateDevice(long milliseconds) {
        Vibrator vibrator =
            (Vibrator) ContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without a vibrator are skipped.
		if (vibrator.hasVibrator()) {
    		vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
		}
	}

    public static float batteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver for the sticky battery broadcast returns its last intent without keeping
        // a receiver registered.
        Intent batteryStatus = ContextHolder.getContext().registerReceiver(null, ifilter);
        if(batteryStatus == null) {
            return -1;
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level divided by scale gives a fraction, for example level 45 with scale 100 gives 0.45;
        // -1 means no battery intent came back.
        return (float)level / scale;
    }

    public static void fetchInstallReferrer() {
    	// The controller is created on first use with the context held at that moment, and reused
    	// after.
    	if (referrerController == null) {
    		referrerController = new InstallReferrerClientController(ContextHolder.getContext());
    	}
    	referrerController.fetchReferrer();
    }

    public static int fetchInstallReferrerStatus() {
    	if (referrerController == null) {
    		referrerController = new InstallReferrerClientController(ContextHolder.getContext());
    	}
    	// Reads the status from the same controller that fetchInstallReferrer uses.
    	return referrerController.getStatus();
    }

	 public static void setupANRWatchDog() {
	 	ANRWatchDog.ANRListener listener = new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                // The report has a header line, the error class name, its message and the full
                // stack trace, each on its own line; a null message is appended as the text null.
                StringBuffer info = new StringBuffer();
                info.append("ANR detected:").append("\n");
                info.append(error.getClass().getName()).append("\n");
                info.append(error.getMessage()).append("\n");
                info.append(Log.getStackTraceString(error));
                onApplicationNotResponding(info.toString());
            }
        };
		// The activity owns the watchdog; resumeANRWatchDog and pauseANRWatchDog act on it through
		// the same activity.
		VerdeActivity.getActivity().setupANRWatchDog(listener);
	 }
	
	 public static void resumeANRWatchDog() {
		VerdeActivity.getActivity().resumeANRWatchDog();
	 }
	
	 public static void pauseANRWatchDog() {
		VerdeActivity.getActivity().pauseANRWatchDog();
	 }
}
