/*
 * Passes Branch session-initialization results, the referring parameters or a BranchError, to a
 * native handler.
 */
package com.drarovex.Branch;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class BranchReferalInitCompletionHandler implements Branch.BranchReferralInitListener
{
    public native void onInitFinished(JSONObject referringParams, BranchError error);
}
