// Stand-in for Google Play's Install Referrer client: connects OK (reported on the main looper,
// as the real service binding is) and reports that the install has no referrer. Only test code may
// make the service answer a connection otherwise (TestReferrerService, among the tests).
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InstallReferrerClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface InstallReferrerResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
        int DEVELOPER_ERROR = 3;
        int PERMISSION_ERROR = 4;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new InstallReferrerClient();
        }
    }

    /** How the referrer service answers connections: OK; only test code (TestReferrerService) sets another. */
    static int setupAnswer = InstallReferrerResponse.OK;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private int state = DISCONNECTED;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        if (state == CONNECTED) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        } else if (state == CLOSED) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR);
        } else if (state == DISCONNECTED) {
            state = CONNECTING;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTING) {
                        int answer = setupAnswer;
                        state = answer == InstallReferrerResponse.OK ? CONNECTED : DISCONNECTED;
                        listener.onInstallReferrerSetupFinished(answer);
                    }
                }
            });
        }
    }

    public void endConnection() {
        state = CLOSED;
    }

    /** The install's referrer details; this install came with no referrer. */
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!isReady()) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return new ReferrerDetails(null);
    }
}
