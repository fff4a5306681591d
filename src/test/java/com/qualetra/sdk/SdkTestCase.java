package com.qualetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the application Robolectric booted from the manifest, a recording HTTP server on
 * 127.0.0.1 and helpers to change manifest meta-data and wait for asynchronous work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /** One request the server received: "POST /path body". */
    public static class Request {
        public final String path;
        public final String body;

        Request(String path, String body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    protected Application application;
    protected HttpServer server;
    protected String serverUrl;
    protected final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Answers by path suffix: status code and body (null for none). Default: 200, no body. */
    protected final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        application = RuntimeEnvironment.getApplication();
        // No Google Play services here: the Facebook SDK's ad id lookup must not wait for one,
        // or its blocked threads fill the AsyncTask pool that the SDK's requests run on.
        shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Object[] answer = new Object[]{200, null};
            for (Map.Entry<String, Object[]> entry : answers.entrySet()) {
                if (path.endsWith(entry.getKey())) {
                    answer = entry.getValue();
                }
            }
            byte[] body = answer[1] == null ? new byte[0] : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The next test's application builds its own SDK.
        FlareSDKApplication.sdk = null;
    }

    /** Replaces the manifest meta-data with the given key/value pairs. */
    protected void setMetaData(Object... keysAndValues) {
        Bundle metaData = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                metaData.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else if (value instanceof Integer) {
                metaData.putInt((String) keysAndValues[i], (Integer) value);
            } else {
                metaData.putString((String) keysAndValues[i], (String) value);
            }
        }
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server got a request whose path ends with the suffix, and returns them all. */
    protected List<Request> awaitRequests(String pathSuffix) throws InterruptedException {
        await(() -> !requestsTo(pathSuffix).isEmpty());
        return requestsTo(pathSuffix);
    }

    protected List<Request> requestsTo(String pathSuffix) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.endsWith(pathSuffix)) {
                matching.add(request);
            }
        }
        return matching;
    }
}
