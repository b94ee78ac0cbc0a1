/*
 * Dispatches engine HTTP requests, each wrapped in an HttpRequestRunnable. A synchronous request
 * runs to completion before sendRequest returns. Other requests are recorded by id in a concurrent
 * map, run on a cached thread pool and removed when they end, and that map is how cancelRequest
 * and shutdown reach them. Results flow back through IHttpCallback.
 */
package com.brilabex.aura.feature.http;

import android.content.Context;

import com.brilabex.aura.clazz.UploadData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the engine's HTTP requests: synchronous ones on the calling thread, the others on a pool,
 * reporting through the request's callback.
 */
public class LowHttpFeature {

    /**
     * These calls are made by the running request; the two that can throw
     * RequestCancelledException let the receiver stop it.
     */
    public interface IHttpCallback {
        void updateState(int id, int note, int subnote) throws RequestCancelledException;
        void onReceive(int id, byte[] data, int len) throws RequestCancelledException;
        boolean getUploadData(int id, UploadData data);
        void setResultCode(int id, int code);
        void setEtag(int id, String etag);
        void onRequestFinished(int id);
    }

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Only background requests are entered, keyed by id; a later request with the same id replaces
     * the earlier entry.
     */
    private final Map<Integer, HttpRequestRunnable> mRunning = new ConcurrentHashMap<>();

    public LowHttpFeature(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the response body of a synchronous request, null for one that runs in the background.
     */
    public String sendRequest(final HttpRequestHelper request, IHttpCallback callback) {
        final HttpRequestRunnable runnable = new HttpRequestRunnable(request, callback, mContext);
        if (request.isSynchronous()) {
            runnable.run();
            return runnable.getResponse();
        }
        // The request is entered before its task is queued, so a cancel made right after
        // sendRequest returns finds it.
        mRunning.put(request.getId(), runnable);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Removal in finally empties the entry even when the request throws.
                    mRunning.remove(request.getId());
                }
            }
        });
        return null;
    }

    public void cancelRequest(int id) {
        HttpRequestRunnable runnable = mRunning.get(id);
        // An unknown or already finished id is ignored.
        if (runnable != null)
            runnable.cancelRequest();
    }

    /**
     * Cancels what runs and takes no new requests.
     */
    public void shutdown() {
        for (HttpRequestRunnable runnable : mRunning.values())
            runnable.cancelRequest();
        // Tasks already queued still run after shutdown; only new submissions are refused.
        mExecutor.shutdown();
    }
}
