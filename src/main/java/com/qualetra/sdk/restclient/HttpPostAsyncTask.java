/*
 * Sends one JSON POST off the main thread. The constructor takes the body object, the response
 * type and a timeout. doInBackground serializes the body, posts it to the first url passed to
 * execute and records the outcome in a Result. onPostExecute then hands that Result to the
 * callback as either a response or a failure.
 */
package com.qualetra.sdk.restclient;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs the request as JSON to the url given to execute and hands the answer to the callback.
 */
public class HttpPostAsyncTask<T> extends AsyncTask<String, Void, HttpPostAsyncTask.Result<T>> {
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private final Gson gson = new GsonBuilder().create();
    private final Object request;
    private final HttpPostCallback<T> callback;
    private final Class<T> responseClass;
    private final int timeout;

    /**
     * Carries the outcome from the background thread to onPostExecute. Once error is set, the
     * callback gets onFailure, even if a status code had already been read.
     */
    static class Result<T> {
        int statusCode;
        T content;
        Throwable error;
    }

    public HttpPostAsyncTask(Object request, HttpPostCallback<T> callback, Class<T> responseClass) {
        this(request, callback, responseClass, DEFAULT_TIMEOUT_MS);
    }

    public HttpPostAsyncTask(Object request, HttpPostCallback<T> callback, Class<T> responseClass, int timeout) {
        this.request = request;
        this.callback = callback;
        this.responseClass = responseClass;
        this.timeout = timeout;
    }

    @Override
    protected Result<T> doInBackground(String... urls) {
        Result<T> result = new Result<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            // The same timeout bounds both the connect and each read; the default is 15000 ms.
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }

            result.statusCode = connection.getResponseCode();
            // Integer division maps every status from 200 to 299 to 2, so only a success body is
            // parsed: 204 / 100 gives 2, while 404 / 100 gives 4. With Void.class as the response
            // type the body is never read, and content stays null.
            if (result.statusCode / 100 == 2 && responseClass != Void.class) {
                try (InputStream in = connection.getInputStream()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // An empty body gives null content without parsing. Malformed JSON throws and
                    // ends in onFailure.
                    result.content = body.isEmpty() ? null : gson.fromJson(body, responseClass);
                }
            }
        } catch (Exception e) {
            result.error = e;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, whenever a connection was opened.
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result<T> result) {
        if (result.error != null) {
            callback.onFailure(result.error);
        } else {
            callback.onResponse(result.statusCode, result.content);
        }
    }
}
