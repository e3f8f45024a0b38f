/*
 * Drives a router's admin interface through named HTTP actions described by a downloaded config,
 * behind one shared instance. init first classifies the gateway directly. If that fails or throws,
 * it waits on a background thread for a UPnP gateway to be found and classifies by that gateway's
 * make and model instead. A supported result is parsed into a Config, its actions are indexed by
 * name, and the router address and default admin credentials are seeded into the global key-value
 * cache in GILocalStorage. Router operations then check the initialized flag, write their inputs
 * into that shared cache and hand an action name plus the config to HttpExecutor, which reports
 * through the caller's callback; setting changes put old cache values back when the router reports
 * an error.
 */
package ai.milera.sdk.gi;

import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.discovery.utils.SDKGlobal;
import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.classify.GIClassify;
import ai.milera.sdk.gi.exceptions.GIInvalidInputException;
import ai.milera.sdk.gi.exceptions.GINoActionFoundException;
import ai.milera.sdk.gi.exceptions.NotInitilizedException;
import ai.milera.sdk.gi.model.RouterAction;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.Config;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponse;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponseCallback;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponse;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponseCallback;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponseCallback;
import ai.milera.sdk.gi.model.url.DiscoveryUrls;
import ai.milera.sdk.gi.model.url.Url;
import ai.milera.sdk.gi.requesthandler.HttpExecutor;
import ai.milera.sdk.gi.utils.GILocalStorage;
import ai.milera.sdk.gi.utils.GiUtils;
import ai.milera.sdk.provider.WixiProviders;
import ai.milera.sdk.wixicore.WixiNetworkTransport;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Holds parsed router state for the whole process; callers obtain it through getInstance and must
 * get a successful init callback before any router operation.
 */
public class GatewayInteraction {

    /**
     * Public and static, so it is shared process-wide; init assigns it before classification and
     * _init assigns it again from the same consumer.
     */
    public static WixiNetworkTransport wixiNetworkTransport;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final GatewayInteraction gatewayInteraction = new GatewayInteraction();

    /**
     * Becomes true only inside _init, after the config has been parsed and indexed. An unsupported
     * or failed classification resets it through _setInitFalse. Each router operation throws
     * NotInitilizedException while it is false.
     */
    private boolean initialized = false;

    /**
     * Stays null until _init parses a config, so getConfig can return null before a successful
     * init.
     */
    private Config config = null;

    /**
     * Runs the blocking IGD wait away from the caller's thread; because the pool has a single
     * thread, fallback attempts from repeated init calls run one after another.
     */
    private final ExecutorService mExecutorService = WixiProviders.Companion.provideSingleThreadPool();

    private GatewayInteraction() {
    }


    public static GatewayInteraction getInstance() {
        return gatewayInteraction;
    }


    /**
     * Returns without a result; success or failure arrives only through the callback, and on the
     * UPnP fallback path the callback runs on the executor thread.
     */
    public void init(Context context, final WixiApiConsumer apiConsumer, final WixiClassifyResponseCallback callback) {

        WixiNetworkTransport networkTransport = apiConsumer.getNetworkTransport();
        String ip = GiUtils.getRouterIp(networkTransport);

        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.router_ip.name(), "http://" + ip);
        GatewayInteraction.wixiNetworkTransport = networkTransport;

        try {
            GIClassify classify = new GIClassify(context);
            classify.classify(context, apiConsumer, new WixiClassifyResponseCallback() {
                @Override
                public void onSuccess(WixiClassifyResponse wixiConfigResponse) {
                    if (wixiConfigResponse.isSupported()) {
                        SdkLogs.Companion.s("GI", "init: is supported");

                        // A supported classification can still fail here, for example when the
                        // config JSON does not parse, and that case is reported as unsupported.
                        if (!_init(apiConsumer, wixiConfigResponse.getConfigJson(), ip)) {
                            _setInitFalse();
                            wixiConfigResponse.setSupported(false);
                            callback.onError(wixiConfigResponse);
                            return;
                        }
                        // These writes must come after _init, because _init clears the whole cache
                        // and would erase node_slug if it were stored earlier.
                        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.node_slug.name(), wixiConfigResponse.getNode_slug());
                        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name.name(), config.getDefaultAdmin());
                        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_password.name(), config.getDefaultPassword());
                        callback.onSuccess(wixiConfigResponse);
                    } else {
                        SdkLogs.Companion.s("GI", "init: is not supported");
                        _setInitFalse();
                        callback.onError(wixiConfigResponse);
                    }
                }

                @Override
                public void onError(WixiClassifyResponse wixiConfigResponse) {
                    SdkLogs.Companion.s("GI", "init: onError");

                    // Handed to the executor because checkIGD can sleep for up to 24 seconds, and
                    // that wait must not block the thread that delivered the classification error.
                    mExecutorService.execute(() -> {
                        checkIGD();

                        // The flag is read from SDKGlobal, so it reflects gateway discovery done
                        // outside this class; it is true here either from before the wait or
                        // because it turned true during it.
                        if (SDKGlobal.Companion.getIGD_FOUND()) {
                            // Uses the address reported by the IGD rather than the one read from
                            // the network transport, so the router_ip stored by _init may differ
                            // from the one written at the start of init.
                            initWithUpnp(apiConsumer, context, SDKGlobal.Companion.getGATEWAY_MAKE_FROM_IGD(),
                                    SDKGlobal.Companion.getGATEWAY_MODEL_FROM_IGD(), SDKGlobal.Companion.getGATEWAY_IP_FROM_IGD(), callback);

                        } else
                            callback.onError(wixiConfigResponse);
                    });
                }
            });
        } catch (Exception e) {
            SdkLogs.Companion.e("GI", "encountered exception", e);

            // Same fallback as the onError path, used when GIClassify throws instead of calling
            // back.
            mExecutorService.execute(() -> {
                checkIGD();
                if (SDKGlobal.Companion.getIGD_FOUND())
                    initWithUpnp(apiConsumer, context, SDKGlobal.Companion.getGATEWAY_MAKE_FROM_IGD(),
                            SDKGlobal.Companion.getGATEWAY_MODEL_FROM_IGD(), SDKGlobal.Companion.getGATEWAY_IP_FROM_IGD(), callback);
                else {
                    // With no IGD there is no classify response to forward, so a new one is built
                    // from whatever make and model SDKGlobal holds, and it is marked unsupported.
                    WixiClassifyResponse response = new WixiClassifyResponse();
                    response.setMake(SDKGlobal.Companion.getGATEWAY_MAKE_FROM_IGD());
                    response.setModel(SDKGlobal.Companion.getGATEWAY_MODEL_FROM_IGD());
                    response.setSupported(false);
                    callback.onError(response);
                }
            });
        }

    }

    /**
     * Second classification path keyed only on the make and model reported over UPnP; on success
     * it initializes against routerIp and fills the cache exactly as init does.
     */
    private void initWithUpnp(WixiApiConsumer apiConsumer, Context context, String make, String model, String routerIp, final WixiClassifyResponseCallback callback) {
        GIClassify classify = new GIClassify(context);
        classify.classifyWithUpnp(make, model, new WixiClassifyResponseCallback() {
            @Override
            public void onSuccess(WixiClassifyResponse wixiConfigResponse) {
                SdkLogs.Companion.s("GI", "initWithU onSuccess for: " + routerIp);
                if (wixiConfigResponse.isSupported()) {
                    // The same order as in init applies: _init first, then the cache writes that
                    // its clear would otherwise erase.
                    if (!_init(apiConsumer, wixiConfigResponse.getConfigJson(), routerIp)) {
                        _setInitFalse();
                        wixiConfigResponse.setSupported(false);
                        callback.onError(wixiConfigResponse);
                        return;
                    }
                    GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.node_slug.name(), wixiConfigResponse.getNode_slug());
                    GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name.name(), config.getDefaultAdmin());
                    GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_password.name(), config.getDefaultPassword());
                    callback.onSuccess(wixiConfigResponse);
                } else {
                    _setInitFalse();
                    callback.onError(wixiConfigResponse);
                }
            }

            @Override
            public void onError(WixiClassifyResponse wixiConfigResponse) {
                SdkLogs.Companion.s("GI", "initWithU onError for: " + routerIp);
                // An error here is forwarded unchanged; initialized is not touched on this path.
                callback.onError(wixiConfigResponse);
            }
        });
    }

    /**
     * Polls the IGD flag every 2 seconds, at most 12 times (about 24 seconds), and returns at once
     * if the flag is already set; it returns either way, so callers must check the flag afterward.
     */
    private void checkIGD() {
        int count = 0;
        while (!SDKGlobal.Companion.getIGD_FOUND() && count < 12) {

            try {
                SdkLogs.Companion.s("GI", "checkIGD: Waiting for at least one IGD");

                Thread.sleep(2000);

                count++;
            } catch (InterruptedException e) {
                // An interrupted sleep is logged and does not increase count, so it does not use
                // up one of the 12 attempts.
                SdkLogs.Companion.e("GI", "was interrupted", e);
            }
        }
    }


    private void _setInitFalse() {
        initialized = false;
    }

    /**
     * Returns false on any exception, for example malformed JSON, or a null config (which Gson
     * returns for null input) that then fails in the loop below. In every failure case initialized
     * is left unchanged.
     */
    private boolean _init(final WixiApiConsumer apiConsumer, String configJson, String ip) {
        try {
            SdkLogs.Companion.s("GI", "_init started for ip: " + ip);
            wixiNetworkTransport = apiConsumer.getNetworkTransport();
            config = new Gson().fromJson(configJson, Config.class);

            // Only actions named exactly wifi_24g or wifi_5g are forced to loseConnection true;
            // every other action keeps the value parsed from the JSON.
            for (Action action : config.getActions()) {
                String actionName = action.getAction();
                if (TextUtils.equals(actionName, "wifi_24g") || TextUtils.equals(actionName, "wifi_5g")) {
                    action.setLoseConnection(true);
                }
            }

            // Wipes every cached key, including credentials set earlier through setRouterCreds and
            // any values left from a previous router, so router_ip has to be written again right
            // after.
            GILocalStorage.GIGlobalKeyValueCache.clear();
            GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.router_ip.name(), "http://" + ip);
            // Indexing must happen before initialized becomes true, because every action lookup
            // goes through the actions map.
            createHashMapForAction(config);
            initialized = true;
            GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name.name(), config.getDefaultAdmin());
            GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_password.name(), config.getDefaultPassword());

        } catch (Exception e) {
            SdkLogs.Companion.e("GI", "encountered exception", e);
            return false;
        }

        SdkLogs.Companion.s("GI", "_init finished for ip: " + ip);
        return true;
    }


    /**
     * Null values are stored as empty strings. The values go both to the working credential keys
     * and to the *_from_app keys. There is no init check, so credentials set before a successful
     * init are erased by _init's clear.
     */
    public void setRouterCreds(String username, String password) {
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name.name(), username == null ? "" : username);
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_password.name(), password == null ? "" : password);
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name_from_app.name(), username == null ? "" : username);
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_password_from_app.name(), password == null ? "" : password);
        SdkLogs.Companion.s("GI", "setRouterCreds succeeded");
    }

    /**
     * Each call resets requestCount to "0" and clears nonce before any request is sent.
     * before_login runs only while GILocalStorage.ran_before_login is false, and the nested login
     * sets that flag, so later logins skip it until the flag is reset.
     */
    public void login(final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }


        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.requestCount.name(), "0");
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.nonce.name(), null);

        if (config.getActionsMap().containsKey(RouterAction.before_login.name()) && !GILocalStorage.ran_before_login) {
            // Login continues after before_login whether it succeeds or fails. The callback
            // methods cannot throw GINoActionFoundException, so a missing login action found there
            // is only logged and wixiConfigResponseCallback receives nothing.
            HttpExecutor.getInstance().executeAction(config, RouterAction.before_login.name(), new WixiConfigResponseCallback() {
                @Override
                public void onSuccess(WixiConfigResponse wixiConfigResponse) {
                    SdkLogs.Companion.s("GI", "pre-login onSuccess");
                    try {
                        login();
                    } catch (GINoActionFoundException e) {
                        SdkLogs.Companion.s("GI", "onSuccess: login action not found");
                    }
                }

                private void login() throws GINoActionFoundException {
                    GILocalStorage.ran_before_login = true;
                    HttpExecutor.getInstance().executeAction(config, RouterAction.login.name(), wixiConfigResponseCallback);
                }

                @Override
                public void onError(WixiConfigResponse wixiConfigResponse) {
                    SdkLogs.Companion.s("GI", "pre-login onError");
                    try {
                        login();
                    } catch (GINoActionFoundException e) {
                        SdkLogs.Companion.s("GI", "onError: login action not found");
                    }
                }
            });
        } else HttpExecutor.getInstance().executeAction(config, RouterAction.login.name(), wixiConfigResponseCallback);

    }

    public void logout(final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        HttpExecutor.getInstance().executeAction(config, RouterAction.logout.name(), wixiConfigResponseCallback);
    }

    /**
     * Uses the get_wifi_details_new action; the SSID and passphrase come back in the callback's
     * response, not in a return value.
     */
    public void getSSIDAndPassphrase(final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        HttpExecutor.getInstance().executeAction(config, RouterAction.get_wifi_details_new.name(), wixiConfigResponseCallback);
    }

    /**
     * Runs any action by its name. GiUtils.isEmpty decides what counts as empty, and an empty name
     * is rejected before HttpExecutor is called.
     */
    private void executeAction(String action, final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {
        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }
        if (GiUtils.isEmpty(action)) {
            String message = "action :" + action + " is empty";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }

        HttpExecutor.getInstance().executeAction(config, action, wixiConfigResponseCallback);
    }

    /**
     * Accepts only RouterAction constants and forwards their enum names to the string overload,
     * which checks initialization a second time.
     */
    public void executeAction(final RouterAction routerAction, final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        executeAction(routerAction.name(), wixiConfigResponseCallback);

    }

    public void reboot(final WixiConfigResponseCallback wixiConfigResponseCallback) throws NotInitilizedException, GINoActionFoundException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        HttpExecutor.getInstance().executeAction(config, RouterAction.reboot.name(), wixiConfigResponseCallback);

    }

    /**
     * Writes the new SSID into the cache under wifi_24g_ssid and runs the action. If the router
     * reports an error, the previous cached SSID is restored.
     */
    public void change24gSSID(String newSsid,
                              final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        // An empty string is rejected the same way as null, although the message says only null.
        if (newSsid == null || newSsid.isEmpty()) {
            String message = "SSID is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }

        // Prefers the dedicated action when the config defines it. For example, a config with only
        // set_wifi_24g falls back to that combined action, which reads the SSID from the same
        // cache key.
        String action = config.getActionsMap().containsKey(RouterAction.set_wifi_24g_ssid.name()) ? RouterAction.set_wifi_24g_ssid.name() : RouterAction.set_wifi_24g.name();

        executeGenericAction(RouterParameters.wifi_24g_ssid.name(), newSsid, action, wiXiResponseCallback);

        // Logged once the request has been handed to HttpExecutor; the real outcome arrives later
        // through the callback.
        SdkLogs.Companion.i("GI", "Change 2.4 ssid job submitted with new ssid:" + newSsid);
    }

    public void change24gPassphrase(String newPassphrase,
                                    final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {
        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        if (newPassphrase == null || newPassphrase.isEmpty()) {
            String message = "Passphrase is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }
        // Same choice as for the SSID: set_wifi_24g_passphrase if the config defines it, otherwise
        // set_wifi_24g.
        String action = config.getActionsMap().containsKey(RouterAction.set_wifi_24g_passphrase.name()) ? RouterAction.set_wifi_24g_passphrase.name() : RouterAction.set_wifi_24g.name();

        executeGenericAction(RouterParameters.wifi_24g_passphrase.name(), newPassphrase, action, wiXiResponseCallback);

        SdkLogs.Companion.i("GI", "Change passphrase for 2.4 job submited");

    }

    public void change5gSSID(String newSsid,
                             final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        if (newSsid == null || newSsid.isEmpty()) {
            String message = "SSID is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }

        // Chooses between the dedicated 5 GHz SSID action and the combined set_wifi_5g action,
        // depending on which key the actions map holds.
        String action = config.getActionsMap().containsKey(RouterParameters.set_wifi_5g_ssid.name()) ? RouterParameters.set_wifi_5g_ssid.name() : RouterParameters.set_wifi_5g.name();

        executeGenericAction(RouterParameters.wifi_5g_ssid.name(), newSsid, action, wiXiResponseCallback);

    }


    public void change5gPassphrase(String newPassphrase,
                                   final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {
        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        if (newPassphrase == null || newPassphrase.isEmpty()) {
            String message = "Passphrase is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }

        // Uses the dedicated 5 GHz passphrase action when it is defined, otherwise the combined
        // set_wifi_5g action.
        String action = config.getActionsMap().containsKey(RouterAction.set_wifi_5g_passphrase.name()) ? RouterAction.set_wifi_5g_passphrase.name() : RouterAction.set_wifi_5g.name();

        executeGenericAction(RouterParameters.wifi_5g_passphrase.name(), newPassphrase, action, wiXiResponseCallback);

    }


    /**
     * Both servers are required. The new values are written into the cache before the request so
     * the action can read them; on error the earlier values (possibly null) are written back.
     */
    public void changeDNS(String primaryDnsServer, String secondaryDnsServer, final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {
        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        if (primaryDnsServer == null || primaryDnsServer.isEmpty()) {
            String message = "PrimaryDnsServer is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }
        if (secondaryDnsServer == null || secondaryDnsServer.isEmpty()) {
            String message = "SecondaryDnsServer is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }

        HashMap<String, String> errorParamMap = new HashMap<String, String>();
        // Left empty on purpose: on success nothing extra is written, because the new DNS values
        // are already in the cache.
        HashMap<String, String> successParamMap = new HashMap<String, String>();

        errorParamMap.put(RouterParameters.secondaryDnsServer.name(), GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.secondaryDnsServer.name()));
        errorParamMap.put(RouterParameters.primaryDnsServer.name(), GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.primaryDnsServer.name()));

        // Written after the old values were saved above; reversing these steps would save the new
        // values as the rollback values.
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.secondaryDnsServer.name(), secondaryDnsServer);
        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.primaryDnsServer.name(), primaryDnsServer);

        executeGenericAction(successParamMap, errorParamMap, RouterAction.set_dns_resolver.name(), wiXiResponseCallback);
    }

    /**
     * The new password goes only to the new_password key before the request, so admin_password
     * still holds the current password while the action runs. admin_password changes to the new
     * value only after the router reports success.
     */
    public void changeAdminPassword(String newPassword, final WixiConfigResponseCallback wiXiResponseCallback) throws NotInitilizedException, GINoActionFoundException, GIInvalidInputException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        if (newPassword == null || newPassword.isEmpty()) {
            String message = "Password is null";
            SdkLogs.Companion.e("GI", message);
            throw new GIInvalidInputException(message);
        }
        HashMap<String, String> errorParamMap = new HashMap<String, String>();
        // On error the current admin password is written back, which leaves admin_password as it
        // was before the call.
        errorParamMap.put(RouterParameters.admin_password.name(), GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.admin_password.name()));

        HashMap<String, String> successParamMap = new HashMap<String, String>();
        successParamMap.put(RouterParameters.admin_password.name(), newPassword);

        GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.new_password.name(), newPassword);

        executeGenericAction(successParamMap, errorParamMap, RouterAction.set_admin_password.name(), wiXiResponseCallback);
    }


    /**
     * Sets the new param value in GIGlobalKeyValueCache and executes the action.
     * In case of failure the old param value is set back in GIGlobalKeyValueCache.
     *
     * @param paramName                 Router Parameter that is intending to configure, e.g. 5g password
     * @param paramValue                new value of the parameter intending to configure
     * @param action                    Action name that will be used for configure
     * @param wixiConfigResponseCallback -
     * @throws GINoActionFoundException -
     */
    private void executeGenericAction(final String paramName,
                                      final String paramValue,
                                      final String action,
                                      final WixiConfigResponseCallback wixiConfigResponseCallback) throws GINoActionFoundException {

        final String oldParamValue = GILocalStorage.GIGlobalKeyValueCache.get(paramName);  // Saving old param value before changing

        // Written before the request because HttpExecutor takes action parameters from the shared
        // cache rather than from arguments.
        GILocalStorage.GIGlobalKeyValueCache.put(paramName, paramValue);

        HttpExecutor.getInstance().executeAction(config, action, new WixiConfigResponseCallback() {
            @Override
            public void onSuccess(WixiConfigResponse wixiConfigResponse) {
                SdkLogs.Companion.i("GI", "executeGenericAction onSuccess");
                wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
            }

            @Override
            public void onError(WixiConfigResponse wixiConfigResponse) {
                SdkLogs.Companion.i("GI", "executeGenericAction onError");
                // Puts back the value saved before the call. When the key was missing before, this
                // writes back whatever get returned for it.
                GILocalStorage.GIGlobalKeyValueCache.put(paramName, oldParamValue);
                wixiConfigResponseCallback.onError(wixiConfigResponse);
            }
        });
    }

    /**
     * Unlike the single-parameter version, callers prepare the cache themselves; this method only
     * applies successParamMap or errorParamMap once the router answers.
     */
    private void executeGenericAction(final HashMap<String, String> successParamMap,
                                      final HashMap<String, String> errorParamMap,
                                      String action,
                                      final WixiConfigResponseCallback wixiConfigResponseCallback) throws GINoActionFoundException, NotInitilizedException {

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }


        HttpExecutor.getInstance().executeAction(config, action, new WixiConfigResponseCallback() {
            @Override
            public void onSuccess(WixiConfigResponse wixiConfigResponse) {
                // The caller's onSuccess runs before successParamMap is applied, so code in that
                // callback still sees the old cache values for those keys.
                wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                GILocalStorage.GIGlobalKeyValueCache.putAll(successParamMap);
            }

            @Override
            public void onError(WixiConfigResponse wixiConfigResponse) {
                // On error the rollback values are written first, so the caller's onError already
                // sees the restored cache.
                GILocalStorage.GIGlobalKeyValueCache.putAll(errorParamMap);
                wixiConfigResponseCallback.onError(wixiConfigResponse);
            }
        });
    }


    /**
     * Logs in first and only then runs the discovery URLs. Empty input falls back to a bundled
     * resource chosen by the cached node slug, and empty JSON after that fallback throws
     * GIInvalidInputException.
     */
    public void executeAdvancedDiscoveryUrls(String _advancedDiscoveryJson,
                                             final WixiADResponseCallback wixiADResponseCallback,
                                             Context context) throws NotInitilizedException, GIInvalidInputException, Exception {

        SdkLogs.Companion.s("GI", "execute AD Urls started");

        if (!initialized) {
            throw new NotInitilizedException("GatewayInteraction is not initialized, please call init");
        }

        final String advancedDiscoveryJson;

        if (_advancedDiscoveryJson == null || _advancedDiscoveryJson.isEmpty()) {
            // Returns null when no bundled file matches the slug, which the check below turns into
            // GIInvalidInputException.
            advancedDiscoveryJson = readAdvanceDiscoveryJsonFromLocal(context);
        } else advancedDiscoveryJson = _advancedDiscoveryJson;

        if (advancedDiscoveryJson == null || advancedDiscoveryJson.isEmpty()) {
            String mes = "AD result is empty";
            SdkLogs.Companion.s("GI", mes);
            throw new GIInvalidInputException(mes);
        }

        // This login goes through the normal login flow, including a before_login step that has
        // not run yet; a login error is converted and passed to wixiADResponseCallback.
        login(new WixiConfigResponseCallback() {
            @Override
            public void onSuccess(WixiConfigResponse wixiConfigResponse) {
                SdkLogs.Companion.s("GI", "login onSuccess");
                try {
                    DiscoveryUrls discoveryUrls = new Gson().fromJson(advancedDiscoveryJson, DiscoveryUrls.class);

                    // A JSON that parses to null is only logged, and wixiADResponseCallback is not
                    // called in that case.
                    if (discoveryUrls != null) {
                        List<Url> urls = discoveryUrls.getResponse().getUrls();
                        HttpExecutor.getInstance().executeAdvancedDiscoveryUrls(urls, wixiADResponseCallback);
                    } else
                        SdkLogs.Companion.e("GI", "DiscoveryUrls is null json:" + advancedDiscoveryJson);

                } catch (Exception e) {
                    SdkLogs.Companion.e("GI", "Failed to execute AD urls", e);
                    // Any exception is rethrown out of this callback to whatever code invoked
                    // onSuccess, and wixiADResponseCallback is not notified.
                    throw e;
                }
            }

            @Override
            public void onError(WixiConfigResponse wixiConfigResponse) {

                SdkLogs.Companion.s("GI", "login onError");
                wixiADResponseCallback.onError(WixiADResponse.Companion.fromWixiConfigResponse(wixiConfigResponse));
            }
        });
    }

    /**
     * Builds a name from "ad_" and the cached node slug (a slug of abc gives "ad_abc") and reads
     * the file only if the resolved name does not contain "UNKNOWN". Exceptions are logged and
     * give null.
     */
    private String readAdvanceDiscoveryJsonFromLocal(Context context) {
        String adJson = null;
        try {
            String slug = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.node_slug.name());
            String resourceName = GiUtils.getResourceName("ad_" + slug);
            if (!resourceName.contains("UNKNOWN"))
                adJson = GiUtils.readResourceFile(resourceName, context);
        } catch (Exception e) {
            SdkLogs.Companion.e("GI", "encountered exception", e);
        }
        return adJson;
    }

    /**
     * Returns the same Config object this instance uses, or null before the first successful
     * _init.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Fills the config's own actions map keyed by action name. When two actions share a name, the
     * later one in the list replaces the earlier.
     */
    private void createHashMapForAction(Config config) {

        if (config == null)
            return;

        for (Action action : config.getActions()) {
            config.getActionsMap().put(action.getAction(), action);
        }
    }

}
