/*
 * Supplies an id token for outgoing requests, reusing a cached one until it expires and otherwise
 * authenticating with the stored refresh token. initSession is the entry point: while holding a
 * class-wide lock and a lock file in the cache directory, it reads the cached token and calls
 * requestSession when the token is missing or expired. It then stores the returned tokens and
 * account id, passes contract changes to an optional handler, and writes the token into the
 * caller's header list. parseSessionResponse turns the JSON body of both successful and failed
 * replies into a SessionResponse. A 401 or 403 reply schedules resetAccount on the main thread and
 * is thrown as UnifiedAccountResetException.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.gson.GsonBuilders;
import com.renratro.android.lib.common.http.BasicHeader;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.rest.HttpResponseHandler;
import com.renratro.android.lib.common.http.rest.HttpResponseHandler.HttpResponse;
import com.renratro.android.lib.common.http.rest.HttpStatusException;
import com.renratro.android.lib.common.http.rest.JsonRequestHandler;
import com.renratro.android.lib.common.http.rest.RestClient;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;
import com.renratro.android.lib.common.util.FileMutex;
import com.renratro.android.lib.common.util.Headers;
import com.renratro.android.lib.common.util.IO;
import com.renratro.android.lib.common.util.Network;
import com.renratro.android.lib.common.util.UtcDateFormat;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnifiedSessionProvider {

    private static final Logger mLogger = LoggerFactory.getLogger(UnifiedSessionProvider.class);

    /**
     * Used for the cache directory, the network-time check, the RestClient and the contract
     * handler callback.
     */
    protected final Context mContext;

    public UnifiedSessionProvider(Context context) {
        mContext = context;
    }

    /**
     * Clears only the cached id token and its expiry, so the next initSession must request a new
     * session; the refresh token and account id stay stored.
     */
    public void resetSession() throws IOException {
        UnifiedAccountSetting.IdToken.setValue(null);
        UnifiedAccountSetting.IdTokenExpiration.setValue(0L);
    }

    /**
     * Ensures headers carries a valid X-Renratro-IdToken, replacing any existing one. The
     * synchronized block serializes callers of this class, and the FileMutex on
     * unified_account.session is also held for the whole check, request and store sequence.
     */
    public void initSession(List<Header> headers) throws IOException {
        synchronized (UnifiedSessionProvider.class) {
            String idToken;
            long idTokenExpiration;
            FileMutex fileMutex = null;

            try {
                File sessionFile = new File(mContext.getCacheDir(), "unified_account.session");
                fileMutex = new FileMutex(sessionFile);
                fileMutex.lock();
                idToken = (String) UnifiedAccountSetting.IdToken.getValue();
                idTokenExpiration = (Long) UnifiedAccountSetting.IdTokenExpiration.getValue();

                // See if we have a cached id token that has not expired yet
                //
                if (TextUtils.isEmpty(idToken) || idTokenExpiration <= System.currentTimeMillis()) {
                    // Any failure inside this try, including the validity check below, reaches the
                    // catch that clears the cached id token.
                    try {
                        SessionResponse response = requestSession();
                        idToken = response.idToken;
                        idTokenExpiration = response.idTokenExpiration;

                        // A fresh token is checked again before caching. An expiry already in the
                        // past is rejected: for example, a token expiring at 12:00 on a device
                        // whose clock reads 12:05 throws here instead of being stored.
                        if (TextUtils.isEmpty(idToken) || idTokenExpiration <= System.currentTimeMillis()) {
                            StringBuilder message = new StringBuilder();
                            message.append("Session is invalid or has expired.");

                            // The clock hint is added only when automatic network time is off,
                            // since a manually set time is the likely cause of a freshly issued
                            // token looking expired.
                            if (!Network.isAutomaticNetworkTimeOn(mContext)) {
                                message.append(" Possible reason: Automatic-Network-Time has been disabled.");
                                message.append(" The current device time might be manually set.");
                            }

                            throw new IllegalStateException(message.toString());
                        }

                        // Cache the new 'id' and 'refresh' tokens
                        //
                        UnifiedAccountSetting.IdToken.setValue(response.idToken);
                        UnifiedAccountSetting.IdTokenExpiration.setValue(response.idTokenExpiration);
                        UnifiedAccountSetting.RefreshToken.setValue(response.refreshToken);
                        UnifiedAccountSetting.RefreshTokenExpiration.setValue(response.refreshTokenExpiration);
                        // The account id is overwritten only when the reply contains an account;
                        // otherwise the previously stored id is kept.
                        if (response.account != null) {
                            UnifiedAccountSetting.AccountId.setValue(response.account.accountId);
                        }

                        // The tokens are already stored at this point, so a contract handling
                        // error is logged and does not fail the session.
                        try {
                            // Handle contract info if required
                            //
                            handleContractUpdate(response);
                        } catch (Exception e) {
                            // Log and continue
                            //
                            mLogger.error("Unable to handle contract update", e);
                        }

                    } catch (Exception e) {
                        // Always clear the 'id' token data after a failure
                        //
                        UnifiedAccountSetting.IdToken.setValue(null);
                        // With the id token cleared and its expiry set to 0, the next call
                        // requests a new session instead of reusing a token that failed.
                        UnifiedAccountSetting.IdTokenExpiration.setValue(0L);

                        if (e instanceof HttpStatusException) {
                            HttpStatusException he = (HttpStatusException) e;
                            int status = he.getStatus();
                            // The body is a SessionResponse because requestSession rethrows HTTP
                            // status failures with the parsed body in place of the raw
                            // HttpResponse.
                            SessionResponse response = (SessionResponse) he.getBody();

                            // If the 'refresh' token has expired or is no longer valid...
                            //
                            if (status == 401 || status == 403) {
                                // Reset account info on the main thread
                                //
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The handler posts resetAccount to the main looper, so it runs
                                // later on the main thread, after the exception below has already
                                // been thrown to the caller.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetAccount();
                                    }
                                });

                                // Wrap and throw this specific type of failure
                                //
                                throw new UnifiedAccountResetException(status, response);
                            }
                        }

                        // Any other status, and any other exception, is rethrown unchanged once
                        // the id token has been cleared.
                        throw e;
                    }
                }

                // Keep track of the latest 'id' token from a cache hit or a request
                //
                Headers.replaceHeader(headers, new BasicHeader("X-Renratro-IdToken", idToken));
            } finally {
                // Runs on every path, so a failed request never leaves the session file locked.
                IO.safeClose(fileMutex);
            }
        }
    }

    /**
     * POSTs the stored account, customer, asset and application ids to the configured
     * UnifiedAuthenticateRefreshUrl, authenticated by the API key, carrier id, app name and stored
     * refresh token headers. It returns tokens and expiries taken from the response headers,
     * combined with the parsed JSON body.
     */
    private SessionResponse requestSession() throws IOException {
        // Add authentication headers
        //
        List<Header> headers = new ArrayList<Header>();
        // Each configuration lookup passes null as its default, so a missing key produces a header
        // with a null value.
        headers.add(new BasicHeader("X-Renratro-ApiKey",
                ConfigurationManager.getInstance().get("UnifiedApiKey", String.class, null)));
        headers.add(new BasicHeader("X-Renratro-CarrierId",
                ConfigurationManager.getInstance().get("UnifiedCarrierId", String.class, null)));
        headers.add(new BasicHeader("X-Renratro-AppName",
                ConfigurationManager.getInstance().get("UnifiedAppName", String.class, null)));
        headers.add(new BasicHeader("X-Renratro-RefreshToken", (String) UnifiedAccountSetting.RefreshToken.getValue()));

        // Prepare a request body
        //
        Application application = new Application();
        // The body nests account, customer, asset and application, each filled with its id from
        // the stored settings.
        application.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();
        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.application = application;
        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.asset = asset;
        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;
        AuthenticateRequest authenticateRequest = new AuthenticateRequest();
        authenticateRequest.account = account;

        // Set gson to handle request object
        //
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        jsonRequestHandler.resourceClass = AuthenticateRequest.class;
        jsonRequestHandler.gson = GsonBuilders.newBuilder().create();

        // Get 'refresh' authenticate url
        //
        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateRefreshUrl", String.class, null);

        // Configure http response handling
        //
        HttpResponseHandler httpResponseHandler = new HttpResponseHandler();
        // Retries are blocking, with a 5000 ms delay and a 0.25 randomization factor. Any retry
        // performed within post happens while initSession still holds both of its locks.
        httpResponseHandler.retryStrategy = new HttpRetryStrategy.Builder()
                .setBlockingRetry(true)
                .setBlockingRetryDelay(5000L)
                .setRandomizationFactor(0.25)
                .build();

        // Make a request for 'refresh' from the service
        //
        try {
            // Execute http 'post' request
            //
            RestClient client = new RestClient(mContext);
            HttpResponse response = client.post(url, null, headers, authenticateRequest,
                    jsonRequestHandler, httpResponseHandler);
            UtcDateFormat formatter = new UtcDateFormat();
            String idToken = Headers.getString(response.headers, "X-Renratro-IdToken");
            // Expiry headers are parsed as UTC dates into epoch milliseconds, which initSession
            // compares with System.currentTimeMillis().
            long idTokenExpiration = formatter.parse(
                    Headers.getString(response.headers, "X-Renratro-IdTokenExpires")).getTime();
            String refreshToken = Headers.getString(response.headers, "X-Renratro-RefreshToken");
            long refreshTokenExpiration = formatter
                    .parse(Headers.getString(response.headers, "X-Renratro-RefreshTokenExpires")).getTime();

            // Parse and return session response
            //
            SessionResponse sessionResponse = parseSessionResponse(response);
            // The JSON body supplies only account and errors; the token fields are always set from
            // the response headers, whatever the body contains.
            sessionResponse.idToken = idToken;
            sessionResponse.idTokenExpiration = idTokenExpiration;
            sessionResponse.refreshToken = refreshToken;
            sessionResponse.refreshTokenExpiration = refreshTokenExpiration;

            return sessionResponse;
        } catch (HttpStatusException e) {
            // A failing status arrives with the raw HttpResponse as its body; it is rethrown with
            // the same status code and the parsed SessionResponse, so initSession can read the
            // reply.
            HttpResponse response = (HttpResponse) e.getBody();
            SessionResponse sessionResponse = parseSessionResponse(response);

            // Replace body object
            //
            throw new HttpStatusException(response.statusCode, sessionResponse);
        }
    }

    /**
     * Returns without action when the reply has no account, no contract or an empty updatedTime,
     * or when no UnifiedAccountContractHandler bean is created; otherwise it passes updatedTime to
     * the handler as received.
     */
    private void handleContractUpdate(SessionResponse response) {
        if (response.account == null) {
            return;
        }
        if (response.account.contract == null) {
            return;
        }
        UnifiedAccountContractHandler contractHandler = (UnifiedAccountContractHandler)
                BeanFactory.getInstance().optCreate("UnifiedAccountContractHandler");
        if (contractHandler == null) {
            return;
        }
        if (TextUtils.isEmpty(response.account.contract.updatedTime)) {
            return;
        }
        contractHandler.onContractUpdated(mContext, response.account.contract.updatedTime);
    }

    /**
     * Empty hook run on the main thread after a 401 or 403 reply; subclasses override it to clear
     * account state.
     */
    protected void resetAccount() {
    }

    private SessionResponse parseSessionResponse(HttpResponse httpResponse) {
        // Parse HTTP content as a string
        //
        String content = new String(httpResponse.bytes);

        // Deserialize content object
        //
        return GsonBuilders.newBuilder().create().fromJson(content, SessionResponse.class);
    }

    /** Session service request object: */

    private static final class AuthenticateRequest implements Serializable {
        private static final long serialVersionUID = -3435378661709073076L;

        /**
         * Root of the request body that requestSession sends through JsonRequestHandler.
         */
        public Account account;
    }

    private static class Account implements Serializable {
        private static final long serialVersionUID = 2403189159850672078L;

        public Customer customer;
        public String accountId;
    }

    private static class Customer implements Serializable {
        private static final long serialVersionUID = 5386651616656890582L;

        public Asset asset;
        public String customerId;
    }

    private static class Asset implements Serializable {
        private static final long serialVersionUID = -2247200104530752802L;

        public Application application;
        public String assetId;
    }

    private static class Application implements Serializable {
        private static final long serialVersionUID = -6501355566423705989L;

        public String applicationId;
    }

    /** Session service response object: */

    public static final class SessionResponse implements Serializable {
        private static final long serialVersionUID = -3574090806947028861L;

        /**
         * The four token fields are filled from response headers in requestSession, not from the
         * JSON body.
         */
        public String idToken;
        public long idTokenExpiration;
        public String refreshToken;
        public long refreshTokenExpiration;
        public Account account;
        /**
         * Parsed from the JSON body; this class does not read it.
         */
        public UnifiedRestClient.Error[] errors;

        /**
         * Separate from the request Account above: it describes the reply and carries the contract
         * that handleContractUpdate reads.
         */
        private static class Account implements Serializable {
            private static final long serialVersionUID = -130566357199013294L;

            public Contract contract;
            public String accountId;
        }

        private static final class Contract implements Serializable {
            private static final long serialVersionUID = -3312047013260803937L;

            public String updatedTime;
        }
    }
}
