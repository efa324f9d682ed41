// Stand-in for the Branch referral SDK (io.branch.referral.Branch): one instance per process that
// keeps the context and referrable flag it was created with, plus the SDK's callback interfaces.
package io.branch.referral;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    private final Context context;
    private final boolean referrable;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch(Context context, boolean referrable) {
        this.context = context;
        this.referrable = referrable;
    }

    /** Creates the instance on the first call; later calls return it unchanged. */
    public static synchronized Branch getAutoInstance(Context context, boolean isReferrable) {
        if (instance == null) {
            instance = new Branch(context.getApplicationContext(), isReferrable);
        }
        return instance;
    }

    /** Null until getAutoInstance has been called. */
    public static synchronized Branch getInstance() {
        if (instance == null) {
            Log.e("BranchSDK", "Branch instance is not created yet");
        }
        return instance;
    }

    public Context getContext() { return context; }

    public boolean isReferrable() { return referrable; }
}
