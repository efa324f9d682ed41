// Stand-in for Play services' com.google.android.gms.common.ConnectionResult: the outcome code of a
// connection to Google Play services (0 SUCCESS; the host always connects).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }

    public boolean isSuccess() { return errorCode == SUCCESS; }

    /**
     * Only these five codes get names, so 4, for one, prints as UNKNOWN_ERROR_CODE(4), though Play
     * services names it and many more.
     */
    static String codeName(int code) {
        switch (code) {
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            case SERVICE_INVALID: return "SERVICE_INVALID";
            default: return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }

    @Override public String toString() {
        return "ConnectionResult{statusCode=" + codeName(errorCode) + ", resolution=null, message=null}";
    }
}
