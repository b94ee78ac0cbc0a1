/*
 * Runs the engine's HTTP requests through the HTTP feature against a local MockWebServer, with one
 * Call per request. The feature reports progress to the Call as numbered state pairs. It passes
 * the body in chunks along with the result code and ETag, asks the Call for upload chunks, and
 * ends every request with onRequestFinished, which releases send's latch. An asynchronous request
 * returns null from sendRequest and answers on other threads, while a synchronous one returns the
 * body. The traffic counter is a shared instance, so it is read before a request and only its
 * growth is compared.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.clazz.UploadData;
import com.brilabex.aura.feature.http.HttpRequestHelper;
import com.brilabex.aura.feature.http.LowHttpFeature;
import com.brilabex.aura.feature.http.TrafficCounter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The engine's HTTP requests, run by the HTTP feature against a local server; what they bring
 * reaches the engine's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFeatureTest {
    private final MockWebServer server = new MockWebServer();
    private final LowHttpFeature http = new Features(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())).getHttpFeature();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The engine's side of one request. */
    private class Call implements LowHttpFeature.IHttpCallback {
        /**
         * The log is written from the feature's threads while the test reads it, so it is a
         * copy-on-write list.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final Queue<String> uploads = new ArrayDeque<>();
        final CountDownLatch done = new CountDownLatch(1);
        Runnable onConnected = null;
        int chunks = 0;

        @Override
        public void updateState(int id, int note, int subnote) {
            log.add(note + "," + subnote);
            // The state pair 3,0 is where a test that sets onConnected cancels the request or
            // shuts the feature down while the body is still arriving.
            if (note == 3 && subnote == 0 && onConnected != null)
                onConnected.run();
        }

        @Override
        public synchronized void onReceive(int id, byte[] bytes, int len) {
            data.write(bytes, 0, len);
            chunks++;
        }

        @Override
        public boolean getUploadData(int id, UploadData out) {
            String chunk = uploads.poll();
            // Each poll hands over one chunk and marks it as the last when the queue is then
            // empty. An empty queue answers false, meaning the engine has no more data.
            if (chunk != null)
                out.set(chunk.getBytes(), chunk.length(), uploads.isEmpty());
            return chunk != null;
        }

        @Override
        public void setResultCode(int id, int code) {
            log.add("code " + code);
        }

        @Override
        public void setEtag(int id, String etag) {
            log.add("etag " + etag);
        }

        @Override
        public void onRequestFinished(int id) {
            log.add("finished");
            done.countDown();
        }

        /**
         * Sends asynchronously, so sendRequest must return null, and then waits up to 10 s for
         * onRequestFinished.
         */
        Call send(HttpRequestHelper request) throws InterruptedException {
            assertNull(http.sendRequest(request, this));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private String host() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private HttpRequestHelper request(int id, int method, String script, int flags) {
        // The id is passed both as the first and as the last argument, with a null body.
        return new HttpRequestHelper(id, method, host(), script, null, flags, id);
    }

    @Test
    public void asyncGetSendsHeadersAndGetsGzippedDataEtagAndCountsTraffic() throws Exception {
        Buffer gzipped = new Buffer();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped.outputStream())) {
            gzip.write("tile data".getBytes());
        }
        // The compressed size is taken now, before the server consumes the buffer, and it is the
        // amount the traffic counter must grow by.
        long size = gzipped.size();
        // the JVM's connection keys headers as sent, Android's ignore their case
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setHeader("Etag", "\"v1\"").setBody(gzipped));
        HttpRequestHelper request = request(1, 1, "tiles", HttpRequestHelper.FLAG_PACKED);
        request.getVariables().add(new HttpRequestHelper.Variable("z", "3"));
        request.getHeaderVariables().add(new HttpRequestHelper.Variable("X-Key", "k1"));
        long traffic = TrafficCounter.getInstance().getBytes(1);

        Call call = new Call().send(request);
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET /tiles?z=3 HTTP/1.1", sent.getRequestLine());
        assertEquals("k1", sent.getHeader("X-Key"));
        assertEquals("gzip", sent.getHeader("Accept-Encoding"));
        assertEquals("tile data", call.data.toString());
        // The callback sees the states 0,0, 1,0 and 3,0, then the code and the ETag, then 5,0 and
        // finished, in that order, and the body arrives unpacked.
        assertEquals(Arrays.asList("0,0", "1,0", "3,0", "code 200", "etag \"v1\"", "5,0", "finished"), call.log);
        // counted after the engine has been told the request finished
        NaviScreen.waitFor("the counted bytes", () -> TrafficCounter.getInstance().getBytes(1) - traffic == size);
    }

    @Test
    public void syncPostAnswersWithTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpRequestHelper request = new HttpRequestHelper(2, 2, host(), "/form", "&b=2", HttpRequestHelper.FLAG_SYNCHRONOUS, 7);
        request.getVariables().add(new HttpRequestHelper.Variable("a", "1"));
        // A synchronous POST returns the body from sendRequest itself. The form variables come
        // first and the extra body text is appended after them, giving a=1&b=2.
        assertEquals("ok", http.sendRequest(request, new Call()));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST /form HTTP/1.1", sent.getRequestLine());
        assertEquals("a=1&b=2", sent.getBody().readUtf8());
    }

    @Test
    public void binaryPutUploadsChunksAndDownloadsInChunks() throws Exception {
        char[] body = new char[5000];
        Arrays.fill(body, 'x');
        server.enqueue(new MockResponse().setBody(new String(body)));
        Call call = new Call();
        call.uploads.addAll(Arrays.asList("ab", "cd"));
        // The two upload chunks ab and cd are sent as one body, and the 5000-byte answer arrives
        // in more than one chunk.
        call.send(request(3, 3, "/upload", HttpRequestHelper.FLAG_BINARY_SENDER | HttpRequestHelper.FLAG_BINARY_RECEIVER));
        RecordedRequest sent = server.takeRequest();
        assertEquals("PUT /upload HTTP/1.1", sent.getRequestLine());
        assertEquals("abcd", sent.getBody().readUtf8());
        assertEquals(new String(body), call.data.toString());
        assertTrue(call.chunks > 1);
    }

    @Test
    public void failuresReachTheEngine() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("none"));
        List<String> log = new Call().send(request(4, 1, "/missing", 0)).log;
        // A 404 is reported both as the code and as the state 5,404, yet the request still ends
        // with 5,1.
        assertTrue(log.contains("code 404") && log.contains("5,404"));
        assertEquals("5,1", last(log));

        // a gzipped body cut off before its end
        Buffer gzipped = new Buffer();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped.outputStream())) {
            gzip.write("tile data".getBytes());
        }
        // Dropping the last 4 bytes of the gzip stream breaks its end, so the request reports 3,5,
        // ends with 5,1 and passes on none of the data.
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(gzipped.readByteArray(gzipped.size() - 4))));
        Call cut = new Call().send(request(7, 1, "/tiles", HttpRequestHelper.FLAG_PACKED));
        assertTrue(cut.log.contains("3,5"));
        assertEquals("5,1", last(cut.log));
        assertEquals(0, cut.data.size());

        // the engine has no more data for the upload
        log = new Call().send(request(5, 2, "/upload", HttpRequestHelper.FLAG_BINARY_SENDER)).log;
        // With no upload chunks queued, the first getUploadData answers false, and the log shows
        // 2,7 and 5,1 after 0,0.
        assertEquals(Arrays.asList("0,0", "2,7", "5,1", "finished"), log);

        HttpRequestHelper refused = request(6, 1, "/", 0);
        // The server is shut down after the URL is built, so the connection fails and the log
        // holds 6,1.
        server.shutdown();
        log = new Call().send(refused).log;
        assertTrue(log.contains("6,1"));
        assertEquals("5,1", last(log));
    }

    @Test
    public void cancelAndShutdownStopRunningRequests() throws Exception {
        // Both answers drip one byte per second, so each request is still running when 3,0
        // triggers its stop.
        server.enqueue(new MockResponse().setBody("slow").throttleBody(1, 1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("slow").throttleBody(1, 1, TimeUnit.SECONDS));
        Call cancelled = new Call();
        cancelled.onConnected = () -> http.cancelRequest(8);
        // Cancelling by the request's id and shutting down the whole feature both end with 6,0
        // before finished.
        assertEquals("6,0", last(cancelled.send(request(8, 1, "/", 0)).log));
        Call stopped = new Call();
        stopped.onConnected = http::shutdown;
        assertEquals("6,0", last(stopped.send(request(9, 1, "/", 0)).log));
    }

    /**
     * Returns the entry before the final one; in a finished Call's log the final entry is always
     * finished, so this gives the last state or code.
     */
    private static String last(List<String> log) {
        return log.get(log.size() - 2);
    }
}
