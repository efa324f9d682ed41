// Stand-in for the Adjust SDK's start configuration (com.adjust.sdk.AdjustConfig): keeps what it is given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final Context context;
    private final String appToken;
    private final String environment;
    private LogLevel logLevel = LogLevel.INFO;
    private OnDeeplinkResponseListener onDeeplinkResponseListener;
    private double delayStart;
    private long[] appSecret;

    /**
     * Keeps token and environment unchecked; the Adjust SDK's constructor validates both and logs
     * an error for a malformed one.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) { onDeeplinkResponseListener = listener; }

    public void setDelayStart(double delayStart) { this.delayStart = delayStart; }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    public Context getContext() { return context; }
    public String getAppToken() { return appToken; }
    public String getEnvironment() { return environment; }
    public LogLevel getLogLevel() { return logLevel; }
    public OnDeeplinkResponseListener getOnDeeplinkResponseListener() { return onDeeplinkResponseListener; }
    public double getDelayStart() { return delayStart; }
    /** {secretId, info1, info2, info3, info4}, or null when no secret was set. */
    public long[] getAppSecret() { return appSecret == null ? null : appSecret.clone(); }
}
