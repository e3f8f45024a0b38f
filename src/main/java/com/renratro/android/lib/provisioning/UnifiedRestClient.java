/*
 * RestClient subclass that adds provisioning headers to each request and wraps it in a session
 * with one retry. execute fills the API key, carrier id and app name headers from
 * ConfigurationManager, then hands off to executeSession. executeSession has the
 * UnifiedSessionProvider bean add session data to the same header list and calls the base client
 * through executeDefault. On a 401 or 403 it resets the session, initializes it again and retries
 * once. Subclasses can override requiresSession to skip session handling for chosen paths.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;

import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.http.BasicHeader;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.rest.HttpStatusException;
import com.renratro.android.lib.common.http.rest.RequestHandler;
import com.renratro.android.lib.common.http.rest.RestClient;
import com.renratro.android.lib.common.util.Headers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnifiedRestClient extends RestClient {

    //region method

    public UnifiedRestClient(Context context) {
        super(context);
    }

    @Override
    protected <TReq, TRes> TRes execute(String method,
            String path,
            String mediaType,
            List<Header> headers,
            TReq requestBody,
            RequestHandler<TReq> requestHandler,
            ResponseHandler<TRes> responseHandler) throws IOException {
        // A null list is replaced so headers can be added; a list supplied by the caller is
        // modified in place.
        if (headers == null) {
            headers = new ArrayList<>(1);
        }

        // A configuration key that is unset yields a null header value rather than an exception
        // here.
        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-ApiKey", ConfigurationManager.getInstance().get(
                "UnifiedApiKey", String.class, null)));

        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-CarrierId", ConfigurationManager.getInstance().get(
                "UnifiedCarrierId", String.class, null)));

        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-AppName", ConfigurationManager.getInstance().get(
                "UnifiedAppName", String.class, null)));

        // Goes through executeSession rather than super.execute, so session handling and the retry
        // apply to every call.
        return executeSession(method, path, mediaType, headers, requestBody, requestHandler, responseHandler);
    }


    protected <TReq, TRes> TRes executeSession(String method,
            String path,
            String mediaType,
            List<Header> headers,
            TReq requestBody,
            RequestHandler<TReq> requestHandler,
            ResponseHandler<TRes> responseHandler) throws IOException {
        // Paths that need no session go straight to the base call with only the three configured
        // headers.
        if (!requiresSession(path)) {
            return executeDefault(method, path, mediaType, headers, requestBody, requestHandler, responseHandler);
        }

        // Session setup writes into the same list that the retry below reuses.
        initSession(headers);

        try {
            return executeDefault(method, path, mediaType, headers, requestBody, requestHandler, responseHandler);
        } catch (HttpStatusException ex) {
            // On 401/403 the session is renewed and the request retried once
            if (ex.getStatus() == 401 || ex.getStatus() == 403) {
                // Example: the first attempt throws with status 401, so the session is reset, the
                // headers are re-initialized and the request is sent again. The retry sits outside
                // the try, so a second failure propagates with no further attempt.
                resetSession();

                initSession(headers);

                return executeDefault(method, path, mediaType, headers, requestBody, requestHandler, responseHandler);
            }

            // Any other status is rethrown unchanged, without a session reset.
            throw ex;
        }
    }


    protected final <TReq, TRes> TRes executeDefault(String method,
            String path,
            String mediaType,
            List<Header> headers,
            TReq requestBody,
            RequestHandler<TReq> requestHandler,
            ResponseHandler<TRes> responseHandler) throws IOException {
        // Calls RestClient.execute directly. Calling this class's execute would add the headers
        // again and re-enter executeSession, so final keeps subclasses from rerouting this path.
        return super.execute(method, path, mediaType, headers, requestBody, requestHandler, responseHandler);
    }


    protected void resetSession() throws IOException {
        // Created through BeanFactory by the name bound in UnifiedProvisioning.initialize, with
        // mContext as the single Context constructor argument. The cast fails if the bound class
        // is not a UnifiedSessionProvider.
        UnifiedSessionProvider sessionProvider = (UnifiedSessionProvider) BeanFactory.getInstance().create(
                "UnifiedSessionProvider",
                new Class<?>[]{Context.class},
                mContext);

        sessionProvider.resetSession();
    }


    protected void initSession(List<Header> headers) throws IOException {
        // Looked up the same way as in resetSession; the provider writes its session data into the
        // passed header list.
        UnifiedSessionProvider sessionProvider = (UnifiedSessionProvider) BeanFactory.getInstance().create(
                "UnifiedSessionProvider",
                new Class<?>[]{Context.class},
                mContext);

        sessionProvider.initSession(headers);
    }


    protected boolean requiresSession(String path) {
        // Every path needs a session unless a subclass overrides this.
        return true;
    }

    //endregion method

    //region inner

    public static final class Error implements Serializable {
        private static final long serialVersionUID = 3203065725608201931L;

        /**
         * Public mutable error fields, 0 and null by default. Inside UnifiedRestClient the plain
         * name Error means this class, not java.lang.Error.
         */
        public int code;
        public String message;
    }

    //endregion inner

}
