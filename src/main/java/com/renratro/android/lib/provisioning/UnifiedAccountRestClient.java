/*
 * Talks to a remote account service: each public method builds a nested Account, Customer, Asset
 * and Application request, mostly from its config argument and from identifiers persisted in
 * UnifiedAccountSetting, and sends it to a URL read from ConfigurationManager. authenticate fills
 * most of that shared state: it stores the id and refresh tokens from the response headers and
 * writes back the account, customer, asset and application ids, which later calls such as
 * appSetupCompleted, checkEmailStatus and getAccount read. Several calls keep the raw HttpResponse
 * so that, on an HttpStatusException, they can parse the error body into their own response type
 * and rethrow it with the same status. The overridden execute adds API key, carrier id and app
 * name headers from configuration before delegating to RestClient.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.gson.GsonBuilders;
import com.renratro.android.lib.common.http.BasicHeader;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.HttpExecutor;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.rest.HttpResponseHandler;
import com.renratro.android.lib.common.http.rest.HttpResponseHandler.HttpResponse;
import com.renratro.android.lib.common.http.rest.HttpStatusException;
import com.renratro.android.lib.common.http.rest.JsonRequestHandler;
import com.renratro.android.lib.common.http.rest.JsonResponseHandler;
import com.renratro.android.lib.common.http.rest.RequestHandler;
import com.renratro.android.lib.common.http.rest.RestClient;
import com.renratro.android.lib.common.util.App;
import com.renratro.android.lib.common.util.Device;
import com.renratro.android.lib.common.util.Headers;
import com.renratro.android.lib.common.util.UtcDateFormat;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on the inherited mContext for package, version, device and ANDROID_ID lookups, and on the
 * static UnifiedAccountSetting values as state shared between calls.
 */
public class UnifiedAccountRestClient extends RestClient {

    /**
     * Used only by getAdvertiserId, to log at debug level why the advertising id could not be
     * read.
     */
    private static final Logger mLogger = LoggerFactory.getLogger(UnifiedAccountRestClient.class);

    @SuppressWarnings("UnusedDeclaration")
    public UnifiedAccountRestClient(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public UnifiedAccountRestClient(Context context, HttpExecutor httpExecutor) {
        // The executor is handed straight to RestClient; this class keeps no reference of its own.
        super(context, httpExecutor);
    }

    /**
     * Sends the phone number with the package name, ANDROID_ID and advertising id, tagged MDN_OTP.
     * Any success status returns a locally built OtpResponse with success true, because the
     * success body is ignored. An error status is rethrown with the body parsed as OtpResponse.
     */
    public OtpResponse requestOtp(UnifiedRequestConfig.OtpConfig config) throws IOException {
        Application app = new Application();
        app.packageName = mContext.getPackageName();

        Asset asset = new Asset();
        asset.phoneNumber = config.phoneNumber;
        asset.application = app;
        asset.androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // May be null when Play services cannot supply the id, since getAdvertiserId swallows
        // every exception.
        asset.advertiserId = getAdvertiserId(mContext);

        // Extras are attached only when non-empty, so an empty map leaves the field null rather
        // than sending an empty params object; config.assetExtras itself must be non-null.
        if (!config.assetExtras.isEmpty()) {
            asset.extras = config.assetExtras;
        }

        Customer customer = new Customer();
        customer.asset = asset;

        Account account = new Account();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        // Every request in this class that sends an AuthenticateRequest goes to this one
        // configured URL; the X-Renratro-RequestType header is what tells the operations apart.
        // The default is null when the key is not configured.
        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        // The raw handler keeps status, headers and bytes, which the catch block needs to decode
        // the error body.
        HttpResponseHandler responseHandler = new HttpResponseHandler();

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "MDN_OTP"));

        try {
            // The returned response is discarded; reaching the next statement is what signals
            // success.
            post(url, null, headers, rb, requestHandler, responseHandler);
            OtpResponse response = new OtpResponse();
            response.success = true;
            return response;
        } catch (HttpStatusException e) {
            // The cast assumes the exception body is the HttpResponse produced by the raw handler
            // above.
            HttpResponse httpResponse = (HttpResponse) e.getBody();
            // The bytes are decoded with the platform default charset.
            String resultString = new String(httpResponse.bytes);
            // Gson returns null for an empty body, so the rethrown exception can carry a null
            // body.
            OtpResponse response = GsonBuilders.newBuilder().create().fromJson(resultString, OtpResponse.class);
            // A new exception replaces the original so that callers receive the parsed
            // OtpResponse, with its errors array, instead of raw bytes.
            throw new HttpStatusException(httpResponse.statusCode, response);
        }
    }

    /**
     * Sends a PUT tagged APP_SETUP_COMPLETED carrying the stored ids and new flags plus the
     * handshake token, authorised by the stored id token. NewApplication, NewAsset and NewAccount
     * must hold non-null Booleans, because casting them into primitive boolean fields unboxes and
     * throws NullPointerException on null. Unlike authenticate, it writes nothing back to the
     * settings.
     */
    public AuthenticateResponse appSetupCompleted(UnifiedRequestConfig.AppSetupCompletedConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();
        app.newApplication = (Boolean) UnifiedAccountSetting.NewApplication.getValue();
        app.handshakeToken = config.handshakeToken;

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.newAsset = (Boolean) UnifiedAccountSetting.NewAsset.getValue();
        asset.application = app;

        Customer customer = new Customer();
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.newAccount = (Boolean) UnifiedAccountSetting.NewAccount.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        // The id token was stored by storeTokenHeaders during an earlier successful authenticate.
        String idToken = (String) UnifiedAccountSetting.IdToken.getValue();
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        HttpResponseHandler responseHandler = new HttpResponseHandler();

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "APP_SETUP_COMPLETED"));
        headers.add(new BasicHeader("X-Renratro-IdToken", idToken));

        Gson gson = GsonBuilders.newBuilder().create();

        try {
            // Unlike the OTP and password calls, the success body is parsed and returned here.
            HttpResponse httpResponse = put(url, null, headers, rb, requestHandler, responseHandler);
            String resultString = new String(httpResponse.bytes);
            return gson.fromJson(resultString, AuthenticateResponse.class);
        } catch (HttpStatusException e) {
            HttpResponse httpResponse = (HttpResponse) e.getBody();
            String resultString = new String(httpResponse.bytes);
            AuthenticateResponse response = gson.fromJson(resultString, AuthenticateResponse.class);
            throw new HttpStatusException(httpResponse.statusCode, response);
        }
    }

    /**
     * Builds the fullest request in the class (device profile, app version, credentials and the
     * four optional extras maps), posts it with the caller's request type, and on success stores
     * the token headers and every returned identifier. Failures are rethrown with the body parsed
     * as AuthenticateResponse, and no settings change in that case.
     */
    public AuthenticateResponse authenticate(UnifiedRequestConfig.AuthenticateConfig config) throws IOException {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        String mdn = config.phoneNumber;
        // TextUtils.isEmpty treats both null and an empty string as absent, so either falls back
        // to the number reported by the device.
        if (TextUtils.isEmpty(mdn)) {
            mdn = Device.getPhoneNumber(mContext);
        }

        //////////////////////////////////    Build AuthenticateRequestBody //////////////////////////////
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();
        app.packageName = mContext.getPackageName();
        app.version = App.getVersionName(mContext);
        // The integer version code is sent as a string, for example 42 becomes "42".
        app.versionCode = Integer.toString(App.getVersionCode(mContext));
        app.handshakeToken = config.handshakeToken;

        if (!config.applicationExtras.isEmpty()) {
            app.extras = config.applicationExtras;
        }

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.androidId = androidId;
        asset.advertiserId = getAdvertiserId(mContext);
        asset.imei = Device.getImei(mContext);
        asset.phoneNumber = mdn;
        asset.displayName = config.displayName;
        asset.make = android.os.Build.MANUFACTURER;
        asset.model = android.os.Build.MODEL;
        asset.os = "Android";
        asset.osVersion = android.os.Build.VERSION.RELEASE;
        asset.osVersionCode = String.valueOf(android.os.Build.VERSION.SDK_INT);
        // Locale.toString gives forms such as "en_US".
        asset.locale = Locale.getDefault().toString();
        asset.application = app;

        if (!config.assetExtras.isEmpty()) {
            asset.extras = config.assetExtras;
        }

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.identification = config.identification;
        customer.password = config.password;
        customer.asset = asset;

        if (!config.customerExtras.isEmpty()) {
            customer.extras = config.customerExtras;
        }

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        if (!config.accountExtras.isEmpty()) {
            account.extras = config.accountExtras;
        }

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;
        //////////////////////////////////    End Build AuthenticateRequestBody //////////////////////////////

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        HttpResponseHandler responseHandler = new HttpResponseHandler();

        List<Header> headers = new ArrayList<Header>();
        // Unlike the other methods, the request type comes from the caller, so one method serves
        // every operation whose config supplies it.
        headers.add(new BasicHeader("X-Renratro-RequestType", config.requestType.toString()));

        Gson gson = GsonBuilders.newBuilder().create();

        // Declared before the try so the successful response is still in scope after it, for token
        // storage and the settings updates.
        HttpResponse httpResponse;
        AuthenticateResponse response;
        try {
            httpResponse = post(url, null, headers, rb, requestHandler, responseHandler);
            String resultString = new String(httpResponse.bytes);
            response = gson.fromJson(resultString, AuthenticateResponse.class);
        } catch (HttpStatusException e) {
            HttpResponse hr = (HttpResponse) e.getBody();
            String resultString = new String(hr.bytes);
            AuthenticateResponse rsp = gson.fromJson(resultString, AuthenticateResponse.class);
            throw new HttpStatusException(hr.statusCode, rsp);
        }

        // Reached only on success, because the catch always rethrows; tokens are stored before the
        // identifiers.
        storeTokenHeaders(httpResponse);

        // Walks down the response tree null-safely, so any missing level makes all the levels
        // below it null.
        Account ac = response != null ? response.account : null;
        Customer cust = ac != null ? ac.customer : null;
        Asset ass = cust != null ? cust.asset : null;
        Application appl = ass != null ? ass.application : null;

        // Every setting is overwritten, even with null. For example, a response with an account
        // but no customer sets CustomerId, AssetId, ReportingId, ApplicationId, NewAsset and
        // NewApplication to null, which clears values left from an earlier session.
        UnifiedAccountSetting.AccountId.setValue(ac != null ? ac.accountId : null);
        // Boxed with Boolean.valueOf so that null can be stored when the account is absent. A
        // present account whose JSON omits newAccount stores FALSE, because the primitive field
        // defaults to false.
        UnifiedAccountSetting.NewAccount.setValue(ac != null ? Boolean.valueOf(ac.newAccount) : null);
        UnifiedAccountSetting.CustomerId.setValue(cust != null ? cust.customerId : null);
        UnifiedAccountSetting.AssetId.setValue(ass != null ? ass.assetId : null);
        UnifiedAccountSetting.NewAsset.setValue(ass != null ? Boolean.valueOf(ass.newAsset) : null);
        UnifiedAccountSetting.ReportingId.setValue(ass != null ? ass.reportingId : null);
        UnifiedAccountSetting.ApplicationId.setValue(appl != null ? appl.applicationId : null);
        UnifiedAccountSetting.NewApplication.setValue(appl != null ? Boolean.valueOf(appl.newApplication) : null);
        UnifiedAccountSetting.Contract.setValue(ac != null ? ac.contract : null);

        return response;
    }

    /**
     * Posts a minimal request holding only the phone number and identification, tagged
     * FORGOT_USERNAME. The JSON response handler returns the parsed AuthenticateResponse directly,
     * so HTTP errors propagate however the base client raises them, and no settings are touched.
     */
    public AuthenticateResponse forgotUsername(UnifiedRequestConfig.ForgotUsernameConfig config) throws IOException {
        //////////////////////////////  Build UsernameRetrievalRequestBody //////////////////////////////
        Asset asset = new Asset();
        asset.phoneNumber = config.phoneNumber;
        // An empty Application still serializes as an application object, carrying its primitive
        // fields as false.
        asset.application = new Application();

        Customer customer = new Customer();
        customer.identification = config.identification;
        customer.asset = asset;

        Account account = new Account();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;
        //////////////////////////////  End Build UsernameRetrievalRequestBody //////////////////////////////

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "FORGOT_USERNAME"));

        return post(url, null, headers, rb, requestHandler, responseHandler);
    }

    /**
     * Sends a single sign-on request and stores the returned account, customer, asset and application identifiers.
     */
    public AuthenticateResponse singleSignOn(UnifiedRequestConfig.SsoConfig config) throws IOException {
        Application app = new Application();
        app.packageName = mContext.getPackageName();
        app.version = App.getVersionName(mContext);
        app.versionCode = Integer.toString(App.getVersionCode(mContext));
        app.handshakeToken = config.handshakeToken;
        if (!config.applicationExtras.isEmpty()) {
            app.extras = config.applicationExtras;
        }

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.application = app;

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.identification = config.identification;
        customer.password = config.password;
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "SSO"));

        // The request goes through a new UnifiedRestClient built on the same context rather than
        // through this instance.
        UnifiedRestClient client = new UnifiedRestClient(mContext);
        AuthenticateResponse response = client.put(url, null, headers, rb, requestHandler, responseHandler);

        Account ac = response != null ? response.account : null;
        Customer cust = ac != null ? ac.customer : null;
        Asset ass = cust != null ? cust.asset : null;
        Application appl = ass != null ? ass.application : null;

        // Only identifiers are updated: the new flags and the tokens are left alone, and a missing
        // level writes null for the settings beneath it, as in authenticate.
        UnifiedAccountSetting.AccountId.setValue(ac != null ? ac.accountId : null);
        UnifiedAccountSetting.CustomerId.setValue(cust != null ? cust.customerId : null);
        UnifiedAccountSetting.AssetId.setValue(ass != null ? ass.assetId : null);
        UnifiedAccountSetting.ReportingId.setValue(ass != null ? ass.reportingId : null);
        UnifiedAccountSetting.ApplicationId.setValue(appl != null ? appl.applicationId : null);
        UnifiedAccountSetting.Contract.setValue(ac != null ? ac.contract : null);

        return response;
    }

    /**
     * Sends a forgot password request for the given user.
     *
     * @param config the data necessary to make the forgot password call
     * @return a validate user response containing a success field
     */
    public ValidateUserResponse forgotPassword(UnifiedRequestConfig.ForgotPasswordConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.application = app;

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.identification = config.identification;
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        // The raw handler keeps the error body so it can be decoded as a ValidateUserResponse
        // below.
        HttpResponseHandler responseHandler = new HttpResponseHandler();

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "FORGOT_PASSWORD"));

        try {
            // Any success status is reported as success true; the body is not read.
            post(url, null, headers, rb, requestHandler, responseHandler);
            ValidateUserResponse response = new ValidateUserResponse();
            response.success = true;
            return response;
        } catch (HttpStatusException e) {
            HttpResponse httpResponse = (HttpResponse) e.getBody();
            String resultString = new String(httpResponse.bytes);
            ValidateUserResponse response = GsonBuilders.newBuilder().create().fromJson(resultString, ValidateUserResponse.class);
            throw new HttpStatusException(httpResponse.statusCode, response);
        }
    }

    /**
     * Check the email verification status.
     *
     * @param config the email status request data
     * @return a check email status response containing a verified field
     */
    public CheckEmailStatusResponse checkEmailStatus(UnifiedRequestConfig.CheckEmailStatusConfig config) throws IOException {
        // Read from the settings, so a null id yields a path ending in "null". For example, a
        // configured base V and an id of 42 give the URL "V/42".
        String customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        String url = String.format("%s/%s", ConfigurationManager.getInstance().get("UnifiedEmailVerificationUrl", String.class, null), customerId);
        // Despite its name this is a response handler: the GET sends no body, so no request
        // handler is needed.
        JsonResponseHandler<CheckEmailStatusResponse> requestHandler = new JsonResponseHandler<CheckEmailStatusResponse>();
        requestHandler.resourceClass = CheckEmailStatusResponse.class;

        List<Header> headers = new ArrayList<Header>();
        // Authorised with the stored id token, and not with the fields of config.
        headers.add(new BasicHeader("X-Renratro-IdToken", (String) UnifiedAccountSetting.IdToken.getValue()));

        try {
            return get(url, null, headers, requestHandler);
        } catch (HttpStatusException e) {
            // Unlike the raw-handler methods, the exception body is cast straight to
            // CheckEmailStatusResponse, which assumes the JSON handler already parsed the error
            // body; it is rethrown with the same status.
            CheckEmailStatusResponse response = (CheckEmailStatusResponse) e.getBody();
            throw new HttpStatusException(e.getStatus(), response);
        }
    }

    /**
     * Same request shape as forgotUsername, plus customer extras, tagged
     * FORGOT_USERNAME_OTP_VALIDATE. It returns the parsed AuthenticateResponse and leaves the
     * settings unchanged.
     */
    public AuthenticateResponse verifyEmail(UnifiedRequestConfig.VerifyEmailConfig config) throws IOException {
        //////////////////////////////  Build UsernameRetrievalRequestBody //////////////////////////////
        Asset asset = new Asset();
        asset.phoneNumber = config.phoneNumber;
        asset.application = new Application();

        Customer customer = new Customer();
        customer.identification = config.identification;
        customer.asset = asset;

        if (!config.customerExtras.isEmpty()) {
            customer.extras = config.customerExtras;
        }

        Account account = new Account();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;
        //////////////////////////////  End Build UsernameRetrievalRequestBody //////////////////////////////

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "FORGOT_USERNAME_OTP_VALIDATE"));

        return post(url, null, headers, rb, requestHandler, responseHandler);
    }

    /**
     * Sends a PUT tagged SUBSCRIBER_ASSOCIATE with the stored ids and the subscriber phone number.
     * Success returns success true without reading the body, and an error status is rethrown with
     * the body parsed as AssociateSubscriberResponse.
     */
    public AssociateSubscriberResponse associateSubscriber(UnifiedRequestConfig.AssociateSubscriberConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.phoneNumber = config.phoneNumber;
        asset.application = app;

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        HttpResponseHandler responseHandler = new HttpResponseHandler();

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "SUBSCRIBER_ASSOCIATE"));

        try {
            new UnifiedRestClient(mContext).put(url, null, headers, rb, requestHandler, responseHandler);
            AssociateSubscriberResponse response = new AssociateSubscriberResponse();
            response.success = true;
            return response;
        } catch (HttpStatusException e) {
            HttpResponse httpResponse = (HttpResponse) e.getBody();
            String resultString = new String(httpResponse.bytes);
            AssociateSubscriberResponse response = GsonBuilders.newBuilder().create().fromJson(resultString, AssociateSubscriberResponse.class);
            throw new HttpStatusException(httpResponse.statusCode, response);
        }
    }

    /**
     * Sends the subscriber number and OTP code with the stored ids via a PUT tagged
     * SUBSCRIBER_ASSOCIATE_VALIDATE, then saves whichever identifiers the response contains.
     */
    public AuthenticateResponse validateSubscriber(UnifiedRequestConfig.ValidateSubscriberConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.application = app;
        // These two values go only in the asset's extras, serialized as params with the keys
        // subscriberMdn and otpCode; they are not top-level asset fields.
        asset.extras = new HashMap<String, Object>(2);
        asset.extras.put("subscriberMdn", config.phoneNumber);
        asset.extras.put("otpCode", config.otpCode);

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "SUBSCRIBER_ASSOCIATE_VALIDATE"));

        UnifiedRestClient client = new UnifiedRestClient(mContext);
        AuthenticateResponse response = client.put(url, null, headers, rb, requestHandler, responseHandler);

        // Missing customer or asset in the response falls back to the request's asset and application
        Account ac = response != null ? response.account : null;
        Customer cust = ac != null ? ac.customer : null;
        // Only a missing customer selects the request's asset. A customer present without an asset
        // gives null here, which skips the asset settings below.
        Asset ass = cust != null ? cust.asset : asset;
        // A null asset selects the request's app, while an asset without an application gives
        // null. If the response is null, ass is the request asset and appl is app, so AssetId and
        // ApplicationId are rewritten with their stored values and ReportingId becomes null, since
        // the request never set it.
        Application appl = ass != null ? ass.application : app;

        // Each setting group is written only when its part is present, unlike authenticate and
        // singleSignOn, which overwrite with null.
        if (cust != null) {
            UnifiedAccountSetting.CustomerId.setValue(cust.customerId);
        }

        if (ass != null) {
            UnifiedAccountSetting.AssetId.setValue(ass.assetId);
            UnifiedAccountSetting.ReportingId.setValue(ass.reportingId);
        }

        if (ac != null) {
            UnifiedAccountSetting.AccountId.setValue(ac.accountId);
            UnifiedAccountSetting.Contract.setValue(ac.contract);
        }

        if (appl != null) {
            UnifiedAccountSetting.ApplicationId.setValue(appl.applicationId);
        }

        return response;
    }

    /**
     * Sends the stored ids with the identification and password via a PUT tagged EMAIL_ASSOCIATE,
     * and returns the parsed response without updating any settings.
     */
    public AuthenticateResponse associateCustomer(UnifiedRequestConfig.AssociateCustomerConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();

        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();
        asset.application = app;

        Customer customer = new Customer();
        customer.customerId = (String) UnifiedAccountSetting.CustomerId.getValue();
        customer.identification = config.identification;
        customer.password = config.password;
        customer.asset = asset;

        Account account = new Account();
        account.accountId = (String) UnifiedAccountSetting.AccountId.getValue();
        account.customer = customer;

        AuthenticateRequest rb = new AuthenticateRequest();
        rb.account = account;

        String url = ConfigurationManager.getInstance().get("UnifiedAuthenticateUrl", String.class, null);
        JsonRequestHandler<AuthenticateRequest> requestHandler = new JsonRequestHandler<AuthenticateRequest>();
        requestHandler.resourceClass = AuthenticateRequest.class;

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("X-Renratro-RequestType", "EMAIL_ASSOCIATE"));

        return new UnifiedRestClient(mContext).put(url, null, headers, rb, requestHandler, responseHandler);
    }

    /**
     * Sends the current OS version, display name and optional extras for the stored asset as a
     * PATCH wrapped in an asset object. No custom headers are passed, so only what execute or the
     * client adds reaches the server.
     */
    public AssetUpdateResponse updateAsset(UnifiedRequestConfig.AssetUpdateConfig config) throws IOException {
        Asset asset = new Asset();
        asset.assetId = (String) UnifiedAccountSetting.AssetId.getValue();

        // The OS values are re-read on every call, so the server receives the version running at
        // the time of the update.
        asset.osVersion = Build.VERSION.RELEASE;
        asset.osVersionCode = String.valueOf(Build.VERSION.SDK_INT);

        asset.displayName = config.displayName;

        if (!config.assetExtras.isEmpty()) {
            asset.extras = config.assetExtras;
        }

        JsonObject rb = new JsonObject();
        // Serialized with a Gson from GsonBuilders so the @SerializedName mappings apply, for
        // example extras becomes params and androidId becomes assetIdentifier; unset primitives
        // such as newAsset are sent as false.
        rb.add("asset", GsonBuilders.newBuilder().create().toJsonTree(asset));

        // The configured URL is a format template filled with the asset id; for example "A/%s"
        // with id 7 gives "A/7". Surplus arguments are ignored by String.format, and a null
        // template throws NullPointerException.
        String url = String.format(ConfigurationManager.getInstance().get("UnifiedAssetUpdateUrl", String.class, null), UnifiedAccountSetting.AssetId.getValue());
        JsonRequestHandler<JsonObject> requestHandler = new JsonRequestHandler<JsonObject>();
        requestHandler.resourceClass = JsonObject.class;

        JsonResponseHandler<AssetUpdateResponse> responseHandler = new JsonResponseHandler<AssetUpdateResponse>();
        responseHandler.resourceClass = AssetUpdateResponse.class;

        return new UnifiedRestClient(mContext).patch(url, null, null, rb, requestHandler, responseHandler);
    }

    /**
     * Sends the stored application id, the current app version and the handshake token as a PATCH
     * wrapped in an application object, using the same URL-template scheme as updateAsset.
     */
    public ApplicationUpdateResponse updateApplication(UnifiedRequestConfig.ApplicationUpdateConfig config) throws IOException {
        Application app = new Application();
        app.applicationId = (String) UnifiedAccountSetting.ApplicationId.getValue();
        app.version = App.getVersionName(mContext);
        app.versionCode = Integer.toString(App.getVersionCode(mContext));
        app.handshakeToken = config.handshakeToken;

        if (!config.applicationExtras.isEmpty()) {
            app.extras = config.applicationExtras;
        }

        JsonObject rb = new JsonObject();
        rb.add("application", GsonBuilders.newBuilder().create().toJsonTree(app));

        // Filled from the stored ApplicationId; a null id is formatted as "null".
        String url = String.format(ConfigurationManager.getInstance().get("UnifiedApplicationUpdateUrl", String.class, null), UnifiedAccountSetting.ApplicationId.getValue());
        JsonRequestHandler<JsonObject> requestHandler = new JsonRequestHandler<JsonObject>();
        requestHandler.resourceClass = JsonObject.class;

        JsonResponseHandler<ApplicationUpdateResponse> responseHandler = new JsonResponseHandler<ApplicationUpdateResponse>();
        responseHandler.resourceClass = ApplicationUpdateResponse.class;

        return new UnifiedRestClient(mContext).patch(url, null, null, rb, requestHandler, responseHandler);
    }

    /**
     * Fetches the stored account by formatting its id into the configured details URL.
     */
    public AuthenticateResponse getAccount() throws IOException {

        String url = String.format(ConfigurationManager.getInstance().get("UnifiedAccountDetailsUrl", String.class, null), UnifiedAccountSetting.AccountId.getValue());

        JsonResponseHandler<AuthenticateResponse> responseHandler = new JsonResponseHandler<AuthenticateResponse>();
        responseHandler.resourceClass = AuthenticateResponse.class;

        AuthenticateResponse accountResponse = new UnifiedRestClient(mContext).get(url, null, null, responseHandler);

        // Only the contract setting is refreshed; a response without an account clears it to null.
        UnifiedAccountSetting.Contract
                .setValue(accountResponse.account != null ? accountResponse.account.contract : null);

        return accountResponse;
    }

    /**
     * Reads the id and refresh tokens and their expiry timestamps from the response headers and
     * persists them, with each expiry stored as epoch milliseconds.
     */
    private void storeTokenHeaders(HttpResponse response) {
        UtcDateFormat dateFormatter = new UtcDateFormat();

        String idToken = Headers.getString(response.headers, "X-Renratro-IdToken");
        // Both expiry dates are parsed before anything is stored, so an exception while parsing
        // leaves all four token settings unchanged.
        Date idTokenExpiryDate = dateFormatter.parse(Headers.getString(response.headers, "X-Renratro-IdTokenExpires"));
        long idTokenExpiration = idTokenExpiryDate.getTime();

        String refreshToken = Headers.getString(response.headers, "X-Renratro-RefreshToken");
        Date refreshTokenExpiryDate = dateFormatter.parse(Headers.getString(response.headers, "X-Renratro-RefreshTokenExpires"));
        long refreshTokenExpiration = refreshTokenExpiryDate.getTime();

        UnifiedAccountSetting.IdToken.setValue(idToken);
        UnifiedAccountSetting.IdTokenExpiration.setValue(idTokenExpiration);

        UnifiedAccountSetting.RefreshToken.setValue(refreshToken);
        UnifiedAccountSetting.RefreshTokenExpiration.setValue(refreshTokenExpiration);
    }

    /**
     * Adds the configured API key, carrier id and app name headers to each request that reaches
     * this method, then hands off to RestClient.
     */
    @Override
    protected <TReq, TRes> TRes execute(String requestId, String method, String url,
                                        List<Header> headers, TReq body,
                                        RequestHandler<TReq> requestHandler,
                                        ResponseHandler<TRes> responseHandler) throws IOException {

        // Callers such as updateAsset pass null headers, so an empty list is created; ArrayList
        // grows past its initial capacity of one as the three headers are added.
        headers = headers == null ? new ArrayList<Header>(1) : headers;

        // Each value comes from configuration with a null default, so an unconfigured key produces
        // a header whose value is null.
        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-ApiKey", ConfigurationManager.getInstance().get("UnifiedApiKey", String.class, null)));
        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-CarrierId", ConfigurationManager.getInstance().get("UnifiedCarrierId", String.class, null)));
        Headers.replaceHeader(headers, new BasicHeader("X-Renratro-AppName", ConfigurationManager.getInstance().get("UnifiedAppName", String.class, null)));

        return super.execute(requestId, method, url, headers, body, requestHandler, responseHandler);
    }

    private String getAdvertiserId(Context context) {
        try {
            // getAdvertisingIdInfo blocks and throws on the main thread, so calling this there
            // falls into the catch and yields null.
            @SuppressWarnings("deprecation") AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (Exception e) {
            // Failures are logged only at debug level and the advertising id is omitted, so the
            // calling request still goes ahead.
            mLogger.debug("error fetching the advertising id", e);
            return null;
        }
    }

    /**
     * Shared result type for the authenticate-style calls; account mirrors the request tree, so
     * its ids can be written back to the settings.
     */
    public static final class AuthenticateResponse implements Serializable {
        private static final long serialVersionUID = 6061405565327738435L;
        public UnifiedRestClient.Error[] errors;
        public RetryParams retryParams;
        public Account account;
    }

    /**
     * Parsed from the PATCH response of updateApplication.
     */
    public static final class ApplicationUpdateResponse implements Serializable {
        private static final long serialVersionUID = 6891250838169279774L;
        public UnifiedRestClient.Error[] errors;
        public Application application;
    }

    ///////////////////////////////////////////////////////////////
    //////////////       Public Static Classes     ////////////////////
    ///////////////////////////////////////////////////////////////

    public static final class AssetUpdateResponse implements Serializable {
        private static final long serialVersionUID = 7229917771198706048L;
        public UnifiedRestClient.Error[] errors;
        public Asset asset;
    }

    /**
     * The success flag is set locally by associateSubscriber on a success status; on an error it
     * holds whatever the error JSON carries, and false when the JSON leaves it out.
     */
    public static final class AssociateSubscriberResponse implements Serializable {
        private static final long serialVersionUID = 3193925808403765573L;
        public UnifiedRestClient.Error[] errors;
        public boolean success;
    }

    /////////////////////////////////////////////////////////////////////////
    //////////// AUTHENTICATE REQUEST //////////////////////////
    /////////////////////////////////////////////////////////////////////////

    private static final class AuthenticateRequest implements Serializable {
        private static final long serialVersionUID = -3070464368338262596L;
        public Account account;
    }

    /**
     * Serves as both request and response model; extras maps to the JSON key params.
     */
    public static class Account implements Serializable {
        private static final long serialVersionUID = -3447495869575629403L;
        public String accountId;
        /**
         * A primitive, so it reads false whenever the JSON omits it.
         */
        public boolean newAccount;
        public Customer customer;
        @SerializedName("params")
        public Map<String, Object> extras;
        public UnifiedAccountContract contract;
    }

    public static class Customer implements Serializable {
        private static final long serialVersionUID = 5347635746056774888L;
        public String customerId;
        @Expose(serialize = false)
        public boolean newCustomer;
        public String identification;
        public String password;
        public Asset asset;
        @SerializedName("params")
        public Map<String, Object> extras;
    }

    /**
     * Field and JSON names differ for imei (mobileEquipmentId), androidId (assetIdentifier) and
     * reportingId (universalId), and reportingId is persisted as ReportingId.
     */
    public static class Asset implements Serializable {
        private static final long serialVersionUID = -1700456815791750262L;
        public String assetId;
        public boolean newAsset;
        @SerializedName("mobileEquipmentId")
        public String imei;
        @SerializedName("assetIdentifier")
        public String androidId;
        public String advertiserId;
        public String phoneNumber;
        public String displayName;
        public String make;
        public String model;
        public String os;
        public String osVersion;
        public String osVersionCode;
        public String locale;
        @SerializedName("universalId")
        public String reportingId;
        public Application application;
        @SerializedName("params")
        public Map<String, Object> extras;
    }

    public static class Application implements Serializable {
        private static final long serialVersionUID = 6311713299635963136L;
        public String applicationId;
        public boolean newApplication;
        public String packageName;
        public String version;
        public String versionCode;
        public String handshakeToken;
        @SerializedName("params")
        public Map<String, Object> extras;
    }

    /**
     * Filled by Gson from the error or response JSON; each int stays 0 when the key is absent.
     */
    public static class RetryParams implements Serializable {
        private static final long serialVersionUID = 7677259459559791370L;
        public int expTimeInSec;
        public int max;
        public int remaining;
    }

    /**
     * The success flag is set locally by requestOtp on a success status; on an error it comes from
     * the error body.
     */
    public static final class OtpResponse implements Serializable {
        private static final long serialVersionUID = -4525495469147493864L;
        public UnifiedRestClient.Error[] errors;
        public boolean success;
    }

    /**
     * Built locally as success true by forgotPassword, or parsed from the error body when the call
     * fails.
     */
    public static final class ValidateUserResponse implements Serializable {
        private static final long serialVersionUID = 5951106986345180285L;
        public UnifiedRestClient.Error[] errors;
        public boolean success;
    }

    /**
     * Returned by checkEmailStatus; verified is false when the JSON omits it.
     */
    public static final class CheckEmailStatusResponse implements Serializable {
        private static final long serialVersionUID = 1727594888736236420L;
        public UnifiedRestClient.Error[] errors;
        public boolean verified;
    }

    /**
     * Carries the same fields as CheckEmailStatusResponse plus retryParams.
     */
    public static final class VerifyEmailResponse implements Serializable {
        private static final long serialVersionUID = -5538037327128775636L;
        public UnifiedRestClient.Error[] errors;
        public boolean verified;
        public RetryParams retryParams;
    }
}
