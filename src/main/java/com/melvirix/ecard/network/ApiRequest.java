package com.melvirix.ecard.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.melvirix.ecard.MyApplication;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A backend call: the body is JSON text (null sends none), the session token goes in the
 * "service_token" header, and the reply text is handed to the ResponseListener.
 * When the system property "ecard.server" is set (e.g. "http://127.0.0.1:18080"), it replaces the
 * scheme and host of the URL.
 */
public class ApiRequest extends Request<Object> {

    public static final String SERVER_PROPERTY = "ecard.server";
    public static final String TOKEN_HEADER = "service_token";

    private final String body;
    private final ResponseListener listener;

    public ApiRequest(Context context, int method, String url, String body, ResponseListener listener) {
        // The URL is rewritten once, here. A change to the property later does not affect a
        // request already built.
        super(method, serverUrl(url), listener);
        this.body = body;
        this.listener = listener;
        // Caching is off so that every call reaches the server.
        setShouldCache(false);
    }

    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read when the headers are built, not when the request is created.
        headers.put(TOKEN_HEADER, MyApplication.serviceToken);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        // The reply is always decoded as UTF-8, whatever charset the server declares.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.onResponse(response);
    }
}
