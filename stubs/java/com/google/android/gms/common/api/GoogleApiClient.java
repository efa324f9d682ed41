// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient: keeps the APIs and
// listeners it is built with. connect() connects on the main looper and calls onConnected(null); with
// enableAutoManage the activity's start connects it and its stop disconnects it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private Activity autoManageActivity;
        private OnConnectionFailedListener unresolvedListener;

        public Builder(Context context) { this.context = context; }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Follows the activity's own lifecycle callbacks, so any Activity works here, while Play
         * services takes a FragmentActivity and manages the client through a fragment.
         */
        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManageActivity = activity;
            unresolvedListener = unresolvedConnectionFailedListener;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (autoManageActivity != null) client.manage(autoManageActivity);
            return client;
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final OnConnectionFailedListener unresolvedListener;
    private volatile int state = DISCONNECTED;

    private GoogleApiClient(Builder b) {
        context = b.context;
        apis = Collections.unmodifiableMap(new LinkedHashMap<>(b.apis));
        connectionCallbacks = new ArrayList<>(b.connectionCallbacks);
        failedListeners = new ArrayList<>(b.failedListeners);
        unresolvedListener = b.unresolvedListener;
    }

    public Context getContext() { return context; }

    public boolean hasApi(Api<?> api) { return apis.containsKey(api); }

    /** The stand-in's own: the options an API was added with (null if it was not). */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) { return (O) apis.get(api); }

    public boolean isConnected() { return state == CONNECTED; }

    /**
     * Always succeeds: the failure listeners, the auto-manage listener and onConnectionSuspended
     * are never called, unlike Play services, which reports failed connections to them.
     */
    public void connect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state != CONNECTING) return;
            state = CONNECTED;
            for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks)) c.onConnected(null);
        });
    }

    public void disconnect() { state = DISCONNECTED; }

    private void manage(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

            @Override public void onActivityStarted(Activity a) { connect(); }

            @Override public void onActivityResumed(Activity a) {}

            @Override public void onActivityPaused(Activity a) {}

            @Override public void onActivityStopped(Activity a) { disconnect(); }

            @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

            @Override public void onActivityDestroyed(Activity a) {
                disconnect();
                a.unregisterActivityLifecycleCallbacks(this);
            }
        });
    }
}
