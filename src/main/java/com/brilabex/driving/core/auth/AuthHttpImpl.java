/*
 * Implements AuthHttp by turning an HttpRequest into an OkHttp POST and reporting the result
 * through the HttpCallback. The call is enqueued, so sendRequest returns at once and the callback
 * runs later on an OkHttp thread. A transport IOException goes to onFailure. Every HTTP response,
 * error status codes included, goes to onResponse with its code and body text.
 */
package com.brilabex.driving.core.auth;

import com.brilabex.driving.Driving;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import auth.AuthHttp;

public final class AuthHttpImpl implements AuthHttp {
    /**
     * Each instance has one client, and all requests sent through that instance share its
     * connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void sendRequest(HttpRequest request, HttpCallback responseCallback) {
        // Real requests must not be sent while test mode is enabled.
        if (Driving.Companion.isTestModeEnabled$driving_lib_gmsProduction()) {
            // This is thrown synchronously to the caller, before any request is built or queued.
            throw new IllegalStateException("Check failed.");
        }
        Request.Builder builder = new Request.Builder();
        builder.url(request.getUrl());
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        // Every request is sent as POST. The media type is parsed from the request's content type
        // string, and MediaType.get throws if that string is not a valid media type.
        builder.post(RequestBody.create(MediaType.get(request.getContentType()), request.getBody()));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override // okhttp3.Callback
            public void onFailure(Call call, IOException e) {
                // A null exception message reaches the callback as the text "null" through
                // String.valueOf.
                responseCallback.onFailure(String.valueOf(e.getMessage()));
            }

            @Override // okhttp3.Callback
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                ResponseBody body = response.body();
                // body.string() reads the whole body into memory. A missing body is passed on as
                // an empty string, so onResponse never receives null.
                String bodyText = body != null ? body.string() : null;
                if (bodyText == null) {
                    bodyText = "";
                }
                responseCallback.onResponse(code, bodyText);
            }
        });
    }
}
