/*
 * Runs one HTTP request described by an HttpRequestHelper and reports progress to an IHttpCallback
 * as numeric (note, subnote) state pairs. The constructor builds the query string once. run() then
 * builds the URL, opens the connection, sets headers, writes any form body or streamed upload,
 * connects, and records the response code and Etag. It reads the body through readBytes, unzipping
 * gzip content, and its finally block always reports a last state, disconnects, calls
 * onRequestFinished and records traffic. cancelRequest only sets a flag, which run and readBytes
 * check between steps. For synchronous requests, getResponse returns the body text once run has
 * returned.
 */
package com.brilabex.aura.feature.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.clazz.UploadData;
import com.brilabex.aura.settings.SettingsIni;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.io.output.CountingOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

class HttpRequestRunnable implements Runnable {

    private static final String LOG_TAG = HttpRequestRunnable.class.getSimpleName();

    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    /**
     * Read chunk size: in binary asynchronous mode each onReceive call gets at most this many
     * bytes.
     */
    private static final int RECEIVE_BUFF_SIZE = 2048;
    private static final char SLASH = '/';

    /**
     * Compared with mRequest.getMethod(). getRequestMethod sends any value other than POST or PUT
     * as "GET".
     */
    private static final int METHOD_GET = 1;
    private static final int METHOD_POST = 2;
    private static final int METHOD_PUT = 3;

    /**
     * Records how far run got, so updateStateError can report a failure before connecting as (1,1)
     * and one after connecting as (3,5).
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Phase {
        int INIT = 0;
        int CONN_OPEN = 1;
        int CONNECTED = 2;
    }

    /**
     * Set by cancelRequest. It is volatile so that a write from another thread is seen by the
     * checks in run and in the readBytes loop.
     */
    private volatile boolean mCanceled = false;

    private final HttpRequestHelper mRequest;
    private final Context mContext;
    private final LowHttpFeature.IHttpCallback mHttpCallback;
    /**
     * Built once in the constructor. It is the URL query for GET and the start of the body for
     * other methods.
     */
    private final String mParamQuery;
    private final boolean mDebug;

    private int mCurrentPhase;
    private String mEtag;
    private String mResponse;
    private int mResponseCode;

    /**
     * Static, so it is shared by every instance: the provider install is tried at most once per
     * process.
     */
    private static boolean sApplyTlsPatch = true;

    HttpRequestRunnable(HttpRequestHelper request, LowHttpFeature.IHttpCallback httpCallback, final Context context) {
        mRequest = request;
        mHttpCallback = httpCallback;
        mContext = context;
        mParamQuery = getParamQuery();
        // This marker stays in mResponse unless a synchronous request reaches the end of
        // readBytes.
        mResponse = "XXERRORXX";
        mDebug = SettingsIni.getInstance().getAndroidDebug();
    }

    private void applyTlsPatch() {
        if (!sApplyTlsPatch) {
            return;
        }

        // The flag is cleared before the install, so a failed install is logged and never retried.
        sApplyTlsPatch = false;

        try {
            ProviderInstaller.installIfNeeded(mContext);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            BrilabexApplication.logException(e);
        }
    }

    private void debugLog(final String message) {
        if (mDebug) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * HttpURLConnection.getInputStream throws for error statuses such as 404. Falling back to the
     * error stream lets the error body be read. That stream may be null, and run handles that
     * case.
     */
    private InputStream getConnectionInputStream(HttpURLConnection conn) {
        try {
            return conn.getInputStream();
        } catch (IOException e) {
            return conn.getErrorStream();
        }
    }

    /**
     * Joins name=value pairs with '&' and no URL encoding. For example, [a=1, b=x] gives
     * "a=1&b=x", and an empty list gives "".
     */
    private String getParamQuery() {
        final List<HttpRequestHelper.Variable> variables = mRequest.getVariables();
        final StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (HttpRequestHelper.Variable variable : variables) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            sb.append(variable.name);
            sb.append("=");
            sb.append(variable.value);
        }

        return sb.toString();
    }

    /**
     * For non-GET methods the body is the query string followed directly by the raw body, with no
     * separator. For example, "a=1" and "{}" give "a=1{}". When the result is empty, run writes
     * nothing.
     */
    private String getRequest() {
        if (mRequest.getMethod() == METHOD_GET) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(mParamQuery);

        final String body = mRequest.getBody();
        if (!TextUtils.isEmpty(body)) {
            sb.append(body);
        }
        return sb.toString();
    }

    private String getRequestMethod() {
        switch (mRequest.getMethod()) {
            case METHOD_POST:
                return "POST";

            case METHOD_PUT:
                return "PUT";
        }

        return "GET";
    }

    private URL getURL() throws MalformedURLException {
        final StringBuilder sb = new StringBuilder();

        String host = mRequest.getHost();

        if (!host.startsWith(HTTP_PREFIX) && !host.startsWith(HTTPS_PREFIX)) {
            sb.append(HTTPS_PREFIX);
        }

        sb.append(host);

        String script = mRequest.getScript();
        if (!TextUtils.isEmpty(script)) {
            if (sb.charAt(sb.length() - 1) != SLASH) {
                if (script.charAt(0) == SLASH) {
                    sb.append(script);
                } else {
                    sb.append(SLASH);
                    sb.append(script);
                }
            } else {
                if (script.charAt(0) == SLASH) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append(script);
            }

        }

        // Only GET carries the parameters in the URL; other methods send them in the body through
        // getRequest.
        if (!TextUtils.isEmpty(mParamQuery) && mRequest.getMethod() == METHOD_GET) {
            sb.append('?');
            sb.append(mParamQuery);
        }


        return new URL(sb.toString());
    }

    /**
     * Binary asynchronous requests pass each chunk straight on and reset the buffer, so memory
     * stays bounded. Text asynchronous requests collect the whole body and deliver it once.
     * Synchronous requests make no onReceive call and decode the body with the platform default
     * charset into mResponse. Returns false if the request was cancelled.
     */
    private boolean readBytes(InputStream inputStream) throws IOException, RequestCancelledException {
        final boolean isBinaryReceiver = mRequest.isBinaryReceiver(); // don't store whole response in memory only buffer part
        final boolean isSynchronous = mRequest.isSynchronous();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        final byte[] buffer = new byte[RECEIVE_BUFF_SIZE];
        int downloaded;
        try {
            while ((downloaded = inputStream.read(buffer)) != -1) {
                // Cancellation is checked after each read, so the chunk just read is dropped.
                if (mCanceled) break;

                outputStream.write(buffer, 0, downloaded);
                if (isBinaryReceiver && !isSynchronous) {
                    // The same buffer array is handed out on every call and filled again by the
                    // next read.
                    mHttpCallback.onReceive(mRequest.getId(), buffer, downloaded);
                    outputStream.reset();
                }
            }
        } catch (EOFException exception) {
            BrilabexApplication.logException(exception);
            throw exception;
        }

        if (!isBinaryReceiver && !isSynchronous) {
            final byte[] bytes = outputStream.toByteArray();
            mHttpCallback.onReceive(mRequest.getId(), bytes, bytes.length);
        }

        if (isSynchronous) {
            final byte[] bytes = outputStream.toByteArray();
            mResponse = new String(bytes);
        }
        return !mCanceled;
    }

    /**
     * A RequestCancelledException from the callback is only logged, so a status update never
     * aborts run. Cancelling works through mCanceled instead.
     */
    private void updateState(final int note, final int subnote) {
        try {
            mHttpCallback.updateState(mRequest.getId(), note, subnote);
        } catch (RequestCancelledException e) {
            BrilabexApplication.logException(e);
        }
    }

    private void updateStateError() {
        switch (mCurrentPhase) {
            case Phase.INIT:
            case Phase.CONN_OPEN: // cannot connect
                updateState(1, 1);
                break;

            case Phase.CONNECTED:
                updateState(3, 5);
                break;
        }
    }

    /**
     * Does not interrupt a connect or read that is blocking. That call must return or time out
     * before the flag is seen.
     */
    void cancelRequest() {
        mCanceled = true;
    }

    /**
     * This and the two getters below are meaningful only after run has returned. Before that they
     * hold null, the marker, or 0.
     */
    public String getEtag() {
        return mEtag;
    }

    public String getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public void run() {
        mCurrentPhase = Phase.INIT;
        updateState(0, 0);

        // trafficBytes adds up the bytes of the form body written and the wire bytes read. It is
        // reported in the finally block whatever the outcome.
        TrafficCounter.getInstance().updateBeforeHttpRequest();

        applyTlsPatch();

        long trafficBytes = 0;
        boolean finishedOK = false;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            final URL url = getURL();
            // A URL that parses but has no host is treated like an invalid URL and reported as
            // (1,1).
            if (url.getHost() == null) {
                throw new MalformedURLException(url.toString());
            }

            connection = (HttpURLConnection) url.openConnection();
            mCurrentPhase = Phase.CONN_OPEN;

            // Early returns still pass through finally, which reports (6,0), disconnects and calls
            // onRequestFinished.
            if (mCanceled) return;

            // Timeouts are in milliseconds: 20 s for each read and 30 s to connect.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod(getRequestMethod());
            connection.setDoInput(true);

            for (HttpRequestHelper.Variable variable : mRequest.getHeaderVariables()) {
                connection.setRequestProperty(variable.name, variable.value);
            }

            if (mRequest.isPacked()) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }

            final String request = getRequest();

            if (!TextUtils.isEmpty(request)) {
                connection.setDoOutput(true);
                final OutputStream os = connection.getOutputStream();
                final CountingOutputStream cos = new CountingOutputStream(os);
                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(cos));
                writer.write(request);
                writer.flush();
                writer.close();
                trafficBytes += cos.getByteCount();
            }

            // The callback fills UploadData again and again until isEnd(). A false return or any
            // exception stops the request with state (2,7). Uploaded bytes are not added to
            // trafficBytes.
            if (mRequest.isBinarySender()) {
                connection.setDoOutput(true);
                DataOutputStream stream = null;

                // an upload failure ends the request without connecting
                try {
                    stream = new DataOutputStream(connection.getOutputStream());
                    UploadData data = new UploadData();

                    boolean moreToSend = true;
                    while (moreToSend) {
                        if (!mHttpCallback.getUploadData(mRequest.getId(), data)) {
                            updateState(2, 7);
                            return;
                        }
                        stream.write(data.getData(), 0, data.getSize());
                        moreToSend = !data.isEnd();
                    }

                } catch (Exception e) {
                    BrilabexApplication.logException(e);
                    updateState(2, 7);
                    return;
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e) {
                        BrilabexApplication.logException(e);
                    }
                }
            }

            updateState(1, 0);
            if (mCanceled) return;

            // A failed connect is logged and reported as (6,1) but run keeps going.
            // getResponseCode connects again on its own, and any IOException it throws goes to the
            // outer handler.
            try {
                connection.connect();
            } catch (Exception e) {
                BrilabexApplication.logException(e);
                updateState(6, 1);
            }

            if (mCanceled) return;
            mCurrentPhase = Phase.CONNECTED;
            updateState(3, 0);


            int resultCode = connection.getResponseCode();
            mHttpCallback.setResultCode(mRequest.getId(), resultCode);
            mResponseCode = resultCode;

            // A status that is not OK is reported as (5, code), but the body is still read;
            // finishedOK then stays false.
            if (!isResponseOk(resultCode)) {
                debugLog("Response code: " + resultCode);
                updateState(5, resultCode);
            }

            List<String> values;
            // The Etag is taken only when the header has exactly one value.
            if ((values = connection.getHeaderFields().get("Etag")) != null && values.size() == 1) {
                mEtag = values.get(0);
                mHttpCallback.setEtag(mRequest.getId(), mEtag);
            }

            final InputStream connectionInputStream = getConnectionInputStream(connection);
            // The counting layer sits below the gzip layer, so compressed wire bytes are counted,
            // not the unzipped size.
            CountingInputStream countingInputStream = new CountingInputStream(connectionInputStream);

            if (connectionInputStream != null) {
                if ("gzip".equals(connection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(countingInputStream);
                } else {
                    inputStream = countingInputStream;
                }
            }

            if (inputStream != null) {
                finishedOK = readBytes(inputStream) && isResponseOk(resultCode);
            } else {
                debugLog("Http connection stream is NULL!");
            }

            trafficBytes += countingInputStream.getByteCount();

        } catch (MalformedURLException ex) {
            updateState(1, 1);
            BrilabexApplication.logException(ex);
        } catch (SSLException exc) {
            updateState(1, 10);
            BrilabexApplication.logException(exc);
        } catch (IOException e) {
            BrilabexApplication.logException(e);
            updateStateError();
        } catch (RequestCancelledException e) {
            BrilabexApplication.logException(e);
        } catch (NullPointerException e) {
            BrilabexApplication.logException(e);
            updateStateError();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                BrilabexApplication.logException(e);
            }

            if (mCanceled) {
                updateState(6, 0);
            } else {
                updateState(5, finishedOK ? 0 : 1);
            }
            if (connection != null) {
                connection.disconnect();
            }

            if (mHttpCallback != null) {
                mHttpCallback.onRequestFinished(mRequest.getId());
            }

            TrafficCounter.getInstance().update(mRequest.getIxDataModule(), mRequest.getHost(), trafficBytes);
        }
    }

    /**
     * Accepts 200 to 206 and 304 Not Modified. For example, 204 passes, while 301 and 404 fail.
     */
    private boolean isResponseOk(final int resultCode) {
        return (resultCode >= HttpURLConnection.HTTP_OK && resultCode <= HttpURLConnection.HTTP_PARTIAL) || resultCode == HttpURLConnection.HTTP_NOT_MODIFIED;
    }
}
