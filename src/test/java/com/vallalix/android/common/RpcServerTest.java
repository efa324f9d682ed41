/*
 * Drives the broadcast RPC server end to end under Robolectric. Each test sends a REQUEST intent
 * that names a reply package and receiver class, and the Client receiver registered for ACK,
 * RESPONSE and ERROR collects the replies. setUp gives the app and the QA tool package the same
 * signature and writes two files under the internal files directory, one of them in a keychain
 * subfolder. The tests cover flat and recursive listing, and batches of copy, move and delete over
 * named roots such as {internal}, {external} and {databases}. They also cover an unknown method
 * and requests from an unaccepted package or signature, which get no replies at all.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RpcServerTest {
    private static final String QA = "com.vallalix.android.qatool";
    private static final Signature OWN = new Signature("30820101aa55");
    /**
     * It is static so the static nested Client can append to it. setUp and call both clear it
     * before use.
     */
    private static final List<Intent> replies = new ArrayList<>();
    private Application app;
    private File files;

    /** Stands where the QA tool's reply receiver is. */
    public static class Client extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        replies.clear();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"ACK", "RESPONSE", "ERROR"}) filter.addAction("com.vallalix.android.rpc." + a);
        app.registerReceiver(new Client(), filter, Context.RECEIVER_EXPORTED);
        // The app's own signature is set directly on its package info, and the QA tool is
        // installed with the same one. The last test reinstalls the QA tool with a different
        // signature to show that a mismatch is refused.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OWN};
        install(QA, OWN);
        files = app.getFilesDir();
        FileUtils.writeStringToFile(new File(files, "top.txt"), "top", "UTF-8");
        // The flat listing expects keychain as an empty object, and the recursive listing expects
        // it to hold k.bin.
        FileUtils.writeStringToFile(new File(files, "keychain/k.bin"), "k", "UTF-8");
    }

    private void install(String pkg, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Sends a request as the QA tool does and returns the actions of the replies, in order. */
    private List<String> call(String pkg, String method, String json) throws Exception {
        replies.clear();
        app.sendBroadcast(new Intent("com.vallalix.android.rpc.REQUEST")
                .putExtra("reply.packageName", pkg).putExtra("reply.className", Client.class.getName())
                .putExtra("req_id", "r7").putExtra("request.method", method).putExtra("request.json", json));
        // Idling the main looper delivers the request and the ACK. The loop then polls for about
        // five seconds at most while exactly one reply is present, so an acknowledged request
        // waits for its RESPONSE or ERROR. A refused request has zero replies, so the loop ends at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && replies.size() == 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every reply must carry the req_id sent with the request, here r7.
        for (Intent r : replies) assertEquals("r7", r.getStringExtra("req_id"));
        // For example, com.vallalix.android.rpc.ACK becomes ACK.
        return replies.stream().map(r -> r.getAction().replace("com.vallalix.android.rpc.", "")).collect(Collectors.toList());
    }

    private JSONObject answer() throws Exception {
        // The payload is read from the last reply, which follows the ACK.
        return new JSONObject(replies.get(replies.size() - 1).getStringExtra("response.json"));
    }

    @Test
    public void qaToolListsTheInternalFilesRecursively() throws Exception {
        assertEquals(List.of("ACK", "RESPONSE"), call(QA, "files.list", "{\"path\":\"{internal}files\",\"recursive\":true}"));
        // Results are keyed by the absolute path that {internal}files resolves to. Files map to
        // JSON null and folders map to nested objects.
        JSONObject tree = answer().getJSONObject("result").getJSONObject(files.getAbsolutePath());
        assertEquals(2, tree.length());
        assertTrue(tree.isNull("top.txt"));
        assertTrue(tree.getJSONObject("keychain").isNull("k.bin"));
    }

    @Test
    public void filesListAndFilesDoUseTheNamedRootsAndStopOnFailure() throws Exception {
        call(QA, "files.list", "{\"path\":\"{internal}files\"}");
        // Without recursive set, the keychain folder is listed as an empty object.
        assertEquals(0, answer().getJSONObject("result").getJSONObject(files.getAbsolutePath()).getJSONObject("keychain").length());

        File external = app.getExternalCacheDir().getParentFile();
        File db = app.getDatabasePath("moved.txt");
        // One batch runs three steps: a copy into a new external subfolder, a move of that copy
        // into the databases directory, and then a copy on top of the moved file.
        call(QA, "files.do", "{\"operations\":[{\"op\":\"copy\",\"file\":\"{internal}files/top.txt\",\"dst\":\"{external}out/top.txt\"},"
                + "{\"op\":\"move\",\"file\":\"{external}out/top.txt\",\"dst\":\"{databases}moved.txt\"},"
                + "{\"op\":\"copy\",\"file\":\"{internal}files/top.txt\",\"dst\":\"{databases}moved.txt\"}]}");
        JSONObject done = answer();
        assertTrue(done.getBoolean("success"));
        JSONArray ops = done.getJSONArray("operations");
        // Each operation echoes its dst with the named root resolved to a real path.
        assertEquals(new File(external, "out/top.txt").getPath(), ops.getJSONObject(0).getString("dst"));
        // overwriting is false for the move to a new name and true for the third copy, whose
        // destination exists by then.
        assertFalse(ops.getJSONObject(1).getBoolean("overwriting"));
        assertTrue(ops.getJSONObject(2).getBoolean("overwriting"));
        assertFalse(new File(external, "out/top.txt").exists());
        assertEquals("top", FileUtils.readFileToString(db, "UTF-8"));

        call(QA, "files.list", "{\"path\":\"{databases}\"}");
        assertTrue(answer().getJSONObject("result").getJSONObject(db.getParentFile().getAbsolutePath()).isNull("moved.txt"));

        // The first step copies a file that does not exist, so it fails.
        String failFirst = "\"operations\":[{\"op\":\"copy\",\"file\":\"{internal}none\",\"dst\":\"{internal}x\"},"
                + "{\"op\":\"delete\",\"file\":\"{databases}moved.txt\"}]";
        call(QA, "files.do", "{" + failFirst + "}");
        assertFalse(answer().getBoolean("success"));
        // Without stopOnFailure, the batch stops after the failed step. Only one result comes
        // back, and the delete never runs, so the file still exists.
        assertEquals(1, answer().getJSONArray("operations").length());
        assertTrue(db.exists());
        // With stopOnFailure false, the delete still runs and succeeds, but overall success stays
        // false because one step failed.
        call(QA, "files.do", "{\"stopOnFailure\":false," + failFirst + "}");
        assertFalse(answer().getBoolean("success"));
        assertTrue(answer().getJSONArray("operations").getJSONObject(1).getBoolean("success"));
        assertFalse(db.exists());
    }

    @Test
    public void sleepAnswersAndUnknownMethodsGetAnError() throws Exception {
        assertEquals(List.of("ACK", "RESPONSE"), call(QA, "sleep", "{\"millis\":20}"));
        assertTrue(answer().getBoolean("success"));
        assertEquals(List.of("ACK", "ERROR"), call(QA, "reboot", "{}"));
        // An unknown method still gets an ACK, then an ERROR whose message wraps the
        // RuntimeException text.
        assertEquals("Failed: java.lang.RuntimeException: Unsupported RPC method: 'reboot'", replies.get(1).getStringExtra("message"));
    }

    @Test
    public void otherPackagesAndUnapprovedSignaturesGetNoAnswer() throws Exception {
        // A different package with the right signature is refused. So is the QA tool name once its
        // signature differs from the app's. Neither gets even an ACK.
        install("com.example.other", OWN);
        assertEquals(List.of(), call("com.example.other", "sleep", "{\"millis\":1}"));
        install(QA, new Signature("30820101bb66"));
        assertEquals(List.of(), call(QA, "sleep", "{\"millis\":1}"));
    }
}
