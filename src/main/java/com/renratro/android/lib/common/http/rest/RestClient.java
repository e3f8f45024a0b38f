/*
 * Builds HTTP requests from a method name, a URL, an optional pre-encoded query string, headers
 * and an optional body, then hands them to an HttpExecutor. A ResponseHandler passed with each
 * call turns the response into the result. The public verb methods all route through execute,
 * which calls createHttpRequest and then the executor. A body is attached only for request classes
 * that enclose an entity, built from a RequestHandler or, failing that, from a raw String. The
 * body is gzip-wrapped when the headers ask for gzip content encoding.
 */
package com.renratro.android.lib.common.http.rest;

import android.content.Context;
import android.net.Uri;

import com.renratro.android.lib.common.http.ByteArrayEntity;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.HttpDelete;
import com.renratro.android.lib.common.http.HttpEntity;
import com.renratro.android.lib.common.http.HttpEntityEnclosingRequestBase;
import com.renratro.android.lib.common.http.HttpExecutor;
import com.renratro.android.lib.common.http.HttpGet;
import com.renratro.android.lib.common.http.HttpHead;
import com.renratro.android.lib.common.http.HttpPatch;
import com.renratro.android.lib.common.http.HttpPost;
import com.renratro.android.lib.common.http.HttpPut;
import com.renratro.android.lib.common.http.HttpRequestBase;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.StringEntity;
import com.renratro.android.lib.common.util.Headers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class RestClient {

    /**
     * Holds the application context rather than the passed one, so a short-lived Activity given to
     * the constructor isn't kept by this field.
     */
    protected final Context mContext;
    private HttpExecutor mHttpExecutor;

    public RestClient(Context context) {
        // This constructor creates a new HttpExecutor for each client.
        this(context, new HttpExecutor());
    }

    public RestClient(Context context, HttpExecutor httpExecutor) {
        mContext = context.getApplicationContext();
        mHttpExecutor = httpExecutor;
    }

    public <TReq, TRes> TRes post(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            TReq requestObj, RequestHandler<TReq> requestHandler, ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("POST", url, formUrlEncodedParams, httpHeaders, requestObj, requestHandler, responseHandler);
    }

    public <TReq, TRes> TRes put(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            TReq requestObj, RequestHandler<TReq> requestHandler, ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("PUT", url, formUrlEncodedParams, httpHeaders, requestObj, requestHandler, responseHandler);
    }

    public <TReq, TRes> TRes patch(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            TReq requestObj, RequestHandler<TReq> requestHandler, ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("PATCH", url, formUrlEncodedParams, httpHeaders, requestObj, requestHandler, responseHandler);
    }

    /**
     * DELETE, GET and HEAD pass no request object, so createHttpRequest attaches no body for them.
     */
    public <TRes> TRes delete(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("DELETE", url, formUrlEncodedParams, httpHeaders, null, null, responseHandler);
    }

    public <TRes> TRes delete(String url, List<Header> httpHeaders, ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("DELETE", url, null, httpHeaders, null, null, responseHandler);
    }

    public <TRes> TRes get(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("GET", url, formUrlEncodedParams, httpHeaders, null, null, responseHandler);
    }

    public <TRes> TRes head(String url, String formUrlEncodedParams, List<Header> httpHeaders,
            ResponseHandler<TRes> responseHandler) throws IOException {
        return execute("HEAD", url, formUrlEncodedParams, httpHeaders, null, null, responseHandler);
    }

    /**
     * Every public verb method ends here, so overriding this protected method covers all of them.
     */
    protected <TReq, TRes> TRes execute(String method, String url, String formUrlEncodedParams,
            List<Header> httpHeaders, TReq requestObj, RequestHandler<TReq> requestHandler, ResponseHandler<TRes> responseHandler)
            throws IOException {
        HttpRequestBase httpRequest = createHttpRequest(method, url, formUrlEncodedParams, httpHeaders, requestObj, requestHandler);

        return mHttpExecutor.execute(httpRequest, responseHandler);
    }

    private <TReq> HttpRequestBase createHttpRequest(String method, String url, String formUrlEncodedParams,
            List<Header> httpHeaders, TReq requestObj, RequestHandler<TReq> requestHandler) throws IOException {

        // check query params
        if (formUrlEncodedParams != null) {
            // url may or may not include query params
            String delimiter = Uri.parse(url).getQuery() == null ? "?" : "&";
            url = String.format(Locale.US, "%s" + delimiter + "%s", url, formUrlEncodedParams);
        }

        HttpRequestBase httpRequest = null;
        // Method names match case-sensitively, so "get" in lower case falls to the default case
        // and throws IllegalArgumentException.
        switch (method) {
        case "DELETE":
            httpRequest = new HttpDelete(url);
            break;

        case "GET":
            httpRequest = new HttpGet(url);
            break;

        case "HEAD":
            httpRequest = new HttpHead(url);
            break;

        case "POST":
            httpRequest = new HttpPost(url);
            break;

        case "PUT":
            httpRequest = new HttpPut(url);
            break;

        case "PATCH":
            httpRequest = new HttpPatch(url);
            break;

        default:
            throw new IllegalArgumentException("Unexpected HttpMethod: " + method);
        }

        // Only requests whose class extends HttpEntityEnclosingRequestBase get a body, and a null
        // requestObj leaves the request without one even for POST.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase && requestObj != null) {
            HttpEntityEnclosingRequestBase entityRequestBase = (HttpEntityEnclosingRequestBase)httpRequest;

            HttpEntity httpEntity = null;
            // A supplied handler takes precedence over the String shortcut; with neither a handler
            // nor a String object, httpEntity stays null and setEntity receives null.
            if (requestHandler != null) {
                httpEntity = new RequestHandlerEntity<>(requestObj, requestHandler);
            } else if (requestObj instanceof String) { // use strings as request entities
                String json = (String)requestObj;

                try {
                    httpEntity = new StringEntity(json);
                } catch (UnsupportedEncodingException e) {
                    // fall back to the platform's default charset
                    httpEntity = new ByteArrayEntity(json.getBytes());
                }
            }

            if (httpEntity != null) {
                // Only the first Content-Encoding header is checked, case-insensitively, so "GZIP"
                // also compresses. The header itself is still set below, telling the server the
                // body is gzip.
                Header httpHeader = Headers.getFirstHeader(httpHeaders, "Content-Encoding");
                if (httpHeader != null && "gzip".equalsIgnoreCase(httpHeader.getValue())) {
                    httpEntity = new GzipEntity(httpEntity);
                }
            }

            entityRequestBase.setEntity(httpEntity);
        }

        // A null header list is allowed and adds nothing; otherwise each header is passed to
        // setHeader in list order.
        if (httpHeaders != null) {
            for (Header httpHeader : httpHeaders) {
                httpRequest.setHeader(httpHeader);
            }
        }

        return httpRequest;
    }
}
