/*
 * Runs JsonHttpService end to end. Tests write request JSON files into JsonHttpService/Requests,
 * call triggerHttpService, and read response files named "<finish millis>_<request name>" from
 * JsonHttpService/Responses. A loopback HttpServer records each request's method, path, body,
 * User-Agent and X-Game header in seen and answers "hello", or one byte over 4 MiB for /big.
 * pass() delivers the trigger on the main looper and waits for the service's worker threads;
 * drain() repeats that until nothing is queued. Individual tests cover error codes, ordering,
 * sequences, delays, retry backoff and the RTC alarms set for waiting requests.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.drarovex.activity.VerdeActivity;
import com.sun.net.httpserver.HttpServer;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpServiceTest {
    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server's handler threads append to it while the test reads it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private File requests, responses;
    private long now;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base uses the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + new String(in, StandardCharsets.UTF_8)
                    + " " + ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("X-Game"));
            // /big returns 4 * 1024 * 1024 + 1 bytes, one byte past 4 MiB; it is the request
            // expected to fail with -40.
            byte[] out = ex.getRequestURI().getPath().equals("/big") ? new byte[4 * 1024 * 1024 + 1] : "hello".getBytes();
            ex.getResponseHeaders().add("Reply", "yes");
            ex.sendResponseHeaders(200, out.length);
            // Exceptions while writing the body are swallowed, so a client that stops reading does
            // not make the handler throw.
            try (OutputStream os = ex.getResponseBody()) { os.write(out); } catch (Exception ignored) { }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Application app = RuntimeEnvironment.getApplication();
        // These ANDROID_ID and SERIAL values appear in the expected User-Agent as
        // android_id=a1b2c3d4 android_serial=SER42.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
        Robolectric.buildActivity(VerdeActivity.class).setup();
        // An empty pendingRequestCache keeps static state from earlier tests out of this one.
        ReflectionHelpers.setStaticField(JsonHttpService.class, "pendingRequestCache", new HashMap<>());
        // What the engine does: hand over its context and bridge object, then queue request files.
        PGDHttpServiceBridge.setContext(app);
        PGDHttpServiceBridge.setSingleton(new PGDHttpServiceBridge());
        requests = new File(app.getFilesDir(), "JsonHttpService/Requests");
        responses = new File(app.getFilesDir(), "JsonHttpService/Responses");
        requests.mkdirs();
        responses.mkdirs();
        // Epoch seconds, the unit of requestTime and retryTime; alarm times are compared in
        // milliseconds, for example (now + 100) * 1000.
        now = System.currentTimeMillis() / 1000;
        Engine.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Draining first means no worker still talks to the server or writes files after it stops.
        drain();
        server.stop(0);
    }

    /** Delivers the queued trigger broadcasts and waits for the worker threads they start. */
    private void pass() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Worker threads are recognised as threads whose class is nested in JsonHttpService; the
        // loop waits until none is alive.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getEnclosingClass() == JsonHttpService.class && t.isAlive())) {
            Thread.sleep(10);
        }
    }

    /** Runs passes until none runs and no trigger is queued. */
    private void drain() throws Exception {
        // A pass can queue another trigger, so passes repeat until the looper is idle afterward.
        do pass(); while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void request(String name, String request, String options, long time) throws Exception {
        // Wraps the request and its optional options with requestTime; request("a.json", "{}",
        // null, 100) writes {"requestTime":100,"request":{}}.
        String json = "{\"requestTime\":" + time + ",\"request\":" + request
                + (options == null ? "" : ",\"options\":" + options) + "}";
        FileUtils.writeStringToFile(new File(requests, name), json, StandardCharsets.UTF_8);
    }

    private JSONObject response(String name) throws Exception {
        // Matches on the "_" + name suffix because the prefix is the finish time; exactly one file
        // must match.
        File[] found = responses.listFiles((d, n) -> n.endsWith("_" + name));
        assertEquals(name, 1, found.length);
        return new JSONObject(FileUtils.readFileToString(found[0], StandardCharsets.UTF_8));
    }

    private List<Long> rtcAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService("alarm"));
        // Only RTC alarms are kept, as trigger times in milliseconds.
        return alarms.getScheduledAlarms().stream().filter(a -> a.getType() == AlarmManager.RTC)
                .map(a -> a.getTriggerAtMs()).collect(Collectors.toList());
    }

    /** A GET to a loopback port that nothing listens on. */
    private static String refused() throws Exception {
        // The socket is bound only to pick a free port and is closed when try ends, so nothing
        // listens on that port afterward.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:" + s.getLocalPort() + "/\"}";
        }
    }

    private static String b64(String s) {
        // NO_WRAP gives a single line with no line breaks, the form compared with the response's
        // data field.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void queuedGetIsAnsweredWithAResponseFileAndTheEngineIsTold() throws Exception {
        String url = base + "/get";
        // The lowercase "get" is sent as GET with the given X-Game header; the extra "response"
        // object's user_info is copied into the response file.
        request("get.json", "{\"method\":\"get\",\"url\":\"" + url + "\",\"headers\":{\"X-Game\":\"1\"}}"
                + ",\"response\":{\"user_info\":{\"k\":\"v\"}}", null, now);
        long before = System.currentTimeMillis();
        PGDHttpServiceBridge.triggerHttpService();
        drain();

        String agent = "JsonHttpService; com.vallalix.android.dragon/980011 android_id=a1b2c3d4 android_serial=SER42; gzip";
        // The two spaces surround the empty request body.
        assertEquals(Collections.singletonList("GET /get  " + agent + " 1"), seen);
        File[] files = responses.listFiles();
        assertEquals(1, files.length);
        // The file-name prefix is the finish time in milliseconds, which must fall within the
        // test's own clock readings.
        long finish = Long.parseLong(files[0].getName().replace("_get.json", ""));
        assertTrue(finish >= before && finish <= System.currentTimeMillis());
        JSONObject r = response("get.json");
        assertEquals(200, r.getInt("statusCode"));
        assertEquals(b64("hello"), r.getString("data"));
        assertEquals("yes", r.getJSONObject("headers").getString("Reply"));
        assertEquals(now, r.getLong("requestTime"));
        JSONObject sent = r.getJSONObject("request");
        assertEquals("GET", sent.getString("method"));
        assertEquals(url, sent.getString("url"));
        assertEquals(agent, sent.getJSONObject("headers").getString("User-Agent"));
        assertEquals("1", sent.getJSONObject("headers").getString("X-Game"));
        assertEquals("v", r.getJSONObject("user_info").getString("k"));
        // The request file is removed once it is answered.
        assertFalse(new File(requests, "get.json").exists());
        assertTrue(Engine.calls.contains("PGDHttpServiceBridge.onResponsesAvailable()"));
    }

    @Test
    public void badRequestsAreAnsweredWithTheirErrorCodes() throws Exception {
        String get = "\"method\":\"GET\",\"url\":\"" + base + "/x\"";
        request("nomethod.json", "{\"url\":\"" + base + "\"}", null, now);
        request("nourl.json", "{\"method\":\"GET\"}", null, now);
        request("put.json", "{\"method\":\"PUT\",\"url\":\"" + base + "\"}", null, now);
        request("nobody.json", "{\"method\":\"POST\",\"url\":\"" + base + "\"}", null, now);
        request("getbody.json", "{" + get + ",\"body\":\"" + b64("x") + "\"}", null, now);
        request("expired.json", "{" + get + "}", "{\"timeToLive\":10}", now - 100);
        request("refused.json", refused(), null, now);
        request("big.json", "{\"method\":\"GET\",\"url\":\"" + base + "/big\"}", null, now);
        // A truncated JSON file that cannot be parsed.
        FileUtils.writeStringToFile(new File(requests, "broken.json"), "{\"requestTime\":", StandardCharsets.UTF_8);
        request("badurl.json", "{\"method\":\"GET\",\"url\":\"http://a b/\"}", null, now);
        request("nohost.json", "{\"method\":\"GET\",\"url\":\"example.com/x\"}", null, now);
        PGDHttpServiceBridge.triggerHttpService();
        drain();

        // Each pair names a request file and the statusCode its response must carry.
        String[][] expected = {{"nomethod", "-16"}, {"nourl", "-15"}, {"put", "-20"}, {"nobody", "-21"},
                {"getbody", "-23"}, {"expired", "-1"}, {"refused", "-30"}, {"big", "-40"}, {"broken", "-10"},
                {"badurl", "-10"}, {"nohost", "-10"}};
        for (String[] e : expected) {
            JSONObject r = response(e[0] + ".json");
            assertEquals(e[0], Integer.parseInt(e[1]), r.getInt("statusCode"));
            assertFalse(r.isNull("error"));
            assertTrue(r.isNull("data"));
        }
        // Every request file is consumed, including those answered with an error.
        assertEquals(0, requests.list().length);
        // Nothing was sent for a request that was refused before sending.
        assertEquals(1, seen.size());
    }

    @Test
    public void higherPriorityThenEarlierTimeGoesFirstAndSequencesWait() throws Exception {
        // Each row holds name, priority, age in seconds, and extra options. Expected order: hi2
        // before hi1 (same priority, hi2 is older), then lo. s2 has priority 9 but is sent after
        // s1 in sequence s, and "later" is not sent at all because of its deliveryDelay.
        String[][] queue = {{"lo", "0", "50", ""}, {"hi1", "5", "10", ""}, {"hi2", "5", "20", ""},
                {"s1", "0", "40", ",\"sequenceName\":\"s\""}, {"s2", "9", "30", ",\"sequenceName\":\"s\""},
                {"later", "9", "0", ",\"deliveryDelay\":100"}};
        for (String[] q : queue) {
            request(q[0] + ".json", "{\"method\":\"POST\",\"url\":\"" + base + "/" + q[0] + "\",\"body\":\"" + b64(q[0]) + "\"}",
                    "{\"priority\":" + q[1] + q[3] + "}", now - Long.parseLong(q[2]));
        }
        PGDHttpServiceBridge.triggerHttpService();
        drain();

        // Keeps the path and body of each recorded request.
        List<String> order = seen.stream().map(s -> s.split(" ")[1] + " " + s.split(" ")[2]).collect(Collectors.toList());
        assertEquals(List.of("/hi2 hi2", "/hi1 hi1", "/lo lo", "/s1 s1", "/s2 s2"), order);
        assertEquals("POST", response("s2.json").getJSONObject("request").getString("method"));
        // The delayed request waits, and an alarm is set for its delivery time.
        assertTrue(new File(requests, "later.json").exists());
        // The only RTC alarm is at the delayed request's delivery time, (now + 100) * 1000 ms.
        assertEquals(List.of((now + 100) * 1000), rtcAlarms());
    }

    @Test
    public void failedRequestsRetryWithDoublingBackoffThenFail() throws Exception {
        String refused = refused();
        request("again.json", refused, "{\"maxRetries\":3,\"retryDelay\":100,\"priority\":1}", now);
        request("last.json", refused, "{\"maxRetries\":2,\"retryDelay\":100}", now);
        // Both already failed twice; their backoff time has passed.
        String twice = "{\"retryCount\":2,\"retryTime\":" + (now - 1) + "}";
        // The ".jretry" files beside each request hold the retry count and the next retry time.
        FileUtils.writeStringToFile(new File(requests, "again.json.jretry"), twice, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(requests, "last.json.jretry"), twice, StandardCharsets.UTF_8);

        // One pass: the retry is written, the request is kept and nothing is answered.
        long before = System.currentTimeMillis() / 1000;
        PGDHttpServiceBridge.triggerHttpService();
        pass();
        File retry = new File(requests, "again.json.jretry");
        assertEquals(0, responses.list().length);
        JSONObject r = new JSONObject(FileUtils.readFileToString(retry, StandardCharsets.UTF_8));
        assertEquals(3, r.getInt("retryCount"));
        long at = r.getLong("retryTime");
        // Count 2 rises to 3, and the next retry is 100 doubled twice, 400 s after the pass.
        assertTrue(at >= before + 400 && at <= System.currentTimeMillis() / 1000 + 400);

        drain();
        // last.json, whose retries (maxRetries 2) are used up, is answered with -30, while
        // again.json stays queued.
        assertEquals(-30, response("last.json").getInt("statusCode"));
        assertTrue(new File(requests, "again.json").exists());
        assertEquals(1, responses.list().length);
        // The alarm is set for again.json's retry time in milliseconds.
        assertEquals(List.of(at * 1000), rtcAlarms());
    }

    /** Triggers a pass, answers its request on a plain socket with reply (none if null) and says whether the client then closed it. */
    private boolean serve(ServerSocket s, String reply) throws Exception {
        PGDHttpServiceBridge.triggerHttpService();
        shadowOf(Looper.getMainLooper()).idle();
        try (Socket c = s.accept()) {
            // 40 s is longer than the 30 s the client waits in the stall case, so the client gives
            // up first.
            c.setSoTimeout(40 * 1000);
            InputStream in = c.getInputStream();
            // Reads byte by byte until the blank line that ends the request headers.
            for (String got = ""; !got.endsWith("\r\n\r\n"); ) got += (char) in.read();
            if (reply != null) c.getOutputStream().write(reply.getBytes());
            // -1 means the client closed the connection after the reply or after its own timeout.
            return in.read() == -1;
        } catch (SocketTimeoutException e) {
            s.close(); // the client's retries are refused
            return false;
        } finally {
            // Draining in finally lets the response file be written before the next request is
            // queued.
            drain();
        }
    }

    @Test
    public void bodilessAnswersAreStoredAndEachConnectionIsClosedEvenWhenTheServerStalls() throws Exception {
        // Backlog 1 and a single accept per serve call, so each request is answered on its own
        // connection.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String get = "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:" + s.getLocalPort() + "/\"}";
            request("none.json", get, null, now);
            // A 204 with no body is stored with data "".
            assertTrue(serve(s, "HTTP/1.1 204 No Content\r\n\r\n"));
            request("ok.json", get, null, now);
            assertTrue(serve(s, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"));
            // The server never answers: after 30 s the wait fails and the connection is dropped.
            request("stall.json", get, null, now);
            // With no reply, the client still closes the connection after its wait fails.
            assertTrue(serve(s, null));
        }
        assertEquals(204, response("none.json").getInt("statusCode"));
        assertEquals("", response("none.json").getString("data"));
        assertEquals(b64("ok"), response("ok.json").getString("data"));
        // The stalled request is answered with -30, the same code as a refused connection.
        assertEquals(-30, response("stall.json").getInt("statusCode"));
    }
}
