package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General RPC code that handles requests sent as broadcasts.
 *
 */
public abstract class BaseRpcServer extends BroadcastReceiver
                                    implements RpcConstants {

    private static final long DEFAULT_ACK_INTERVAL = 5000L;
    private static final int DEFAULT_ACK_MAX = 12;

    protected Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;

        // ack request and then launch off thread with request handling daemon
        if (ack(intent)) {
            new Thread("handler:" + intent.getStringExtra("req_id")) {
                @Override public void run() {
                    handleIntent(intent);
                }
            }.start();
        }
    }

    private void handleIntent(Intent intent) {
        try {
            Intent response = makeResponseIntent(intent);
            response.setAction("com.vallalix.android.rpc.RESPONSE");
            handleAction(intent, response);
            context.sendBroadcast(response);
        } catch (Throwable t) {
            try {
                Intent response = makeResponseIntent(intent);
                response.setAction("com.vallalix.android.rpc.ERROR");
                response.putExtra("message", "Failed: " + t.toString());
                response.putExtra("exception", t);
                context.sendBroadcast(response);
            } catch (SecurityException e) {
                Log.e("RPC_ERROR", e.toString());
            } catch (Throwable ignored) {
                // Probably an error thrown in sending error; discard
            }
        }
    }

    /**
     * Implement to handle supported action types.
     */
    protected void handleAction(Intent request, Intent response) {
        Thread ackDaemon = spawnAckDaemonThread(request);
        try {
            String jsonStr = request.getStringExtra("request.json");
            JSONObject jsonRequest = new JSONObject(jsonStr);
            String jsonResponse = handleRequest(request.getStringExtra("request.method"), jsonRequest).toString();
            response.putExtra("response.json", jsonResponse);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            ackDaemon.interrupt();
        }
    }

    /**
     * Send ack messages while processing request.
     *
     * @param intent - Intent originally sent by test script.
     * @return Thread - thread that sent periodic ack messages.
     */
    private Thread spawnAckDaemonThread(final Intent intent) {
        final int ack_max = intent.getIntExtra("ack_max",
                                               DEFAULT_ACK_MAX);
        final long ack_interval = intent.getLongExtra("ack_interval",
                                                      DEFAULT_ACK_INTERVAL);
        Thread ackDaemon = new Thread("ackDaemon:" +
                intent.getStringExtra("req_id")) {

                @Override
                public void run() {
                    for (int i = 0; i < ack_max; i++) {
                        try {
                            sleep(ack_interval);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }

                        if (!ack(intent)) {
                            // Last Ack failed, stop sending acks.
                            return;
                        }
                    }
                }
            };
        ackDaemon.start();
        return ackDaemon;
    }

    /**
     * Send an "ack" message to signal to the client that we are still handling
     * the request, returns true if request was sent successfully.
     */
    protected boolean ack(Intent request) {
        try {
            Intent ack = makeResponseIntent(request);
            ack.setAction("com.vallalix.android.rpc.ACK");
            context.sendBroadcast(ack);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Set the server and request identifiers in the response intent.
     * @param intent
     */
    protected Intent makeResponseIntent(Intent intent) {
        String packageName = intent.getStringExtra("reply.packageName");
        verifySender(packageName);

        String className = intent.getStringExtra("reply.className");
        String id = intent.getStringExtra("req_id");
        Intent response = new Intent()
            .setClassName(packageName, className)
            .putExtra("req_id", id);
        return response;
    }

    protected void verifySender(String packageName) throws SecurityException {

        // a well-known identifier for our RPC client; any other package
        // is refused
        if (!packageName.equals("com.vallalix.android.qatool")) {
            throw new SecurityException("Package not allowed access: " +
                                        packageName);
        }

        // the RPC client should be signed with one of the approved signatures
        Signature[] sentSignatures =
            getPackageInfo(packageName, PackageManager.GET_SIGNATURES).
            signatures;

        StringBuilder sentSignatureHashes = new StringBuilder();
        for (int i = 0; i < sentSignatures.length; i++) {
            byte[] signature = sentSignatures[i].toByteArray();
            if (sentSignatureHashes.length() > 0) {
                sentSignatureHashes.append(",");
            }
            sentSignatureHashes.append(md5(signature));
        }
        String signaturesVal = sentSignatureHashes.toString();

        // If the client's signature is not approved, refuse access
        if (!isApprovedSender(sentSignatures, signaturesVal)) {
            throw new SecurityException("Signature not allowed access: " +
                                        signaturesVal);
        }
    }

    protected PackageInfo getPackageInfo(String otherPackage, int flags) {
        try {
            return context.getPackageManager().
                getPackageInfo(otherPackage, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Subclasses should finish the verification process they started in
     * verifySender by signature's value.
     *
     * @param signature - parsed value of signatures/md5 from the request
     * @return true if verified, false if not
     */
    protected abstract boolean isApprovedSender(Signature[] sentSignatures,
                                                String signature);

    protected abstract JSONObject handleRequest(String method,
                                                JSONObject request)
                                                throws JSONException;

    public static String md5(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        digest.update(bytes);
        byte[] messageDigest = digest.digest();
        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<messageDigest.length;i++) {
            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

}
