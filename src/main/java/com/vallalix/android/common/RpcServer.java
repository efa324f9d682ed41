/*
 * Accepts a request when the sender's signature hash string is on a fixed list or its signatures
 * equal this app's own, then dispatches by method name. The supported methods list directory
 * trees, run ordered copy, move and delete operations, kill the current process, or sleep. Paths
 * may begin with a {key} prefix that is resolved against one of the app's storage roots before any
 * file work is done. Each handler returns a JSONObject that the base class serialises into the
 * response broadcast.
 */
package com.vallalix.android.common;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcServer extends BaseRpcServer {

    /**
     * Accepted values for the comma-joined lowercase hex MD5 list built in verifySender; a client
     * signed with several certificates produces a joined string that must match an entry as a
     * whole.
     */
    private static final Collection<String> APPROVED_SIGNATURES =
        Collections.unmodifiableCollection(
                Arrays.asList(
                    "539aea03b278d7ba9e7ca092e08aaad6" // QATool
                    ));


    /**
     * Verify that sender and signature are what are expected.
     */
    @Override
    protected boolean isApprovedSender(Signature[] sentSignatures,
                                       String signaturesVal) {
        // Fast path when the exact joined hash string is on the approved list.
        if (APPROVED_SIGNATURES.contains(signaturesVal)) {
            return true;
        }

        // Try own signatures
        Signature[] ourSignatures =
            getPackageInfo(context.getPackageName(),
                           PackageManager.GET_SIGNATURES).
            signatures;

        // Otherwise accept a client signed with exactly the same certificates as this app,
        // compared pairwise in array order; a different count or any differing position means
        // refusal.
        if (sentSignatures.length == ourSignatures.length) {
            boolean match = true;
            for (int i = 0; i < sentSignatures.length; i++) {
                if (!sentSignatures[i].equals(ourSignatures[i])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected JSONObject handleRequest(String method, JSONObject json) throws JSONException {
        if ("files.list".equals(method)) {
            return filesList(json);
        } else if ("files.do".equals(method)) {
            return filesDo(json);
        } else if ("kill".equals(method)) {
            // The kill is posted to the main thread through a handler so
            // that the broadcast receiver can return first.
            //
            // killProcess sends signal SIGKILL (9), see also: kill -l
            Runnable killIt = new Runnable() {
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };
            // The kill is queued on the main looper instead of running on this request thread, so
            // this method still returns its empty result normally.
            Handler mainHandler =
                new Handler(Looper.getMainLooper());
            mainHandler.post(killIt);
            return new JSONObject();
        } else if ("sleep".equals(method)) {
            try {
                // Blocks the request thread for the given milliseconds; a missing millis key
                // throws JSONException, and an interruption is rethrown unchecked so the base
                // class sends an error broadcast.
                Thread.sleep(json.getLong("millis"));
            } catch (InterruptedException e) {
                throw new RuntimeException(e.toString(), e);
            }
            return new JSONObject().put("success", true);
        } else {
            // An unknown method name fails the whole request; the base class turns this exception
            // into an error response.
            throw new RuntimeException("Unsupported RPC method: '" + method +
                                       "'");
        }
    }

    /**
     * Execute the desired operations in order, stop on failure if
     * stopOnFailure is set.
     */
    private JSONObject filesDo(JSONObject json) throws JSONException {
        JSONArray results = new JSONArray();
        // stopOnFailure defaults to true, so without the key the first failed operation ends the
        // batch, although its result is still included.
        boolean stopOnFailure = json.optBoolean("stopOnFailure", true);
        JSONArray operations = json.getJSONArray("operations");
        boolean failure = false;
        for (int i = 0; i < operations.length(); i++) {
            JSONObject result = doFileOp(operations.getJSONObject(i));
            results.put(result);
            // An operation counts as failed unless its result carries a true success flag;
            // doFileOp starts every result at false.
            if (!result.optBoolean("success", false)) {
                failure = true;
                if (stopOnFailure) {
                    break;
                }
            }
        }
        // Overall success is false if any executed operation failed, even when stopOnFailure is
        // off and later operations succeed.
        return new JSONObject().put("operations", results).
            put("success", !failure);
    }

    /**
     * @return  result of op in the format:
     *          {"op":"copy","file":"{databases}my.db",
     *           "dst":"/sdcard/foo1.txt","overwriting":false,"success":true}
     */
    private JSONObject doFileOp(JSONObject opData) throws JSONException {
        // success starts as false, so an early exception or an unknown op leaves a failure result;
        // the catch below records the exception text instead of propagating it.
        JSONObject result = new JSONObject().put("success", false);
        try {
            String op = opData.getString("op");
            result.put("op", op);

            File file = parseFile(opData.getString("file"));
            result.put("file", file.getPath());

            if ("copy".equals(op) || "move".equals(op)) {
                File dst = parseFile(opData.getString("dst"));
                result.put("dst", dst);
                // Recorded before the copy or move runs, so it tells whether a destination file
                // already existed.
                result.put("overwriting", dst.exists());
                if ("copy".equals(op)) {
                    FileUtils.copyFile(file, dst);
                } else {
                    FileUtils.moveFile(file, dst);
                }
                result.put("success", true);
            } else if ("delete".equals(op)) {
                if (opData.optBoolean("quiet", false)) {
                    result.put("success", file.delete());
                } else {
                    result.put("success", FileUtils.deleteQuietly(file));
                }
            } else {
                result.put("exception", "Unknown Operator: " + op);
            }
        } catch (Exception e) {
            result.put("exception", e.toString());
        }
        return result;
    }

    /** parse a file and allow for special paths of the form {path-key}/rest/of/path */
    private File parseFile(String f) {
        // Example: "{databases}my.db" matches, splits into "databases" and "my.db", and resolves
        // under the databases directory; an unknown key such as "{foo}x" falls through and is used
        // as a literal path. Only lowercase letters are allowed in the key.
        if (f.matches("\\{[a-z]+\\}.*")) {
            // check for the format {path-key}
            String[] parts = f.substring(1).split("\\}", 2);
            File root = getNamedRootFile(parts[0]);
            if (root != null) {
                return new File(root, parts[1]);
            }
        }
        // default to assuming it is an absolute path
        return new File(f);
    }

    /**
     * Lists the files in a directory.
     * Example: List only what of specified path: /data/data/com.vallalix.android.appname
     * {"path":"/data/data/com.vallalix.android.appname","recursive":false}
     *
     * List everything under a specific path: /data/data/com.vallalix.android.appname
     * {"path":"/data/data/com.vallalix.android.appname","recursive":true}
     *
     * List everything under a __parent__ directory: /data/data
     * {"path":"/data/data","recursive":true}
     */
    private JSONObject filesList(JSONObject json) throws JSONException {
        boolean recursive = json.optBoolean("recursive", false);
        File path = parseFile(json.getString("path"));
        JSONObject fileList = listDir(path, recursive);
        // The listing is keyed by the absolute path, so a prefixed input appears under its
        // resolved full path.
        return new JSONObject().put("result", new JSONObject().put(path.getAbsolutePath(), fileList));
    }

    private File getNamedRootFile(String pathName) {
        if (pathName == null) {
            // not a valid path name
        } else if ("internal".equals(pathName)) {
            return context.getFilesDir().getParentFile();
        } else if ("databases".equals(pathName)) {
            // The databases directory is found as the parent of a placeholder database path; no
            // database is opened or created here.
            return context.getDatabasePath("foo").getParentFile();
        } else if ("external".equals(pathName)) {
            return context.getExternalCacheDir().getParentFile();
        }
        // not a valid path name
        return null;
    }

    /**
     * Example JSON output:
     {"/data/data/com.vallalix.android.appname":{"files":{"acct":null},"databases":{"user.sqlite":null},".lib":null}}
     */
    private JSONObject listDir(File path, boolean recursive) throws JSONException {
        File[] fileList = path.listFiles();
        JSONObject jList = new JSONObject();

        // listFiles returns null for a non-directory or unreadable path, which yields an empty
        // object rather than an error.
        if (fileList != null) {
            for (File f : fileList) {
                if (f.isDirectory()) {
                    // Non-recursive listings still show subdirectories as empty objects, so they
                    // can be told apart from files, which map to JSON null.
                    JSONObject dir = recursive ? listDir(f, recursive) : new JSONObject();
                    jList.put(f.getName(), dir);
                } else {
                    jList.put(f.getName(), JSONObject.NULL);
                }
            }
        }
        return jList;
    }
}
