/*
 * Runs configured router actions and advanced-discovery URL probes over HTTP through the shared
 * GatewayRequestHandler, and reports each outcome asynchronously to a callback. The public
 * executeAction looks up an action or its first step, builds a URL from the cached router IP, a
 * port and the action's path, and then either fetches and submits an HTML form or sends a GET,
 * POST, PUT or DELETE request. Responses are judged against the action's failure codes and
 * strings. On failure the code tries the ifFailExecuteNext action and then any remaining ports; on
 * success it updates GILocalStorage's global cache and moves to the next step. Port and step lists
 * are consumed from the front and shared across the chained callbacks, and
 * executeAdvancedDiscoveryUrls starts every URL without waiting and reports the gathered responses
 * once all have answered.
 */
package ai.milera.sdk.gi.requesthandler;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.exceptions.GINoActionFoundException;
import ai.milera.sdk.gi.model.RouterAction;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.Config;
import ai.milera.sdk.gi.model.config.Failure;
import ai.milera.sdk.gi.model.config.Form;
import ai.milera.sdk.gi.model.config.Hdr;
import ai.milera.sdk.gi.model.config.Step;
import ai.milera.sdk.gi.model.config.UpdateAttrs;
import ai.milera.sdk.gi.model.config.Url;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponse;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponseCallback;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponseCallback;
import ai.milera.sdk.gi.model.url.Headers;
import ai.milera.sdk.gi.responseparsers.HtmlParser;
import ai.milera.sdk.gi.utils.GILocalStorage;
import ai.milera.sdk.gi.utils.GiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A stateless singleton: apart from TAG it has no fields. Everything that persists between calls
 * lives in GILocalStorage's static cache and cookie store, and per-run progress is carried in the
 * port and step lists passed through the callbacks.
 */
public class HttpExecutor {

    private static final String TAG = "HttpExecutor";

    /**
     * Private so that callers share the single instance returned by getInstance.
     */
    private HttpExecutor() {
    }

    public static HttpExecutor getInstance() {
        return _executor;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final HttpExecutor _executor = new HttpExecutor();

    /**
     * Entry point for a named action. It throws GINoActionFoundException before any request is
     * made if the name is not in the config's action map. If the action lists steps, its own URL
     * is not requested: the steps run in order instead, and the stored action is passed along only
     * as the parent whose lose-connection flag decides the final report.
     */
    public void executeAction(final Config config,
                              final String actionName,
                              final WixiConfigResponseCallback wixiConfigResponseCallback) throws GINoActionFoundException {
        if (!config.getActionsMap().containsKey(actionName)) {
            throw new GINoActionFoundException("Action:" + actionName + " is not found");
        }
        // Despite its name, this is the stored action itself and not a copy. It supplies the step
        // list here and is passed on as parentAction.
        Action actionClone = config.getActionsMap().get(actionName);
        final Action action = GiUtils.clone(actionClone); // clone it as we don't want to modify the real action
        // For example, steps [A, B] cause A to run now with the remaining list [B]. After A
        // succeeds, B runs with an empty list, and only B's result reaches the callback.
        List<Step> steps = actionClone.getSteps();
        if (steps != null && steps.size() > 0) {
            // The list is copied so that removing steps as they run never changes the list held by
            // the config.
            List<Step> stepsCloned = new ArrayList<>(steps);
            Step step = stepsCloned.remove(0); // remove first step
            Action actionCloned = GiUtils.clone(config.getActionsMap().get(step.getAction())); // clone it as we don't want to modify the real action

            // Each step's action gets a fresh copy of its own ports, because the private
            // executeAction removes ports from the list it is given.
            executeAction(config, actionCloned, wixiConfigResponseCallback, new ArrayList<>(actionCloned.getPorts()), stepsCloned, actionClone);
        } else {
            executeAction(config, action, wixiConfigResponseCallback, new ArrayList<>(action.getPorts()), null, actionClone);

        }
    }

    /**
     * Makes one attempt at an action on the next port in the list. The port is removed first, so a
     * later retry on the same list uses the following port. For example, ports [80, 8080] try 80
     * and leave [8080]; a refused connection then retries on 8080 and leaves an empty list, which
     * blocks any further retry.
     */
    private void executeAction(final Config config,
                               final Action action,
                               final WixiConfigResponseCallback wixiConfigResponseCallback,
                               final List<Integer> ports,
                               final List<Step> steps,
                               final Action parentAction) {

        // With no ports left the method logs and returns without calling the callback, so callers
        // check for remaining ports before they retry.
        if (ports.isEmpty()) {
            SdkLogs.Companion.s(TAG, "executeAction aborting, requires ports");
            return;
        }
        final Integer port = ports.remove(0); // remove first port

        String httpMethod;
        // A missing or empty method defaults to GET. Other values are upper-cased because
        // HttpRequestType.valueOf is later given this string and only matches the exact constant
        // name.
        if (action.getHttpMethod() == null || action.getHttpMethod().isEmpty()) {
            httpMethod = "GET";
        } else {
            httpMethod = action.getHttpMethod().toUpperCase();
        }

        // Only the action's first URL is used. The address has the form <router_ip>:<port><path>,
        // where router_ip comes from the global cache, so the cache must already hold it.
        final Url url = action.getUrls().get(0);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(GILocalStorage.GIGlobalKeyValueCache
                .get(RouterParameters.router_ip.name()))
                .append(":")
                .append(port)
                .append(url.getUrl());
        // The request is built from the URL with its parameters added by RequestBuilder, and the
        // update attributes below then act on that result.
        String httpUrl = RequestBuilder.buildHttpUrlWithParams(urlBuilder, url);

        // need to updateAttrs in the url
        List<UpdateAttrs> updateAttrs = url.getUpdateAttrs();
        // Each update attribute is applied in turn to the current URL. A null or empty result
        // keeps the previous URL, so one attribute that cannot be resolved does not wipe out the
        // others.
        if (updateAttrs != null) {
            for (UpdateAttrs attrs : updateAttrs) {
                String updatedUrl = RequestBuilder.updateAttrs(action, attrs, httpUrl, null);
                if (updatedUrl != null && !updatedUrl.equals("")) {
                    // set to new http url;
                    httpUrl = updatedUrl;
                }
            }
        }

        Map<String, String> headers = buildHeaders(url, httpMethod);
        final String postBody;
        // The switch compares in lower case, so "FORM" and "form" both reach the form path. A
        // method that matches none of these cases sends no request.
        switch (httpMethod.toLowerCase()) {
            case "form":
                executeFormRequest(config, action, wixiConfigResponseCallback, ports, steps, port, httpUrl, headers, parentAction);
                break;
            case "get":
            case "post":
            case "put":
            case "delete":
                postBody = RequestBuilder.buildPostBody(action, url);
                // A null or empty post body is normalised to an empty string before the request is
                // sent.
                executeGPPDRequest(config, action, wixiConfigResponseCallback, ports, steps, httpMethod, httpUrl, (GiUtils.isEmpty(postBody)) ? "" : postBody, headers, parentAction);
                break;
        }
    }

    /**
     * Handles a "form" action in two requests. First it GETs the page at httpUrl, then it parses
     * the page's form method and target. It then submits the form through executeNext with values
     * built from the form's update and skip attributes.
     */
    private void executeFormRequest(final Config config,
                                    final Action action,
                                    final WixiConfigResponseCallback wixiConfigResponseCallback,
                                    final List<Integer> ports,
                                    final List<Step> steps,
                                    final Integer port,
                                    final String httpUrl,
                                    final Map<String, String> headers,
                                    final Action parentAction) {

        // A URL without forms ends the action silently, and no callback is made.
        List<Form> forms = action.getUrls().get(0).getForms();
        if (forms == null || forms.size() <= 0) {
            // we have no forms to process, so just quit
            return;
        }

        // Note: assume there is 1 form
        Form form = forms.get(0);
        // Update attributes are given to RequestBuilder.updateAttrs with a null URL and the map,
        // which collects values for the post body. Skip attributes contribute only their names,
        // which are later passed to the body builder.
        List<UpdateAttrs> updateAttrs = form.getUpdateAttrs();
        List<UpdateAttrs> skipAttrs = form.getSkipAttrs();
        final HashMap<String, String> mapUpdateAttrs = new HashMap<>();
        final ArrayList<String> processedSkipAttrs = new ArrayList<>();
        if (updateAttrs != null && updateAttrs.size() > 0) {
            for (UpdateAttrs attrs : updateAttrs) {
                RequestBuilder.updateAttrs(action, attrs, null, mapUpdateAttrs);
            }
        }

        if (skipAttrs != null && skipAttrs.size() > 0) {
            for (UpdateAttrs attrs : skipAttrs) {
                processedSkipAttrs.add(attrs.getName());
            }
        }

        // The page fetch is always a GET, whatever method the action names.
        GatewayRequestHandler.Companion.getInstance().request(HttpRequestType.valueOf("GET"), httpUrl, headers, null,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SdkLogs.Companion.e(TAG, "executeFormRequest onFailure for: " + httpUrl, e);
                        // Only a failure whose message mentions java.net.ConnectException is
                        // retried, and only while ports remain. The retry reuses the same list, so
                        // it moves on to the next port.
                        if (e.getMessage().contains("java.net.ConnectException") && !ports.isEmpty()) {
                            executeAction(config, action, wixiConfigResponseCallback, ports, steps, parentAction);
                        } else {
                            WixiConfigResponse configResponse = new WixiConfigResponse();
                            configResponse.setResponseText(e.getMessage());
                            // we're not updating the global KV for a failure because nothing was returned in the response.
                            setupGenericRouterParameters(action);
                            wixiConfigResponseCallback.onError(configResponse);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response r) {
                        SdkLogs.Companion.i(TAG, "executeFormRequest onResponse for: " + httpUrl);

                        WixiConfigResponse configResponse = GatewayRequestHandler.Companion.wixiConfigResponse(r);
                        // The fetched page must pass the action's failure checks before it is
                        // parsed. Otherwise its text is returned through onError.
                        if (checkResponseIsValid(configResponse, action.getFailure())) {
                            // Index 0 holds the form method and index 1 holds the form target, as
                            // used below.
                            String[] getMethodAction = HtmlParser.getMethodAction(configResponse.getResponseText());
                            // We need to check that the URL is not http. If it's not we will assume that GI is missing the IP address.
                            if (!getMethodAction[1].startsWith("http:")) {
                                // A target that does not start with "http:" is treated as a path
                                // on the router. For example, "apply.cgi" on port 80 becomes
                                // <router_ip>:80/apply.cgi.
                                getMethodAction[1] = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name()) + ":" + port + "/" + getMethodAction[1];
                            }
                            // The method is upper-cased here for the same HttpRequestType.valueOf
                            // lookup used by executeAction.
                            executeNext(mapUpdateAttrs, processedSkipAttrs, config, action, wixiConfigResponseCallback, ports, steps, getMethodAction[0].toUpperCase(), getMethodAction[1], headers, parentAction);
                        } else {
                            WixiConfigResponse failureResult = new WixiConfigResponse();
                            failureResult.setResponseText(configResponse.getResponseText());
                            setupGenericRouterParameters(action);
                            wixiConfigResponseCallback.onError(failureResult);
                        }
                    }
                });
    }

    /**
     * Builds the form submission body from an empty starting string, the collected update values
     * and the skip names. It then sends the submission through the same path as ordinary requests,
     * so retries, fallbacks and steps apply to it as well.
     */
    private void executeNext(HashMap<String, String> mapUpdateAttrs,
                             ArrayList<String> processedSkipAttrs, final Config config,
                             final Action action,
                             final WixiConfigResponseCallback wixiConfigResponseCallback,
                             final List<Integer> ports,
                             final List<Step> steps, String httpMethod, String httpUrl,
                             Map<String, String> headers, Action parentAction) {
        String postBody = HtmlParser.getFormSubmissionValues("", mapUpdateAttrs, processedSkipAttrs);
        executeGPPDRequest(config, action, wixiConfigResponseCallback, ports, steps, httpMethod, httpUrl, postBody, headers, parentAction);
    }

    /**
     * Sends one GET, POST, PUT or DELETE request and decides what happens next. Transport failures
     * and non-2xx responses both go to handleGdprError. A 2xx response is checked against the
     * action's failure rules, and either continues the chain of fallbacks, ports and steps or ends
     * it with one callback.
     */
    private void executeGPPDRequest(final Config config,
                                    final Action action,
                                    final WixiConfigResponseCallback wixiConfigResponseCallback,
                                    final List<Integer> ports,
                                    final List<Step> steps,
                                    String httpMethod,
                                    String httpUrl,
                                    String postBody,
                                    Map<String, String> headers, Action parentAction) {
        GatewayRequestHandler.Companion.getInstance().request(
                HttpRequestType.valueOf(httpMethod),
                httpUrl, headers, postBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SdkLogs.Companion.e(TAG, "executeGPPDRequest onFailure", e);
                        handleGdprError(e, null);
                    }

                    @SuppressWarnings("ThrowableNotThrown")
                    @Override
                    public void onResponse(Call call, Response networkResponse) {
                        // OkHttp's isSuccessful means a status from 200 to 299. Anything else,
                        // such as a redirect or an error status, takes the error path below, where
                        // it may still count as valid.
                        if (!networkResponse.isSuccessful()) {
                            SdkLogs.Companion.i(TAG, "executeGPPDRequest onResponse not successful");
                            handleGdprError(null, networkResponse);
                            return;
                        }

                        SdkLogs.Companion.i(TAG, "executeGPPDRequest onResponse was successful");

                        WixiConfigResponse wixiConfigResponse
                                = GatewayRequestHandler.Companion.wixiConfigResponse(networkResponse);
                        // The global cache is attached before the checks, so the response carries
                        // it even if the catch block below reports an error.
                        wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);

                        try {
                            boolean isValid = checkResponseIsValid(wixiConfigResponse, action.getFailure());
                            if (!isValid) {
                                // A failed check tries the ifFailExecuteNext action first. The
                                // cache is updated with the failure flag set, and the fallback
                                // runs with its own ports and the same remaining steps, so a
                                // successful fallback continues with the later steps.
                                if (!GiUtils.isEmpty(action.getIfFailExecuteNext())) {
                                    GILocalStorage.updateGlobalCache(action, wixiConfigResponse, true);
                                    Action actionIfFailExecuteNext = config.getActionsMap().get(action.getIfFailExecuteNext());
                                    executeAction(config, actionIfFailExecuteNext, wixiConfigResponseCallback, fallbackPorts(actionIfFailExecuteNext), steps, parentAction);
                                    // we need to return and get out of this context
                                    return;
                                }
                                // With no fallback action, the same action is retried on the next
                                // port while ports remain. Once the list is empty, control falls
                                // through to the error report below.
                                if (!ports.isEmpty()) {
                                    executeAction(config, action, wixiConfigResponseCallback, ports, steps, parentAction);
                                    return;
                                }
                            } else {
                                // A valid response updates the global cache before the next step
                                // starts, so that step can use values this action stored.
                                GILocalStorage.updateGlobalCache(action, wixiConfigResponse, false);
                                if (steps != null && steps.size() > 0) {
                                    // The step is removed from the shared list, so the next action
                                    // sees only the steps after it.
                                    Step step = steps.remove(0); // remove first step
                                    Action actionCloned = GiUtils.clone(config.getActionsMap().get(step.getAction())); // clone it as we don't want to modify the real action
                                    List<Integer> portListToUse = new ArrayList<>(actionCloned.getPorts());
                                    executeAction(config, actionCloned, wixiConfigResponseCallback, portListToUse, steps, parentAction);
                                    return;
                                }
                            }

                            // Attached again after the cache update, so the final response
                            // reflects this action's own changes.
                            wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);

                            // Runs before the final report, so a finished logout has already
                            // removed the session id from the cache.
                            setupGenericRouterParameters(action);


                            if (isValid) {
                                // The flag is read from the top-level action. A null flag counts
                                // as false because of the comparison with Boolean.TRUE.
                                wixiConfigResponse.setLooseConnection(parentAction.getLoseConnection() == Boolean.TRUE);

                                wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                            } else {
                                // A null response text becomes an empty string before onError, so
                                // callbacks never receive null text here.
                                if (wixiConfigResponse.getResponseText() == null) {
                                    wixiConfigResponse.setResponseText("");
                                }
                                wixiConfigResponseCallback.onError(wixiConfigResponse);
                            }
                        } catch (Exception exception) {
                            SdkLogs.Companion.e(TAG, "encountered exception", exception);
                            wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);
                            wixiConfigResponseCallback.onError(wixiConfigResponse);
                        }
                    }

                    // Handles both transport failures (e is set, response is null) and non-2xx
                    // responses (response is set, e is null). The branches are checked in order: a
                    // refused connection with ports left is retried; a ConnectException on an
                    // action marked to lose its connection counts as success; any other failure
                    // without a response is retried while ports remain, and otherwise reported as
                    // "Timeout error!". A non-2xx response is judged by the action's failure rules
                    // like a normal response.
                    private void handleGdprError(Exception e, Response response) {
                        WixiConfigResponse wixiConfigResponse = new WixiConfigResponse();
                        wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);

                        try {
                            // The cause text is lower-cased before matching, so any capitalisation
                            // of "connection refused" is recognised.
                            if (!ports.isEmpty() && e != null && e.getCause() != null && e.getCause().toString().toLowerCase().contains("connection refused")) {
                                executeAction(config, action, wixiConfigResponseCallback, ports, steps, parentAction);
                            } else if (e != null && e.getCause() != null && e.getCause().toString().contains("ConnectException") && parentAction.getLoseConnection() == Boolean.TRUE) {
                                // The text is then set to "Timeout error!", which is what the
                                // success callback receives.
                                wixiConfigResponse.setResponseText(e.getMessage());
                                wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);
                                wixiConfigResponse.setResponseText("Timeout error!");
                                wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                            } else if (!ports.isEmpty() && response == null) {
                                executeAction(config, action, wixiConfigResponseCallback, ports, steps, parentAction);
                            } else if (response == null) {
                                if (e != null)
                                    wixiConfigResponse.setResponseText(e.getMessage());

                                wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);
                                wixiConfigResponse.setResponseText("Timeout error!");

                                SdkLogs.Companion.i(TAG, "Timeout error!");
                                if (parentAction.getLoseConnection() == Boolean.TRUE)
                                    wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                                else
                                    wixiConfigResponseCallback.onError(wixiConfigResponse);
                            } else {
                                // From here a real HTTP response exists. Its status, body, headers
                                // and receive time are copied, so the failure check and the caller
                                // see the same details as for a 2xx response.
                                wixiConfigResponse.setStatusCode(response.code());

                                ResponseBody responseBody = response.body();
                                // The body can be read only once, so it is read as a string and
                                // then closed. A missing body counts as an empty string.
                                String body = responseBody == null ? "" : responseBody.string();
                                if (responseBody != null) {
                                    responseBody.close();
                                }
                                wixiConfigResponse.setResponseText(body);
                                wixiConfigResponse.setHeaders(GatewayRequestHandler.Companion.headerMap(response));
                                // OkHttp records in receivedResponseAtMillis the time the response
                                // headers arrived.
                                wixiConfigResponse.setTime(response.receivedResponseAtMillis());

                                // A non-2xx status is invalid only if it is listed in the failure
                                // codes or the body has a failure string. For example, a 302 with
                                // failure codes [401] passes and continues as a success.
                                boolean isValid = checkResponseIsValid(wixiConfigResponse, action.getFailure());
                                if (isValid) {
                                    GILocalStorage.updateGlobalCache(action, wixiConfigResponse, false);
                                    if (steps != null && steps.size() > 0) {
                                        Step step = steps.remove(0); // remove first step
                                        Action actionCloned = GiUtils.clone(config.getActionsMap().get(step.getAction())); // clone it as we don't want to modify the real action
                                        List<Integer> portListToUse = new ArrayList<>(actionCloned.getPorts());
                                        // As in the success path in onResponse, the parent is
                                        // passed on, so the top-level action's lose-connection
                                        // flag is read later.
                                        executeAction(config, actionCloned, wixiConfigResponseCallback, portListToUse, steps, parentAction);
                                        return;
                                    }
                                    // The success path mirrors onResponse: the cache is updated,
                                    // any next step runs, and otherwise the logout cleanup happens
                                    // and onSuccess is called with the parent's lose-connection
                                    // flag.
                                    setupGenericRouterParameters(action);
                                    wixiConfigResponse.setLooseConnection(parentAction.getLoseConnection() == Boolean.TRUE);
                                    wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                                } else {
                                    // The failure path also mirrors onResponse: the fallback
                                    // action runs first, then the remaining ports are tried, and
                                    // only then is onError called.
                                    if (!GiUtils.isEmpty(action.getIfFailExecuteNext())) {
                                        GILocalStorage.updateGlobalCache(action, wixiConfigResponse, true);
                                        Action actionIfFailExecuteNext = config.getActionsMap().get(action.getIfFailExecuteNext());
                                        executeAction(config, actionIfFailExecuteNext, wixiConfigResponseCallback, fallbackPorts(actionIfFailExecuteNext), steps, parentAction);
                                        return;
                                    }
                                    if (!ports.isEmpty()) {
                                        executeAction(config, action, wixiConfigResponseCallback, ports, steps, parentAction);
                                        return;
                                    }


                                    // A null body text becomes an empty string before onError is
                                    // called.
                                    if (wixiConfigResponse.getResponseText() == null) {
                                        wixiConfigResponse.setResponseText("");
                                    }

                                    wixiConfigResponseCallback.onError(wixiConfigResponse);
                                }
                            }
                        } catch (Exception exception) {
                            SdkLogs.Companion.e(TAG, "encountered exception", exception);
                            wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);
                            wixiConfigResponseCallback.onError(wixiConfigResponse);
                        }


                    }

                });
    }

    /**
     * A copy of the fallback action's ports, since executeAction uses up the list it is given. A
     * fallback with no ports falls back to port 80; without this, executeAction would abort on an
     * empty list and no callback would ever fire.
     */
    private static List<Integer> fallbackPorts(Action actionIfFailExecuteNext) {
        // A null port list is treated like an empty one and also falls back to port 80.
        List<Integer> ports = actionIfFailExecuteNext.getPorts() == null ? new ArrayList<Integer>() : new ArrayList<Integer>(actionIfFailExecuteNext.getPorts());
        if (ports.isEmpty()) {
            ports.add(80);
        }
        return ports;
    }

    /**
     * Only a logout action changes shared state here: the cached session id is removed, so later
     * requests no longer find a session to insert.
     */
    private void setupGenericRouterParameters(Action action) {
        if (action.getAction().equals(RouterAction.logout.name())) {
            GILocalStorage.GIGlobalKeyValueCache.remove(RouterParameters.session_id.name());
        }
    }

    /**
     * Treats a response as valid unless its status code is in the failure codes or its lower-cased
     * body contains a lower-cased failure string. For example, with codes [401] and strings
     * ["Login Failed"], a 200 response whose body reads "login failed" is invalid, and so is a 401
     * response with any body. A null failure, or a null body text (read as ""), leaves only the
     * matching code test.
     */
    private boolean checkResponseIsValid(WixiConfigResponse wixiConfigResponse, Failure failure) {
        final int code = wixiConfigResponse.getStatusCode();
        final String response = wixiConfigResponse.getResponseText() == null ? "" :
                wixiConfigResponse.getResponseText().toLowerCase();
        boolean isValid = true;
        boolean isNotFailureCode = true;
        boolean hasNotGotFailureText = true;

        if (failure != null) {
            final List<Integer> codes = failure.getCodes();
            final List<String> strings = failure.getStrings();
            // The failure strings are checked only when a codes list is present, so a failure that
            // has strings but no codes never rejects a response.
            if (codes != null) {
                for (Integer failCode : codes) {
                    if (code == failCode) {
                        isNotFailureCode = false;
                        break;
                    }
                }
                if (strings != null) {
                    for (String failString : strings) {
                        if (response.contains(failString.toLowerCase())) {
                            hasNotGotFailureText = false;
                            break;
                        }
                    }

                }
            }
        }

        if (!isNotFailureCode || !hasNotGotFailureText) {
            isValid = false;
        }
        return isValid;
    }


    // Advanced Discovery

    /**
     * Handles the execution of a list of AdvanceDiscovery URL objects.
     * @param urls The list of URLs to be processed together.
     * @param wixiADResponseCallback The callback used to return all the results of the URLs processed.
     */
    public void executeAdvancedDiscoveryUrls(List<ai.milera.sdk.gi.model.url.Url> urls, final WixiADResponseCallback wixiADResponseCallback) {
        // Starts one request chain per URL without waiting. Each chain reports exactly once,
        // through onSuccess or onError, and the aggregate callback fires when the number of
        // reports equals the list size. An empty list starts no request, so the aggregate callback
        // is never called.
        SdkLogs.Companion.s(TAG, "executeADUrls size=" + urls.size());
        final long mRequestCount = urls.size();
        // OkHttp delivers callbacks on its own threads, so the list is synchronised and the
        // counter is atomic. The responses arrive in completion order, not in the order of the
        // URLs.
        final List<WixiADResponse> wixiADResponses =
                Collections.synchronizedList(new LinkedList<WixiADResponse>());
        final AtomicLong sequenceNumber = new AtomicLong(0);

        for (final ai.milera.sdk.gi.model.url.Url url : urls) {
            executeAdvancedDiscoveryUrl(url, 0, new WixiConfigResponseCallback() {
                @Override
                public void onSuccess(WixiConfigResponse wixiConfigResponse) {
                    // Use this for success
                    SdkLogs.Companion.s(TAG, "executeADUrls onSuccess");
                    WixiADResponse wixiADResponse = new WixiADResponse();
                    wixiADResponse.setResponseText(wixiConfigResponse.getResponseText());
                    wixiADResponse.setUrl(url);
                    // Only successful entries carry the URL name; error entries carry the URL
                    // object and the text.
                    wixiADResponse.setUrlName(url.getName());
                    // The response is added before the counter is raised, so the list is
                    // complete when the full count is reached.
                    wixiADResponses.add(wixiADResponse);
                    checkAdvancedDiscoveryCompleteAndSendResponse();
                }

                private void checkAdvancedDiscoveryCompleteAndSendResponse() {
                    // incrementAndGet gives each report a distinct count, so exactly one thread
                    // sees the total and calls the aggregate callback. For example, with 3 URLs
                    // only the third report, whichever URL it belongs to, delivers the list.
                    if (sequenceNumber.incrementAndGet() == mRequestCount) {
                        wixiADResponseCallback.onSuccess(wixiADResponses);
                    }
                }

                @Override
                public void onError(WixiConfigResponse wixiConfigResponse) {
                    // use this for errors
                    SdkLogs.Companion.s(TAG, "executeADUrls onError");
                    WixiADResponse wixiADResponse = new WixiADResponse();
                    wixiADResponse.setResponseText(wixiConfigResponse.getResponseText());
                    wixiADResponse.setUrl(url);
                    wixiADResponses.add(wixiADResponse);
                    checkAdvancedDiscoveryCompleteAndSendResponse();
                }})
            ;
        }
    }

    /**
     * Executes the building and processing of the Advance Discovery URL.
     * @param url The URL object to be processed.
     * @param portPosition The position of the port in the url's list of ports to try.
     * @param wixiConfigResponseCallback The response callback used to indicate if error or success.
     */
    private void executeAdvancedDiscoveryUrl(final ai.milera.sdk.gi.model.url.Url url,
                                             final int portPosition,
                                             final WixiConfigResponseCallback wixiConfigResponseCallback) {

        // Tries the URL on the port at portPosition and moves to the next position on failure. The
        // port list must hold at least portPosition + 1 entries.
        int port = url.getPorts().get(portPosition);
        // True only at the last index. For example, with ports [80, 8080], position 0 is false and
        // a failure moves on to 8080, while position 1 is true and ends the attempts.
        final boolean allPortsTried = portPosition == url.getPorts().size() - 1 ? true : false;

        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name()));
        urlBuilder.append(":");
        urlBuilder.append(port);
        urlBuilder.append(url.getUrl());

        // The method comes straight from the URL definition, upper-cased for
        // HttpRequestType.valueOf, and it must not be null.
        String requestMethod = url.getMethod().toUpperCase();

        String httpUrl = RequestBuilder.buildHttpUrlWithParams(urlBuilder, url);

        Map<String, String> headers = buildHeaders(url, requestMethod);

        final String postData = RequestBuilder.buildPostBody(url);

        // The placeholders below are replaced in a copy, so the body built for the URL is left as
        // it is.
        String builtPostData = postData;

        // We need to replace @@session_id@@.
        if (builtPostData != null && GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.session_id.name()) != null) {
            // The placeholder is replaced only when a session id is cached, so after a logout the
            // literal placeholder text is sent as it is.
            builtPostData = builtPostData.replaceAll("@@session_id@@",
                    GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.session_id.name()));
        }

        // The marker check runs on the text without the @@ delimiters, and then the delimited
        // placeholder is replaced with the value from RequestBuilder.
        if (builtPostData != null && builtPostData.contains("authKeySagemcomFast5336TN")) {
            builtPostData = builtPostData.replaceAll("@@authKeySagemcomFast5336TN@@", RequestBuilder.authDataSagemcomFast5366TN());
        }

        GatewayRequestHandler.Companion.getInstance().request(
                HttpRequestType.valueOf(requestMethod), httpUrl,
                headers, builtPostData, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SdkLogs.Companion.e(TAG, "executeADUrl onFailure");
                        // A transport failure moves on to the next port while one remains. On the
                        // last port, the caller gets onError with the cache attached.
                        if (portPosition < url.getPorts().size() - 1 && !allPortsTried) {
                            executeAdvancedDiscoveryUrl(url, portPosition + 1, wixiConfigResponseCallback);
                        } else {
                            WixiConfigResponse failureResult = new WixiConfigResponse();
                            failureResult.setResponseText(e.getMessage());
                            failureResult.setKV(GILocalStorage.GIGlobalKeyValueCache);
                            // This replaces the exception message set above, so the error text is
                            // always "Timeout error!".
                            failureResult.setResponseText("Timeout error!");
                            SdkLogs.Companion.e(TAG, "Timeout error!");
                            wixiConfigResponseCallback.onError(failureResult);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response r) {
                        SdkLogs.Companion.i(TAG, "executeADUrl onResponse");
                        if (!r.isSuccessful()) {
                            // A non-2xx status also moves on to the next port while one remains.
                            if (portPosition < url.getPorts().size() - 1 && !allPortsTried) {
                                executeAdvancedDiscoveryUrl(url, portPosition + 1, wixiConfigResponseCallback);
                            } else {
                                WixiConfigResponse wixiConfigResponse = new WixiConfigResponse();
                                wixiConfigResponse.setStatusCode(r.code());
                                ResponseBody responseBody = r.body();
                                String responseBodyText = null;
                                if (responseBody != null) {
                                    try {
                                        // A body that cannot be read is ignored: the response text
                                        // stays unset and the body is still closed in the finally
                                        // block.
                                        responseBodyText = responseBody.string();
                                    } catch (IOException e) {
                                        // do nothing
                                    } finally {
                                        try {
                                            responseBody.close();
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                    }
                                }
                                if (responseBodyText != null) {
                                    wixiConfigResponse.setResponseText(responseBodyText);
                                }

                                wixiConfigResponse.setHeaders(GatewayRequestHandler.Companion.headerMap(r));
                                wixiConfigResponse.setTime(r.receivedResponseAtMillis());
                                wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                            }
                        } else {

                            // For a 2xx response the body is read here because OkHttp allows only
                            // one read of it. The text is then handed to wixiConfigResponse
                            // together with the response.
                            ResponseBody responseBody = r.body();
                            String responseBodyText = null;
                            if (responseBody != null) {
                                try {
                                    responseBodyText = responseBody.string();
                                } catch (IOException e) {
                                    // do nothing
                                } finally {
                                    try {
                                        responseBody.close();
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                }

                            }
                            WixiConfigResponse wixiConfigResponse
                                    = GatewayRequestHandler.Companion.wixiConfigResponse(r, responseBodyText);

                            wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
                        }
                    }
                });
    }

    /**
     * Builds request headers for a configured action URL. The cookie header is added only when
     * cookies are stored and the URL asks for them. Configured headers are then copied, and a
     * header whose update attribute is marked generate has its placeholder text replaced.
     */
    private static Map<String, String> buildHeaders(Url url, String requestMethod) {
        Map<String, String> headers = new HashMap<>();
        if (GILocalStorage.GICOOKIES.size() > 0 && url.isSendCookie()) {
            String result = RequestBuilder.buildCookie();
            headers.put("cookie", result);
        }
        if (url.getHttpReqHdrs() == null) {
            return headers;
        }
        List<Hdr> hdrs = url.getHttpReqHdrs().getHdrs();

        if (hdrs != null && hdrs.size() > 0) {
            for (Hdr hdr : hdrs) {
                String value;
                // Headers without update attributes are copied unchanged. Later headers with the
                // same name overwrite earlier ones in the map.
                if (hdr.getUpdateAttrs() == null) {
                    headers.put(hdr.getName(), hdr.getValue());
                } else {
                    value = hdr.getValue();
                    for (UpdateAttrs updateAttrs : hdr.getUpdateAttrs()) {
                        if (updateAttrs != null && updateAttrs.isGenerate()) {
                            // Only the "http_basic_auth" map is handled. For example, a value
                            // "Basic @@auth@@" with an attribute named "@@auth@@" becomes "Basic "
                            // followed by RequestBuilder's basic-auth value, and other maps leave
                            // the value unchanged.
                            switch (updateAttrs.getMap()) {
                                case "http_basic_auth":
                                    value = value.replace(updateAttrs.getName(), RequestBuilder.getBasicAuthValue());
                                    break;
                            }
                        }
                    }
                    headers.put(hdr.getName(), value);

                }
            }
        }
        return headers;
    }

    /**
     * Builds headers for an advanced-discovery URL. It sets the SOAPAction and jnapAction headers
     * when present, basic-auth headers when their flags are true, a cookie header whenever cookies
     * are stored (without a per-URL opt-in), and an XML content type for every method except GET.
     */
    private static Map<String, String> buildHeaders(final ai.milera.sdk.gi.model.url.Url url, final String requestMethod) {
        Map<String, String> headers = new HashMap<>();

        Headers urlHeaders = url.getHeaders();
        String soapAction;
        String jnapAction;

        if (urlHeaders != null) {
            soapAction = urlHeaders.getSoapAction();
            if (soapAction != null) {
                // The header name is the enum constant's name, and the value is trimmed of
                // surrounding whitespace.
                headers.put(RouterParameters.SOAPAction.name(), soapAction.trim());
            }

            jnapAction = urlHeaders.getJnapAction();
            if (jnapAction != null) {
                headers.put("X-JNAP-Action", jnapAction.trim());
            }
        }

        // The Boolean flags are checked against null before unboxing, so a missing flag counts as
        // false.
        if (url.getHttpBasicAuth() != null && url.getHttpBasicAuth()) {
            headers.put(RouterParameters.Authorization.name(),
                    ("Basic " + RequestBuilder.getBasicAuthValue()).trim());
        }

        if (url.getHttpJnapBasicAuth() != null && url.getHttpJnapBasicAuth()) {
            headers.put("X-JNAP-Authorization",
                    ("Basic " + RequestBuilder.getBasicAuthValue()).trim());
        }

        if (GILocalStorage.GICOOKIES.size() > 0) {
            headers.put("cookie", RequestBuilder.buildCookie().trim());
        }

        // The check ignores case, so "get" and "GET" both omit Content-Type, while POST, PUT and
        // DELETE bodies are labelled application/xml.
        if (!requestMethod.equalsIgnoreCase("get")) {
            headers.put("Content-Type", "application/xml");
        }

        return headers;
    }
}
