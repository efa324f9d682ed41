/*
 * Passes Branch link-creation results, either a URL or a BranchError, to a native handler.
 */
package com.drarovex.Branch;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

public class BranchCreateLinkCompletionHandler implements Branch.BranchLinkCreateListener
{
    public native void onLinkCreate(String url, BranchError error);
}
