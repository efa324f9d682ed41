// Stand-in for Play services' com.google.android.gms.gcm.GoogleCloudMessaging: register(senders) issues
// a new registration id per call (a random UUID); a blank sender fails with IOException("INVALID_SENDER")
// and a call on the main thread with IOException("MAIN_THREAD"), as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) { this.context = context; }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        for (String sender : senderIds) {
            if (sender == null || sender.trim().isEmpty()) throw new IOException("INVALID_SENDER");
        }
        return UUID.randomUUID().toString();
    }
}
