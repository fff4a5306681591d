package com.qualetra.sdk.restclient;

/**
 * Receives the outcome of an HttpPostAsyncTask on the main thread.
 */
public interface HttpPostCallback<T> {
    /**
     * Any HTTP answer. content is the parsed body of a 2xx answer, else null.
     */
    void onResponse(int statusCode, T content);

    /**
     * No answer: no connection, a timeout or an unreadable body.
     */
    void onFailure(Throwable throwable);
}
