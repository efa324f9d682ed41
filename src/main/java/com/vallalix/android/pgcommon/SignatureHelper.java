/*
 * Builds a comma-separated list of MD5 hashes, one per signing certificate of the app, with
 * BaseRpcServer.md5 doing the hashing.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.vallalix.android.common.BaseRpcServer;

public class SignatureHelper {
    /**
     * MD5 of each signing certificate of this app, comma separated as the RPC server compares them.
     */
    public static String getSignatureHash(Context context) throws PackageManager.NameNotFoundException {
        // A NameNotFoundException from the package manager is passed on to the caller.
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        StringBuilder hashes = new StringBuilder();
        for (Signature signature : signatures) {
            // Adds the comma only before the second and later hashes: two certificates give
            // "h1,h2", and one gives a single hash with no comma.
            if (hashes.length() > 0) {
                hashes.append(",");
            }
            hashes.append(BaseRpcServer.md5(signature.toByteArray()));
        }
        return hashes.toString();
    }
}
