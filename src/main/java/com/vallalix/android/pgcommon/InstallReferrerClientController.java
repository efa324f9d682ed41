/*
 * Fetches the install referrer once from the Play install referrer service and stores it in
 * UserPreferences, exposing progress as an integer status. fetchReferrer skips the service when a
 * URL is already stored. Otherwise connect moves the status to Connecting and, on OK, through
 * Collecting to Collected, or to one of the negative codes on failure. Every change goes through
 * setStatus, which calls PGDJavaUtility.notifyReferrerStatusUpdate so it can read getStatus.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class InstallReferrerClientController {
    /**
     * Values of zero and above are progress steps, and negative values end the fetch with a kind
     * of failure.
     */
    public static final int ReferrerStatus_None = 0;
    public static final int ReferrerStatus_Connecting = 1;
    public static final int ReferrerStatus_Collecting = 2;
    public static final int ReferrerStatus_Collected = 3;
    public static final int ReferrerStatus_Error = -1;
    public static final int ReferrerStatus_Unavailable = -2;
    public static final int ReferrerStatus_NotSupported = -3;
    public static final int ReferrerStatus_Disconnected = -4;
    public static final int ReferrerStatus_DeveloperError = -5;

    private static final String TAG = "InstallReferrerClient";
    private Context mContext;
    private InstallReferrerClient mReferrerClient;
    private int mStatus;

    public InstallReferrerClientController(Context context) {
        mContext = context;
        mStatus = ReferrerStatus_None;
    }

    public int getStatus() {
        return mStatus;
    }

    private void setStatus(int status) {
        // Each call sends a notification, even when the status repeats the same value.
        mStatus = status;
        PGDJavaUtility.notifyReferrerStatusUpdate();
    }

    public void fetchReferrer() {
        UserPreferences prefs = new UserPreferences(mContext);
        String url = prefs.getReferrerUrl();

        // A stored URL, even the fallback unknown, counts as collected, so the service is
        // contacted only until a value is saved.
        if (url != null) {
            setStatus(ReferrerStatus_Collected);
        } else {
            // connect
            connect();
        }
    }

    private void connect() {
        setStatus(ReferrerStatus_Connecting);
        // Builds a new client on each connect; the listener callbacks set the status, and OK leads
        // to getReferrerURL.
        mReferrerClient = InstallReferrerClient.newBuilder(mContext).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code, such as PERMISSION_ERROR, ends the fetch as an error.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        getReferrerURL();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        setStatus(ReferrerStatus_NotSupported);
                        Log.e(TAG, "Not supported?");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        setStatus(ReferrerStatus_Unavailable);
                        Log.e(TAG, "Service Unavailable");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        setStatus(ReferrerStatus_DeveloperError);
                        Log.e(TAG, "Developer Error");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        setStatus(ReferrerStatus_Disconnected);
                        break;
                    // Any other response code, such as PERMISSION_ERROR, ends the fetch as a
                    // generic error.
                    default:
                        setStatus(ReferrerStatus_Error);
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Sets Disconnected whatever the previous status was.
                setStatus(ReferrerStatus_Disconnected);
                Log.e(TAG, "Disconnected");
            }
        });
    }

    private void getReferrerURL() {
        // Returns when the connection has already been ended.
        if (mReferrerClient == null) return;
        setStatus(ReferrerStatus_Collecting);
        String url = null;
        try {
            // A RemoteException from the service sets the status to Error, and the check below
            // relies on that.
            url = mReferrerClient.getInstallReferrer().getInstallReferrer();
        } catch (RemoteException e) {
            Log.e(TAG, "Exception getting referrer URL: " + e);
            setStatus(ReferrerStatus_Error);
        }

        // The status field shows whether the call above failed; on error the connection ends and
        // nothing is saved, so a later fetchReferrer tries again.
        if (mStatus == ReferrerStatus_Error) {
            try {
                mReferrerClient.endConnection();
                mReferrerClient = null;
            } catch (Exception e) {
                // ignore exceptions at this point
            }
            return;
        }
        if (url == null) {
            // A null referrer is stored as unknown, so it still counts as collected on the next
            // fetchReferrer.
            url = "unknown";
        }

        UserPreferences prefs = new UserPreferences(mContext);
        prefs.setReferrerUrl(url);
        // Collected is published before the connection is ended and the client released.
        setStatus(ReferrerStatus_Collected);

        // stop the client
        mReferrerClient.endConnection();
        mReferrerClient = null;
    }
}
