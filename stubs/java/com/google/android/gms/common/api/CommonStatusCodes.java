// Stand-in for Play services' com.google.android.gms.common.api.CommonStatusCodes: the status codes the
// stand-ins answer with, and their names.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INTERNAL_ERROR = 8;
    public static final int CANCELED = 16;

    protected CommonStatusCodes() {}

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case INTERNAL_ERROR: return "INTERNAL_ERROR";
            case CANCELED: return "CANCELED";
            default: return "unknown status code: " + statusCode;
        }
    }
}
