/*
 * Keeps two per-device data files, a keychain and a pasteboard, in step between app-internal
 * storage and a directory on external storage. A broadcast selects which mappings to sync: the
 * app's own trigger action can name external paths, while media mounted or scanner finished events
 * sync every mapping. For each pair, a small header with a version byte, a timestamp and a
 * signature string is read from both files, and the file with the newer timestamp is copied over
 * the other. When a copy changes the external file, a trigger naming that file is broadcast so
 * other receivers can pick up the new data.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Syncs keychain and pasteboard files between internal and external storage
 *
 */
public class XGameSyncService extends BroadcastReceiver {

    /**
     * Filled on the first call to getSyncMappings; the file names inside use the identifiers read
     * at that moment and are not rebuilt afterwards.
     */
    private static List<SyncMapping> syncMappings;

    private static void log(String string, Object... args) {
        PGLog.logf("XGameSyncService", string, args);
    }

    /**
     * The action indicating that the sync files have been updated.
     * The files must be specified by the FILES extra.
     */
    public final static String ACTION_TRIGGER =
            "com.vallalix.android.TriggerSyncService";


    /**
     * The list of files that the sync service should sync between internal
     * and external storage.
     *
     * Note this list should contain the files external paths.
     */
    public final static String EXTRA_FILES = "files";

    /**
     * Sends an explicit broadcast to this receiver class with no files extra, which handleTrigger
     * treats as sync all; ContextHolder must already hold a context.
     */
    public static void triggerSelf() {
        Context context = XGameSyncService.getContext();
        Intent triggerSelf = new Intent(ACTION_TRIGGER);
        triggerSelf.setClass(context, XGameSyncService.class);
        context.sendBroadcast(triggerSelf);
    }

    /**
     * Represents a file that requires sync between internal and external
     * storage.
     */
    static class SyncMapping {
        public final String internalPath;
        public final String externalPath;
        public final String parseType;

        SyncMapping(String internalPath, String externalPath, String parseType) {
            this.internalPath = internalPath;
            this.externalPath = externalPath;
            this.parseType = parseType;
        }
    }

    /**
     * Builds the mappings between internal and external files. The file name
     * is the combination of the Android ID and the Android Serial to ensure
     * it is unique.
     */
    public static List<SyncMapping> getSyncMappings() {
        if (syncMappings == null) {
            syncMappings =  new ArrayList<SyncMapping>();

            String fileName = String.format("%s@%s.bin",
                                            getAndroidId(),
                                            getAndroidSerial());

            // Let's start with the keychain
            syncMappings.add(new SyncMapping(
                    new File(getContext().getFilesDir(), "keychain/"
                            + fileName).getAbsolutePath(),
                     new File(Environment.getExternalStorageDirectory(),
                             "vallalix/keychain/"
                             + fileName).getAbsolutePath(),
                    "default"));

            // And add the pasteboard
            syncMappings.add(new SyncMapping(
                    new File(getContext().getFilesDir(), "pasteboard/"
                            + fileName).getAbsolutePath(),
                    new File(Environment.getExternalStorageDirectory(),
                            "vallalix/pasteboard/"
                            + fileName).getAbsolutePath(),
                    "default"));
        }

        return syncMappings;
    }

    /**
     * Lookup is by exact external path string, matching the absolute external paths carried in
     * EXTRA_FILES by broadcastTrigger; returns null when nothing matches.
     */
    public static SyncMapping getSyncMapping(String file) {
        for (SyncMapping mapping : getSyncMappings()) {
            if (mapping.externalPath.equals(file)) {
                return mapping;
            }
        }

        return null;
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }

    public static String getAndroidId() {
        Identifiers ids = new Identifiers(getContext());
        String androidId = ids.getAndroidID();

        if (androidId == null) {
            return "noid";
        } else {
            return androidId;
        }
    }

    public static String getAndroidSerial() {
        Identifiers ids = new Identifiers(getContext());
        String androidSerial = ids.getAndroidSerial();

        if (androidSerial == null) {
            return "noserial";
        } else {
            return androidSerial;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is stored first because getSyncMappings, getContext and broadcastTrigger all
        // read it back from ContextHolder.
        ContextHolder.setContext(context);

        if (ACTION_TRIGGER.equals(intent.getAction())) {
            log("onReceive: %s", context.getPackageName());
            handleTrigger(intent.getStringArrayExtra(EXTRA_FILES));
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ||
                   Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            // handle the case where we have an external device start-up
            log("onReceive: %s", context.getPackageName());
            // A null file list makes handleTrigger sync every mapping.
            handleTrigger(null);
        }
    }

    private void handleTrigger(String[] files) {
        if (files == null) {
            log("TRIGGER sync all");
            for (SyncMapping syncMapping : getSyncMappings()) {
                syncFile(syncMapping);
            }
        } else {
            log("TRIGGER sync selective");
            for (String file : files) {
                SyncMapping syncMapping = getSyncMapping(file);
                if (syncMapping == null) {
                    log("No mapping exists for file %s", file);
                } else {
                    syncFile(syncMapping);
                }
            }
        }
    }

    /**
     * Header values read from a sync file; ordering compares only the timestamp, so two files with
     * equal timestamps count as equal even when their signatures differ.
     */
    static class FileData implements Serializable, Comparable<FileData> {

        public final String path;
        public final long timestamp;
        public final String signature;

        File getFile() {
            return new File(path);
        }

        FileData(String path, long timestamp, String signature) {
            this.path = path;
            this.timestamp = timestamp;
            this.signature = signature;
        }

        @Override
        public int compareTo(FileData other) {
            // Comparing instead of subtracting keeps the result correct when the difference
            // between two long timestamps does not fit in an int.
            return this.timestamp == other.timestamp ? 0
                    : (this.timestamp > other.timestamp ? 1 : -1);
        }
    }

    private void syncFile(SyncMapping info) {
        log("Syncing file: internal=%s external=%s", info.internalPath,
                info.externalPath);

        File internal =  new File(info.internalPath);
        File external = new File(info.externalPath);

        // A missing file, an unreadable file or one with the wrong version loads as null and is
        // handled as absent below.
        FileData internalInfo = loadFileData(internal, info.parseType);
        FileData externalInfo = loadFileData(external, info.parseType);

        // Now do the sync, compare timestamps and copy over.
        if (internalInfo != null && externalInfo != null) {
            int compare = internalInfo.compareTo(externalInfo);

            // Example: an internal timestamp of 200 and an external one of 150 give compare > 0,
            // so internal overwrites external.
            if (compare > 0) {
                log(" - copying internal (%d) to overwrite older external (%d)",
                    internalInfo.timestamp, externalInfo.timestamp);

                boolean fileCopied = copyFile(internalInfo.getFile(),
                                              externalInfo.getFile());

                // Only copies that change the external file are announced; the trigger names no
                // component, so any receiver registered for the action can get it.
                if (fileCopied) {
                    // Let's signal other instances that the source has changed
                    broadcastTrigger(externalInfo.getFile());
                }
            } else if (compare < 0) {
                log(" - copying external (%d) to overwrite older internal (%d)",
                    externalInfo.timestamp, internalInfo.timestamp);
                // The copy result is ignored on this path; a failure is only logged inside
                // copyFile.
                copyFile(externalInfo.getFile(), internalInfo.getFile());
            } else {
                log(" - internal and external dates match (%d)",
                    internalInfo.timestamp);
            }
        } else if (internalInfo != null) {
            log(" - external does not exist; copying internal (%d) to external",
                internalInfo.timestamp);
            boolean fileCopied = copyFile(internalInfo.getFile(), external);

            if (fileCopied) {
                // Let's signal other instances that the source has changed
                broadcastTrigger(external);
            }
         } else if (externalInfo != null) {
             log(" - internal does not exist; copying external (%d) to internal",
                externalInfo.timestamp);
            copyFile(externalInfo.getFile(), internal);
        } else {
            log(" - neither internal nor external files exist");
        }

        log("DONE");
    }

    private void broadcastTrigger(File file) {
        /*
         * Create and announce the sync trigger intent
         */
        Intent triggerIntent = new Intent();
        triggerIntent.setAction(ACTION_TRIGGER);
        triggerIntent.putExtra(EXTRA_FILES, new String[]{file.getAbsolutePath()});
        getContext().sendBroadcast(triggerIntent);
    }

    /**
     *
     * @param file The file
     * @param parseType The version of file parsing wanted
     * @return Object representing the parsed file
     */
    private static FileData loadFileData(File file, String parseType) {
        // Only the default parse type is understood; any other value is logged and yields null.
        if ("default".equals(parseType)) {
            FileInputStream keychainInputStream = null;

            if (!file.isFile()) {
                return null;
            }

            try {
                keychainInputStream = new FileInputStream(file);

                // A version-1 file holds one version byte, then the timestamp and the signature,
                // each stored as a length byte followed by that many UTF-8 bytes; the timestamp
                // text is parsed as a decimal long.
                int version = keychainInputStream.read();
                if (version == 1) {
                    String ts = readString(keychainInputStream);
                    String signature = readString(keychainInputStream);
                    // If readString ran out of data it returns null, Long.parseLong then throws,
                    // and the catch below turns that into a null result.
                    return new FileData(file.getAbsolutePath(),
                            Long.parseLong(ts), signature);
                } else {
                    log("File version was not 1");
                    return null;
                }
            } catch (Exception e) {
                log("Failed to load file data for " + file + " reason: "
                        + e);
                return null;
            } finally {
                IOUtils.closeQuietly(keychainInputStream);
            }
        }

        log("unrecognized parseType: %s", parseType);
        return null;
    }

    private static String readString(InputStream stream) throws IOException {
        // The length is a single unsigned byte from 0 to 255; at end of stream read gives -1, and
        // the array allocation then throws, which the caller's catch handles.
        int length = stream.read();
        int numRead = 0;
        byte[] bytes = new byte[length];
        // Loops because a single read may return fewer bytes than requested.
        while (numRead != length) {
            int read = stream.read(bytes,
                    numRead, length - numRead);
            if (read == -1) {
                log("Unexpectedly reached end of stream");
                return null;
            }
            numRead += read;
        }

        return new String(bytes, "UTF-8");
    }

    private static boolean copyFile(File src, File dest) {
        try {
            // Creates missing parent directories first, such as the keychain folder on external
            // storage before the first copy there.
            dest.getParentFile().mkdirs();
            FileUtils.copyFile(src, dest);
            return true;
        } catch (IOException e) {
            log("File copy failed: " + e);
            return false;
        }
    }
}
