/*
 * Runs HTTP requests that are queued as JSON files in an app-private requests directory, and
 * writes one JSON result file per request into a responses directory. An ACTION_TRIGGER broadcast
 * starts handleTrigger on a new thread. Under a static lock it rescans the directory into
 * pendingRequestCache, picks one request with getNextPendingRequest, sends it with sendRequest,
 * and broadcasts another trigger, so the queue drains one request per pass. When nothing is ready
 * it sets an AlarmManager alarm for the earliest future ready time. Failed sends are rescheduled
 * through a ".jretry" side file with exponential backoff, and finished requests end in
 * writeResponse, which deletes the request file. Request files hold times in seconds since the
 * epoch, while alarms and file names use milliseconds.
 */
package com.vallalix.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver that acts only on ACTION_TRIGGER intents. All queue state is static, so separate
 * receiver instances share one cache and one lock.
 */
public class JsonHttpService extends BroadcastReceiver {
    public static final String LOG_TAG = "JsonHttpService";
    public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerHttpService";

    /**
     * The request is too old, and is being expired without making the
     * request.
     */
    public static final int ERROR_REQUEST_EXPIRED         =  -1;

    /**
     * The request file, or metadata wasn't formatted properly
     */
    public static final int ERROR_MALFORMED_REQUEST_FILE           = -10;

    /**
     * The request file could not be read while re-reading for execution
     */
    public static final int ERROR_REREADING_REQUEST_FILE           = -11;

    /**
     * The request file included malformed headers
     */
    public static final int ERROR_MALFORMED_HEADERS                = -12;


    /**
     * The request file is missing the request's method
     */
    public static final int ERROR_MISSING_METHOD                   = -16;

    /**
     * The request file is missing the request's URL
     */
    public static final int ERROR_MISSING_URL                      = -15;

    /**
     * The request file contained an invalid method
     */
    public static final int ERROR_INVALID_METHOD                   = -20;

    /**
     * The request is a POST, but no 'body' was provided
     */
    public static final int ERROR_POST_BODY_MISSING                = -21;

    /**
     * The request's 'body' could not be parsed by base64 decoding
     */
    public static final int ERROR_POST_BODY_MALFORMED              = -22;

    /**
     * The request is a GET, but still contains a 'body'
     */
    public static final int ERROR_POST_BODY_UNEXPECTED             = -23;

    /**
     * A raw exception occurred trying to get make the HTTP request
     * (a socket timeout, DNS resolution failed, etc.)
     */
    public static final int ERROR_HTTP_FAILURE                     = -30;

    /**
     * The server responded successfully, but resulted in more data than is
     * allowed to be stored.
     */
    public static final int ERROR_RESPONSE_TOO_LARGE               = -40;

    /**
     * 4 * 2^20 = 4,194,304 bytes. It is compared with either the declared Content-Length or the
     * number of bytes actually copied when no length is declared.
     */
    private static final long MAX_RESPONSE_LENGTH = 4 * (1 << 20); // 4MB

    /**
     * How long connecting, and each wait for response data, may take: 30,000 ms.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * handleTrigger takes this lock with tryLock, so a second trigger that arrives during a pass
     * returns at once instead of queueing behind it. The running pass re-triggers itself when it
     * finishes.
     */
    private static final Lock runLock = new ReentrantLock();

    /**
     * Keyed by request file name. Entries are reused while a file's lastModified is unchanged,
     * which avoids re-parsing; the cached object is also the only holder of retry state once its
     * .jretry file has been read and deleted. It is read and replaced only inside handleTrigger's
     * locked section, including through writeRetryData.
     */
    private static Map<String, PendingRequest> pendingRequestCache = new HashMap<String, PendingRequest>();

    /** Rebuilds the {@code pendingRequestCache} to only contain the pending
     * requests that are still present on the filesystem.
     *
     * This should only be called while running in a locked state (runLock).
     */
    private static void refreshPendingRequestCache() {
        // Building a fresh map, rather than editing the old one, drops entries whose files have
        // gone, such as requests already answered by writeResponse.
        Map<String, PendingRequest> updatedRequestCache = new HashMap<String, PendingRequest>();
        // If the directory does not exist, listFiles yields null and the loop throws.
        // handleTrigger catches that and schedules another attempt five minutes later.
        for (File f : getRequestsDir().listFiles()) {
            if (!f.isFile()) {
                continue;
            }

            String name = f.getName();
            // Only .json and .jhs files are requests. The ".jretry" side files written beside them
            // in the same directory are skipped here.
            if (!(name.endsWith(".json") || name.endsWith(".jhs"))) {
                continue;
            }

            PendingRequest pr = pendingRequestCache.get(name);
            // A changed modification time forces a re-parse. writeRetryData removes its entry from
            // the cache, so the next refresh re-parses the file and picks up the newly written
            // retry file.
            if (pr == null || pr.lastModified != f.lastModified()) {
                // fromFile returns null on an IO error. On malformed JSON it also writes an error
                // response, which deletes the file, so the file is not parsed again on later
                // passes.
                pr = PendingRequest.fromFile(f);
            }

            // unreadable requests are skipped
            if (pr != null) {
                updatedRequestCache.put(name, pr);
            }
        }

        pendingRequestCache = updatedRequestCache;
    }

    /** Get the next pending request to make.
     *
     * expires any requests that are set to expired, returns a fake PendingRequest
     * object that represents when the next pending request will be, or returns
     * the most pertinent request to be handled at the current time.
     *
     * the result will either be null, or contain a valid file and requestTime,
     * or have a valid requestTime and null file.
     *
     * When the object returned has a file of null, then a pending broadcast
     * should be scheduled to trigger at that time.
     *
     * When the object returned has a valid file, that request should be sent
     * if it has not expired.
     *
     * */
    private static PendingRequest getNextPendingRequest() {
        // Holds one candidate per sequenceName: the entry with the smallest requestTime seen so
        // far.
        Map<String, PendingRequest> bestSequenceRequest = new HashMap<String, PendingRequest>();

        List<PendingRequest> expired = new ArrayList<PendingRequest>();
        List<PendingRequest> nextCandidates = new ArrayList<PendingRequest>(pendingRequestCache.size());

        // request times are in seconds, `now` is in milliseconds
        long now = System.currentTimeMillis();

        // reduce the input requests into
        //   a list of those which are ready at this time, and
        //   a list for those which should be expired
        for (PendingRequest p : pendingRequestCache.values()) {
            // discard expired requests
            // -expiration time of `0` means never expire
            if (p.timeToLive != 0 && (p.timeToLive + p.requestTime) * 1000 < now) {
                // Example: requestTime 1000 s with timeToLive 60 s expires once now exceeds
                // 1,060,000 ms.
                expired.add(p);
                continue;
            }

            // if the request has no sequence, simply queue it to be sent
            if (p.sequenceName == null) {
                nextCandidates.add(p);
                continue;
            }

            // otherwise, only the earliest request of each sequence is sent
            if (bestSequenceRequest.containsKey(p.sequenceName) &&
                p.requestTime >= bestSequenceRequest.get(p.sequenceName).requestTime)
            {
                // For equal requestTime values the entry seen first stays. HashMap iteration order
                // is unspecified, so which one wins a tie is not fixed.
                continue;
            }

            // The sequence head is chosen before readiness is checked. If the earliest request of
            // a sequence is still delayed or waiting on a retry, the later requests in that
            // sequence wait too.
            bestSequenceRequest.put(p.sequenceName, p);
        }

        nextCandidates.addAll(bestSequenceRequest.values());

        // expire requests flagged for expiration
        for (PendingRequest expiredReq : expired) {
            // Each expired request is answered with code -1 and its file is deleted now. The cache
            // keeps the entry only until the next refresh drops it.
            writeErrorResponse(expiredReq, new HttpRequestException(ERROR_REQUEST_EXPIRED, "Request Expired"));
        }

        PendingRequest result = null;
        long pendingRequestTime = 0;

        // find the most pertinent request that is ready to be sent
        // requests are ordered by
        // - priority (higher priority requests are made first)
        // - request time (among the same priority, earlier requests are made first)
        for (PendingRequest ready : nextCandidates) {
            // A retried request becomes ready at its stored retryTime; any other request at
            // requestTime + deliveryDelay. Example: requestTime 1000 with deliveryDelay 30 is
            // ready once now reaches 1,030,000 ms.
            long candidateReadyTime = ready.retryCount > 0 ? ready.retryTime : ready.requestTime + ready.deliveryDelay;
            if (candidateReadyTime * 1000 > now) {
                // 0 means no future time has been seen yet. Otherwise this keeps the earliest
                // ready time, in seconds, among requests that are not ready.
                if (pendingRequestTime == 0 || candidateReadyTime < pendingRequestTime) {
                    pendingRequestTime = candidateReadyTime;
                }

                continue;
            }

            if (result == null) {
                result = ready;
                continue;
            }

            // Higher priority wins. At equal priority the earlier requestTime wins, and a full tie
            // keeps the current result.
            if (ready.priority > result.priority ||
                (result.priority == ready.priority && ready.requestTime < result.requestTime))
            {
                result = ready;
            }
        }

        if (result != null) {
            return result;
        }

        if (pendingRequestTime != 0) {
            // Placeholder with a null file that carries only the wake-up time in seconds.
            // handleTrigger turns it into an alarm.
            return new PendingRequest(pendingRequestTime);
        }

        return null;
    }

    private static File getRequestsDir() {
        // Both directories are relative to the app's private files directory, which is reached
        // through the shared ContextHolder.
        return new File(getContext().getFilesDir(), "JsonHttpService/Requests");
    }
    private static File getResponsesDir() {
        return new File(getContext().getFilesDir(), "JsonHttpService/Responses");
    }

    private static Context getContext() {
        return ContextHolder.getContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come first, because every static helper reaches the Context through
        // ContextHolder.getContext().
        ContextHolder.setContext(context);

        PGLog.logf(LOG_TAG, "onReceive: %s", intent);
        String action = intent.getAction();
        if (ACTION_TRIGGER.equals(action)) {
            // do the actual work on a worker thread
            new Thread() {
                @Override
                public void run() { handleTrigger(); }
            }.start();
        }
    }

    /** Handle IO trigger.
     *
     * This should be called, in roughly order of priority:
     * - When a new file is added to trigger a new request
     * - When the network comes back online
     * - When a request is (likely) ready to be executed
     *
     * This can be scheduled using `requestTriggerAtTime`
     */
    private static void handleTrigger() {
        // only allow one caller at a time
        if (!runLock.tryLock())
            return;

        // Reached only with the lock held. The finally block releases it on every path, including
        // after a throw.
        try {
            refreshPendingRequestCache();

            PendingRequest next = getNextPendingRequest();
            // With nothing queued, both alarms stay off until trigger() is called again.
            if (next == null) {
                PGLog.log(LOG_TAG, "No request to handle!");
                // shutting off the deadman switch will prevent further attempts from
                // happening in the background
                setDeadmanSwitch(-1);
                // continue to unlock
            }
            else if (next.file == null) {
                PGLog.logf(LOG_TAG, "delay until %d", next.requestTime*1000);
                // Cancels the deadman alarm and sets a wall-clock alarm at the ready time in ms,
                // for example 1030 s becomes 1,030,000 ms.
                setDeadmanSwitch(-1);
                requestTriggerAtTime(next.requestTime * 1000);
                // continue to unlock
            } else {
                PGLog.logf(LOG_TAG, "sendRequest(%s)", next.file.getName());
                sendRequest(next);
                // The new broadcast's thread may call tryLock before this pass unlocks, and then
                // it returns. The 5-second deadman alarm armed by trigger() then fires another
                // pass.
                trigger();
            }
        } catch (Throwable t) {
            PGLog.logx(LOG_TAG, "handleTrigger() error", t);
            // Every alarm from requestTriggerAtTime uses the same PendingIntent, and AlarmManager
            // replaces an alarm set with an equal PendingIntent, so this replaces any earlier
            // scheduled wake-up.
            requestTriggerAtTime(System.currentTimeMillis() + 5 * 60 * 1000); // try again five minutes later
        } finally {
            runLock.unlock();
        }
    }

    /**
     * Parses the request file, performs the request and records the outcome. A transport failure
     * or an oversized response goes through the retry path. Parse errors and invalid URLs are
     * answered at once and never retried.
     */
    private static void sendRequest(PendingRequest pr) {
        RequestData requestData;
        try {
            // Errors here, such as a missing method or a malformed body, go straight to an error
            // response with no retry.
            requestData = pr.readRequestData();
        } catch (HttpRequestException e) {
            writeErrorResponse(pr, e);
            return;
        }

        HttpResponse resp;
        Map<String, String> requestHeaders = null;
        Map<String, String> responseHeaders = null;
        try {
            HttpUriRequest request;

            // A new client per request. Its connection manager is shut down in the finally block
            // below.
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);

            // RequestData leaves body null only for GET, so a null body means GET and a non-null
            // body means POST.
            if (requestData.body == null) {
                request = new HttpGet(requestData.url);
            }
            else{
                HttpPost post = new HttpPost(requestData.url);
                post.setEntity(new ByteArrayEntity(requestData.body));
                request = post;
            }

            // Set before the caller's headers, so a "User-Agent" entry in the request file
            // replaces this value through setHeader.
            request.setHeader("User-Agent", getDefaultUserAgent());
            for (Map.Entry<String, String> e : requestData.headers.entrySet()) {
                // ignoring entity headers due to conflict
                if ("Content-Length".equalsIgnoreCase(e.getKey())) {
                    PGLog.logf(LOG_TAG, "Ignoring header: %s: %s", e.getKey(), e.getValue());
                    continue;
                }

                request.setHeader(e.getKey(), e.getValue());
            }

            // Snapshot of the headers as sent, stored in the response extras. When an exception
            // comes earlier it stays null, and getResponseExtras falls back to the parsed headers.
            requestHeaders = convertHeaders(request.getAllHeaders());

            try {
                // An IOException (timeout, DNS failure, refused connection) becomes -30, which the
                // outer catch may turn into a retry.
                resp = client.execute(request);
                PGLog.logf(LOG_TAG, "RESPONSE: %s", resp.getStatusLine());
            } catch (IOException e) {
                throw new HttpRequestException(ERROR_HTTP_FAILURE, "Failed when executing request: " + e, e);
            }

            try {
                responseHeaders = convertHeaders(resp.getAllHeaders());
                int statusCode = resp.getStatusLine().getStatusCode();

                if (resp.getEntity() == null) {
                    // a response without a body (e.g. 204 No Content) is stored as empty data
                    resp.setEntity(new ByteArrayEntity(new byte[0]));
                }
                InputStream is = resp.getEntity().getContent();
                long totalResponseSize = resp.getEntity().getContentLength();

                byte[] responseData;
                // A negative length means the server declared none. The whole body is copied into
                // memory before its size is checked.
                if (totalResponseSize < 0) {
                    // no reported length
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    totalResponseSize = IOUtils.copyLarge(is, output);
                    if (totalResponseSize > MAX_RESPONSE_LENGTH) {
                        throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE, "Response was too large: " + totalResponseSize);
                    }

                    responseData = output.toByteArray();
                }
                else {
                    // The declared length is checked before allocating. After the check it is at
                    // most 4,194,304, so the int cast cannot overflow.
                    if (totalResponseSize > MAX_RESPONSE_LENGTH) {
                        throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE, "Response was too large: " + totalResponseSize);
                    }

                    responseData = new byte[(int)totalResponseSize];
                    IOUtils.read(is, responseData);
                }

                // Any status code, including 4xx and 5xx, is stored as a success response with its
                // code. Only failures raised as HttpRequestException take the retry path, and that
                // includes -40 for a response that is too large.
                writeSuccessResponse(requestData, statusCode, responseData, requestHeaders, responseHeaders);
                return;
            } catch (IOException e) {
                throw new HttpRequestException(ERROR_HTTP_FAILURE, "Failed when executing request: " + e, e);
            } finally {
                // closes the connection, and with it the response stream, however the body ended
                client.getConnectionManager().shutdown();
            }

        } catch (HttpRequestException e) {
            // Retries only while retryCount < maxRetries. Example with maxRetries 2: the attempts
            // at retryCount 0 and 1 queue retries, and a third failure at retryCount 2 writes the
            // error response.
            boolean retryQueued = false;
            if (pr.retryCount < pr.maxRetries) {
                retryQueued = pr.writeRetryData();
            }

            // Reached when the retries are used up or the retry file could not be written. The
            // last error is then stored as the final response.
            if (!retryQueued) {
                writeErrorResponse(requestData, e, requestHeaders, responseHeaders);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // The url is not a valid URI (HttpGet/HttpPost), or names no host (execute): it can
            // never be sent, so it is answered at once.
            writeErrorResponse(requestData, new HttpRequestException(ERROR_MALFORMED_REQUEST_FILE, "Invalid url: " + e, e),
                               requestHeaders, responseHeaders);
        }
    }

    /**
     * An unreadable versionCode leaves 0 in the string. Any RuntimeException while building the
     * string falls back to the fixed short form.
     */
    private static String getDefaultUserAgent() {
        try {
            String appName = getContext().getPackageName();
            long appVersion = 0;
            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            } catch (Exception e) {}

            // Combines the package name, the versionCode and two values from Identifiers into a
            // single header value.
            return String.format("JsonHttpService; %s/%s android_id=%s android_serial=%s; gzip",
                                 appName,
                                 appVersion,
                                 new Identifiers(getContext()).getAndroidID(),
                                 new Identifiers(getContext()).getAndroidSerial());
        } catch (RuntimeException e) {
            return "JsonHttpService; gzip";
        }
    }

    /**
     * Keys are case-sensitive. For repeated header names, such as several Set-Cookie lines, the
     * later value overwrites the earlier one.
     */
    private static Map<String, String> convertHeaders(Header[] all) {
        HashMap<String, String> headers = new HashMap<String, String>();
        for (Header h : all) {
            headers.put(h.getName(), h.getValue());
        }

        return headers;
    }

    /**
     * Passes a null error, which ResponseData stores as JSON null. The body bytes are
     * base64-encoded when the file is written.
     */
    private static void writeSuccessResponse(RequestData requestData,
                                             int statusCode,
                                             byte[] data,
                                             Map<String, String> requestHeaders,
                                             Map<String, String> responseHeaders)
    {
        JSONObject extras = getResponseExtras(requestData, requestHeaders);

        writeResponse(requestData.pendingRequest.file,
                      requestData.pendingRequest.requestTime,
                      statusCode,
                      null,
                      data,
                      responseHeaders,
                      extras);
    }

    /**
     * Used once a request has been parsed. The extras still describe the request, and
     * responseHeaders is null when the failure came before any response arrived.
     */
    private static void writeErrorResponse(RequestData requestData,
                                           HttpRequestException e,
                                           Map<String, String> requestHeaders,
                                           Map<String, String> responseHeaders)
    {
        JSONObject extras = getResponseExtras(requestData, requestHeaders);

        PGLog.logx(LOG_TAG, "writeErrorResponse", e);
        writeResponse(requestData.pendingRequest.file,
                      requestData.pendingRequest.requestTime,
                      e.getErrorCode(),
                      e.getMessage(),
                      null,
                      responseHeaders,
                      extras);
    }

    /**
     * Used when no RequestData exists, for example for expired or unreadable requests. Without
     * extras, the response file gets "request": null.
     */
    private static void writeErrorResponse(PendingRequest pendingRequest, HttpRequestException e) {
        PGLog.logx(LOG_TAG, "writeErrorResponse", e);
        writeResponse(pendingRequest.file, pendingRequest.requestTime,
                      e.getErrorCode(), e.getMessage(), null, null, null);
    }

    /**
     * Builds the "request" object (headers, upper-cased method, url) and copies "user_info" from
     * the request file's "response" object. A JSON failure in one part is logged and leaves the
     * other part in place.
     */
    private static JSONObject getResponseExtras(RequestData input, Map<String, String> requestHeaders) {
        JSONObject extras = new JSONObject();

        try {
            if (requestHeaders == null) {
                // Falls back to the headers parsed from the file when the request object was never
                // built.
                requestHeaders = input.headers;
            }

            JSONObject request = new JSONObject();
            request.put("headers", (requestHeaders == null) ? JSONObject.NULL : new JSONObject(requestHeaders));
            request.put("method", input.method.toUpperCase());
            request.put("url", input.url);
            extras.put("request", request);
        } catch (JSONException e) {
            PGLog.logx(LOG_TAG, "Failed adding request to extras", e);
        }

        try {
            // opt returns null when the key is absent, so no user_info key is written then.
            Object userInfo = input.response.opt("user_info");
            if (userInfo != null) {
                extras.put("user_info", userInfo);
            }
        } catch (JSONException je) {
            PGLog.logx(LOG_TAG, "Failed adding user_info to extras", je);
        }

        return extras;
    }

    /**
     * Incremented for each response file so that temp file names do not repeat within the process.
     */
    private static int tempId = 0;
    /**
     * Stores a result and removes the request. The response file is named with the finish time in
     * ms, for example 1234567_req.json. It is written before the request file is deleted, so a
     * crash between the two steps leaves the request in place to be sent again rather than losing
     * it.
     */
    private static void writeResponse(File requestFile,
                                      long requestTime,
                                      int statusCode, String error,
                                      byte[] data,
                                      Map<String, String> headers,
                                      JSONObject extras)
    {
        // The ms value names the file; the value stored inside the file is this value divided by
        // 1000, in seconds.
        long finishTime = System.currentTimeMillis();

        ResponseData response = new ResponseData(requestTime,
                                                 finishTime/1000, // seconds since epoch
                                                 statusCode,
                                                 error,
                                                 data,
                                                 headers,
                                                 extras);

        File responseFile = new File(getResponsesDir(),
                                     finishTime + "_" + requestFile.getName());
        response.toFile(responseFile);

        if (!FileUtils.deleteQuietly(requestFile)) {
            PGLog.logf(LOG_TAG, "ERROR - Failed to delete request %s", requestFile.getAbsolutePath());
        }

        // Signals consumers that a new response file is available.
        PGDHttpServiceBridge.notifyResponsesAvailable();
    }

    /**
     * Schedules a trigger at a wall-clock time in ms. The intent and request code are the same on
     * every call, so each call replaces the previous alarm, and RTC does not wake a sleeping
     * device.
     */
    private static void requestTriggerAtTime(long when) {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent,
                PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        }

        alarm.set(AlarmManager.RTC, when, pendingIntent);
    }

    /**
     * Manages a second, independent alarm. The extra category makes its intent differ from
     * requestTriggerAtTime's, so the two alarms do not replace each other. Any existing deadman
     * alarm is cancelled first; a delay of 0 or less only cancels.
     */
    public static void setDeadmanSwitch(long delayMillisecs) {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(
                getContext(),
                0,
                new Intent(getContext(), JsonHttpService.class).addCategory("trigger.category.DEADMAN_SWITCH").setAction(ACTION_TRIGGER),
                PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(
                    getContext(),
                    0,
                    new Intent(getContext(), JsonHttpService.class).addCategory("trigger.category.DEADMAN_SWITCH").setAction(ACTION_TRIGGER),
                    0);
        }

        alarm.cancel(pendingIntent);

        if (delayMillisecs > 0) {
            // ELAPSED_REALTIME counts from boot, so wall-clock changes do not move this deadline.
            alarm.set(AlarmManager.ELAPSED_REALTIME,
                      SystemClock.elapsedRealtime() + delayMillisecs,
                      pendingIntent);
        }
    }

    /**
     * Starts a pass now and arms the deadman alarm for 5 seconds. The alarm covers a broadcast
     * whose pass returned early because the lock was held.
     */
    public static void trigger() {
        getContext().sendBroadcast(new Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER));

        // reset the deadman switch
        setDeadmanSwitch(5 * 1000);
    }

    /**
     * Full parse of a request file at send time. It is kept apart from PendingRequest, which reads
     * only the fields needed for scheduling.
     */
    private static class RequestData {
        public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".RequestData";

        public final PendingRequest pendingRequest;

        public final String method;
        public final String url;
        public final byte[] body;
        public final Map<String, String> headers;
        public final JSONObject response;

        private RequestData(PendingRequest pendingRequest) throws IOException, JSONException, HttpRequestException {
            this.pendingRequest = pendingRequest;

            // A file without a "request" object throws JSONException here, which readRequestData
            // maps to -10.
            JSONObject rawData = new JSONObject(FileUtils.readFileToString(pendingRequest.file));

            JSONObject request = rawData.getJSONObject("request");

            try {
                this.method = request.getString("method");
            } catch (JSONException e) {
                throw new HttpRequestException(ERROR_MISSING_METHOD, "Missing method", e);
            }

            try {
                this.url = request.getString("url");
            } catch (JSONException e) {
                throw new HttpRequestException(ERROR_MISSING_URL, "Missing url", e);
            }

            // The method is matched case-insensitively, so "post" is accepted. It is stored as
            // written, and getResponseExtras upper-cases it.
            if ("POST".equalsIgnoreCase(method)) {
                if (!request.has("body")) {
                    // post must have body
                    throw new HttpRequestException(ERROR_POST_BODY_MISSING, "POST request must contain 'body'");
                }

                try {
                    // Base64.decode throws IllegalArgumentException on bad input. The catch turns
                    // that, or any other failure here, into -22.
                    this.body = Base64.decode(request.getString("body"), Base64.DEFAULT);
                } catch (Throwable t) {
                    // invalid body
                    throw new HttpRequestException(ERROR_POST_BODY_MALFORMED, "Malformed body: " + t);
                }

                if (this.body == null) {
                    throw new HttpRequestException(ERROR_POST_BODY_MALFORMED, "Malformed body resulted in null");
                }
            }
            else {
                this.body = null;
                // Any method other than GET or POST, PUT for example, is rejected with -20.
                if ("GET".equalsIgnoreCase(method)) {
                    if (request.has("body")) {
                        // GET requests should not have the body
                        throw new HttpRequestException(ERROR_POST_BODY_UNEXPECTED, "GET request should not contain 'body'");
                    }
                }
                else {
                    // invalid method
                    throw new HttpRequestException(ERROR_INVALID_METHOD, "Unknown HTTP method: " + method);
                }
            }

            try {
                // An HttpRequestException from parseHeaders is rethrown unchanged to keep its
                // message. Any other failure is wrapped with the same -12 code.
                this.headers = parseHeaders(request.optJSONObject("headers"));
            }
            catch (HttpRequestException e) {
                throw e;
            }
            catch (Exception e) {
                // log malformed headers
                throw new HttpRequestException(ERROR_MALFORMED_HEADERS, "Malformed headers", e);
            }

            // An absent "response" object becomes an empty one, so getResponseExtras can call opt
            // on it without a null check.
            this.response = parseResponse(rawData.optJSONObject("response"));
        }

        private JSONObject parseResponse(JSONObject original) {
            if (original == null) {
                return new JSONObject();
            }

            return original;
        }

        /**
         * A value that getString cannot return raises -12 naming the key. The result cannot be
         * modified, and an absent headers object gives an empty map.
         */
        private Map<String, String> parseHeaders(JSONObject rawHeaders) throws HttpRequestException {
            if (rawHeaders == null) {
                return new HashMap<String, String>(0);
            }

            Map<String, String> result = new HashMap<String, String>(rawHeaders.length());

            for (Iterator<String> iterator = rawHeaders.keys(); iterator.hasNext(); ) {
                String k = iterator.next();
                try {
                    result.put(k, rawHeaders.getString(k));
                } catch (JSONException e) {
                    throw new HttpRequestException(ERROR_MALFORMED_HEADERS,
                                                   "Invalid value for header key: " + k, e);
                }
            }

            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * The message starts with the code, for example "-30: Failed when executing request: ...".
     * Response files store this whole message as their "error" string.
     */
    private static class HttpRequestException extends Exception {
        private int errorCode = 0;
        public HttpRequestException(int code, String msg, Throwable cause) {
            super(code + ": " + msg, cause);
            this.errorCode = code;
        }

        public HttpRequestException(int code, String msg) {
            super(code + ": " + msg);
            this.errorCode = code;
        }

        public int getErrorCode() { return this.errorCode; }
    }

    /**
     * Scheduling view of one request file. requestTime, retryTime, deliveryDelay, timeToLive and
     * retryDelay are in seconds; lastModified is the file's ms timestamp and is used for cache
     * checks.
     */
    private static class PendingRequest {
        public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".PendingRequest";

        public final File file;
        public final long lastModified;

        public final long requestTime;
        public final int retryCount;
        public final long retryTime;
        private final int deliveryDelay;
        private final int timeToLive;
        private final boolean retryOnExpire;
        private final int maxRetries;
        private final int retryDelay; // retry delay should be in seconds
        private final String sequenceName;
        private final boolean shouldBlockStartup;
        private final int priority;

        /** Creates a fake PendingRequest to represent when the next event should occur */
        private PendingRequest(long when) {
            this.file = null;
            this.lastModified = 0;

            this.requestTime = when;
            this.retryCount = 0;
            this.retryTime = -1;
            this.deliveryDelay = 0;
            this.timeToLive = 0;
            this.retryOnExpire = false;
            this.maxRetries = 0;
            this.retryDelay = 5 * 60;
            this.sequenceName = null;
            this.shouldBlockStartup = false;
            this.priority = 0;
        }

        /** Throws an exception if there were problems reading the pending request */
        private PendingRequest(File file) throws IOException, JSONException {
            this.file = file;
            lastModified = file.lastModified();

            JSONObject reqData = new JSONObject(FileUtils.readFileToString(file));
            requestTime = reqData.getLong("requestTime");
            JSONObject options = reqData.optJSONObject("options");

            if (options == null) {
                options = new JSONObject();
            }

            this.deliveryDelay = options.optInt("deliveryDelay", 0);
            this.timeToLive = options.optInt("timeToLive", 0);
            this.retryOnExpire = options.optBoolean("retryOnExpire", false);
            this.maxRetries = options.optInt("maxRetries", 0);
            this.retryDelay = options.optInt("retryDelay", 5 * 60);
            // The null fallback means a missing sequenceName leaves the request outside any
            // sequence.
            this.sequenceName = options.optString("sequenceName", null);
            this.shouldBlockStartup = options.optBoolean("shouldBlockStartup", false);
            this.priority = options.optInt("priority", 0);

            if (this.retryOnExpire) {
                PGLog.logf(LOG_TAG,
                           "attempting to use retry on expire functionality" +
                           " which is not yet supported! Someone should write it!");
            }

            // only do retry stuff if maxRetries is set to something.
            RetryData retry = null;
            // The retry file is read only when retries are allowed. Reading deletes it, so from
            // then on the retry state lives only in this cached object.
            if (maxRetries > 0) {
                retry = readAndDeleteRetryData();
            }

            if (retry != null) {
                this.retryCount = retry.retryCount;
                this.retryTime = retry.retryTime;
            }
            else {
                this.retryCount = 0;
                this.retryTime = -1L;
            }
        }

        /**
         * Returns null instead of throwing, so refreshPendingRequestCache can simply skip
         * unreadable files.
         */
        public static PendingRequest fromFile(File file) {
            try {
                return new PendingRequest(file);
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "PendingRequest.fromFile()", e);
                return null;
            } catch (JSONException e) {
                // malformed request
                PGLog.logx(LOG_TAG, "PendingRequest.fromFile() got a jsonException", e);
                // requestTime -1 marks a response whose request time could not be read. Writing it
                // deletes the malformed file.
                writeResponse(file,
                              -1, /*requestTime*/
                              ERROR_MALFORMED_REQUEST_FILE,
                              "Malformed request: " + e,
                              null, null, null);
                return null;
            }
        }

        /**
         * Maps read failures onto codes: IO errors to -11 and JSON parse errors to -10.
         */
        public RequestData readRequestData() throws HttpRequestException {
            try {
                return new RequestData(this);
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "PendingRequest.readRequestData()", e);
                throw new HttpRequestException(ERROR_REREADING_REQUEST_FILE, "IO Error when re-reading request", e);
            } catch (JSONException e) {
                throw new HttpRequestException(ERROR_MALFORMED_REQUEST_FILE, "Malformed request: JSON Parse error", e);
            }
        }

        /**
         * Example: Requests/abc.json gets Requests/abc.json.jretry in the same directory.
         */
        private File getRetryFile() {
            return new File(file.getParentFile(), file.getName() + ".jretry");
        }

        private RetryData readAndDeleteRetryData() {
            File retryFile = getRetryFile();
            if (!retryFile.exists()) {
                return null;
            }

            RetryData retry = RetryData.fromFile(retryFile);
            FileUtils.deleteQuietly(retryFile);

            return retry;
        }

        /** Writes the retry data for this request, scheduling the next attempt
         * with an exponential backoff.
         * Returns true if the retry data was written. */
        public boolean writeRetryData() {
            // Backoff is retryDelay * 2^retryCount. With retryDelay 300: 300 s after the first
            // failure, 600 s after the second, then 1200 s. The exponent is capped at 32, and 2^32
            // fits in a long.
            int numRetries = retryCount + 1;

            long delay = (long)(Math.pow(2, Math.min(retryCount, 32))); // limit to 32 to avoid overflow
            long time = (System.currentTimeMillis() / 1000);
            long retry = time + (delay * retryDelay);

            PGLog.logf(LOG_TAG, "RETRY request queued: '%s' count: %d time: %d", file.getName(), numRetries, retry);

            // this `pendingRequestCache` is cached, which needs to be updated because of this operation
            pendingRequestCache.remove(file.getName());

            // Returns false if the retry file could not be written, and sendRequest then writes
            // the error response instead.
            return new RetryData(numRetries, retry).toFile(getRetryFile());
        }
    }

    /**
     * Retry state kept in a side file, since a request file is never rewritten.
     */
    private static class RetryData {
        public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".RetryData";

        public final int retryCount;
        public final long retryTime;

        private RetryData(int retryCount, long retryTime) {
            this.retryCount = retryCount;
            this.retryTime = retryTime;
        }

        /**
         * Both keys are required. fromFile turns a missing key or unreadable file into null, and
         * the request then starts again at retryCount 0.
         */
        private RetryData(File retryFile) throws IOException, JSONException {
            JSONObject data = new JSONObject(FileUtils.readFileToString(retryFile));
            this.retryCount = data.getInt("retryCount");
            this.retryTime = data.getLong("retryTime");
        }

        private static RetryData fromFile(File file) {
            try {
                return new RetryData(file);
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "RetryData.fromFile(" + file.getAbsolutePath() + ")", e);
                return null;
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "RetryData.fromFile() got a jsonException", e);
                return null;
            }
        }

        /**
         * On a write failure the partial file is deleted, so a later read does not find truncated
         * retry data.
         */
        private boolean toFile(File retryFile) {
            JSONObject data = new JSONObject();

            try {
                data.put("retryCount", retryCount);
                data.put("retryTime", retryTime);
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "RetryData.toFile() got a jsonException", e);
                return false;
            }

            try {
                FileUtils.writeStringToFile(retryFile, data.toString());
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "RetryData.toFile(" + retryFile.getAbsolutePath() + ")", e);
                FileUtils.deleteQuietly(retryFile);
                return false;
            }

            return true;
        }
    }

    /**
     * Absent error, data or headers become JSONObject.NULL, so those keys are always written and
     * hold either a value or JSON null.
     */
    private static class ResponseData {
        public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".ResponseData";

        public final long requestTime;
        public final long finishTime;
        public final int statusCode;
        public final Object error;
        public final Object data; // base64 encoded
        public final Object headers;
        public final JSONObject extras;

        private ResponseData(long requestTime, long finishTime, int statusCode, String error, byte[] data, Map<String, String> headers, JSONObject extras) {
            this.requestTime = requestTime;
            this.finishTime = finishTime;
            this.statusCode = statusCode;
            this.error = error == null ? JSONObject.NULL : error;
            // base64 encode the data using `NO_WRAP`
            this.data = data == null ? JSONObject.NULL : Base64.encodeToString(data, Base64.NO_WRAP);
            this.headers = headers == null ? JSONObject.NULL : new JSONObject(headers);

            this.extras = extras;
        }

        /**
         * Starts from a copy of extras made through toString, which leaves the caller's object
         * unchanged. The fixed keys written after it replace any same-named keys in extras.
         */
        private void toFile(File file) {
            JSONObject data;
            try {
                if (extras == null) {
                    data = new JSONObject();
                }
                else {
                    data = new JSONObject(extras.toString());
                }


                data.put("version", 1);
                data.put("requestTime", requestTime);
                data.put("finishTime", finishTime);
                data.put("statusCode", statusCode);
                data.put("error", error);
                data.put("data", this.data);
                data.put("headers", headers);

                // Guarantees a "request" key even for the error paths that pass no extras.
                if (!data.has("request")) {
                    data.put("request", JSONObject.NULL);
                }
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "ResponseData.toFile() got a jsonException", e);
                // After a JSON failure an empty object is written, so the response file still
                // exists and the request file can still be deleted.
                data = new JSONObject();
            }

            // since these files are produced, and consumed in different processes,
            // and to maintain an `atomic` write to the filesystem,
            // write the file contents to a temp file, then rename.
            File temp = new File(file.getParentFile(),
                                 file.getName() + ".jtemp" + (++tempId));

            try {
                FileUtils.writeStringToFile(temp, data.toString());
                FileUtils.moveFile(temp, file);
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "ResponseData.toFile(" + file.getAbsolutePath() + ")", e);
                FileUtils.deleteQuietly(temp);
            }
        }
    }
}
