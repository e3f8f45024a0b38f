/*
 * Builds parts of router HTTP requests from configuration objects and the shared static maps
 * GIGlobalKeyValueCache and GICOOKIES. Post bodies are templates: each UpdateAttrs entry in turn
 * replaces a placeholder name with a value. That value is either read from the key-value cache or
 * generated as random hex, a hash derived from cached credentials and tokens, or an auth key. Most
 * generated values are written back, so later placeholders with the same map key reuse them. Other
 * helpers produce a Basic auth value, a Cookie header and URLs with query strings. Credentials,
 * CSRF values, nonce and request count are read from the cache, so they must be stored there
 * first.
 */
package ai.milera.sdk.gi.requesthandler;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.PostData;
import ai.milera.sdk.gi.model.config.UpdateAttrs;
import ai.milera.sdk.gi.model.config.Url;
import ai.milera.sdk.gi.utils.GiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import static ai.milera.sdk.gi.utils.GILocalStorage.GICOOKIES;
import static ai.milera.sdk.gi.utils.GILocalStorage.GIGlobalKeyValueCache;

class RequestBuilder {
    private static final String TAG = "RequestBuilder";
    private RequestBuilder(){}
    /**
     * Returns the single eagerly created instance; every other member is static.
     */
    static RequestBuilder getInstance(){
        return requestBuilder;
    }
    private static final RequestBuilder requestBuilder = new RequestBuilder();

    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * This method will be used for getting post request body from the configuration.
     * @return formatted post body
     * */
    static String buildPostBody(final Action action, final Url urlObject){
        PostData postData = urlObject.getPostData();
        if (postData == null) {
            return null;
        }
        String body = postData.getBody();

        List<UpdateAttrs> updateAttrs = postData.getUpdateAttrs();

        if (GiUtils.isEmpty(updateAttrs)) {
            return body;
        }

        for (UpdateAttrs attrs : updateAttrs) {
            body = updateAttrs(action, attrs, body, null);
        }

        SdkLogs.Companion.i(TAG, "Body length =" + (body == null ? 0 : body.length()));

        return body;
    }

    /**
     * Resolves the value for one placeholder. It either substitutes the value into content and
     * returns the new text, or, when convertedMap is given, stores name to value in the map and
     * returns null. Null is also returned when the replacement throws, for example on null content
     * or a null value.
     */
    static String updateAttrs(final Action action, final UpdateAttrs attrs, final String content, Map<String, String> convertedMap){
        if(attrs == null) {
            return content;
        }
        String value;
        // A value is generated when the attribute asks for it and its map key is not cached yet,
        // or always when isGenerateNew is set; otherwise the cached value is used.
        if((attrs.isGenerate() && !GIGlobalKeyValueCache.containsKey(attrs.getMap())) || attrs.isGenerateNew()) {
            switch (attrs.getType()) {
                case "hex16":
                    value = getRandomHexString(16);
                    break;
                // Normalises the cached value: a missing value becomes "", exactly "true" stays
                // "true", and anything else becomes "false".
                case "bool":
                    value = GIGlobalKeyValueCache.get(attrs.getMap());
                    if (value == null) {
                        value = "";
                    } else if (Objects.equals(value, "true")) {
                        value = "true";

                    }else{
                        value = "false";
                    }
                    break;
                case "formula":
                    value  = getFormulaValue(action, attrs);
                    break;
                case "authKeySagemcomFast5336TN":
                    value = authDataSagemcomFast5366TN();
                    break;
                // Unknown types yield an empty value.
                default:
                    value = "";
                    break;
            }
            // Generated values are cached under the map key, except for the admin name and
            // password keys in doNotUpdateList.
            if(doNeedToUpdateInStore(attrs)) {
                GIGlobalKeyValueCache.put(attrs.getMap(), value);
            }
        }else{
            value = GIGlobalKeyValueCache.get(attrs.getMap());

            String gatewayMake = GIGlobalKeyValueCache.get("gatewayMake");
            // Only for sagemcom gateways are "string" attributes URL-encoded before substitution;
            // values for a form are encoded when the form body is built.
            if(convertedMap == null && gatewayMake != null && gatewayMake.toLowerCase().contains("sagemcom")){
                switch (attrs.getType()) {
                    case "string":
                        try {
                            value = URLEncoder.encode(GIGlobalKeyValueCache.get(attrs.getMap()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            SdkLogs.Companion.i("", attrs.getMap());
                            value = GIGlobalKeyValueCache.get(attrs.getMap());
                        }
                }
            }
        }

        if(convertedMap == null){
            try {
                // String.replace swaps every literal occurrence of the placeholder name, not only
                // the first.
                return content.replace(attrs.getName(), value);
            }catch(Throwable t) {
                SdkLogs.Companion.i("", attrs.getMap());
            }
        }else{
           convertedMap.put(attrs.getName(), value);
        }
        return null;
    }

    private static List<String> doNotUpdateList =
            Arrays.asList(RouterParameters.admin_password.name(), RouterParameters.admin_name.name());
    /**
     * Returns true unless the map key is one of the admin credential keys.
     */
    private static boolean doNeedToUpdateInStore(UpdateAttrs updateAttrs) {
        String map = updateAttrs.getMap();

        return !doNotUpdateList.contains(map);
    }

    /**
     * When the action has a mapping, its login formula name overrides the attribute's own formula
     * name; unrecognised names give "".
     */
    private static String getFormulaValue(Action action, UpdateAttrs updateAttrs) {
        String loginFormulaName = updateAttrs.getFormulaName();
        if(action.getMapping() != null){
            loginFormulaName = action.getMapping().getLoginFormulaName();
        }
        String value = "";
        switch (loginFormulaName){
            case "vodafone_revolution":
                value  = vodafone_revolution(GIGlobalKeyValueCache.get(RouterParameters.admin_password.name()), GIGlobalKeyValueCache.get(RouterParameters.auth_key.name()));
                break;
            case "huwaie_635":

                value  = huwaie_635(GIGlobalKeyValueCache.get(RouterParameters.admin_password.name()));
                break;
            case "huwaie_633":
                value  = huwaie_633(GIGlobalKeyValueCache.get(RouterParameters.admin_name.name()), GIGlobalKeyValueCache.get(RouterParameters.admin_password.name()));
                break;

        }
        return value;
    }
    /**
     * MD5 hex of the password joined directly to the cached auth key.
     */
    private static String vodafone_revolution(final String password,final String auth_key){
        return EncryptionUtil.md5(password+auth_key);
    }
    /**
     * Base64 of the password's SHA-256 hex, with the newlines that Base64.DEFAULT inserts removed.
     */
    private static String huwaie_635(final String password)  {
        String firstEnc = EncryptionUtil.getBase64EncodedValue(EncryptionUtil.getSha256(password));
        firstEnc = firstEnc.replace("\n", "");
        return firstEnc;
    }

    /**
     * SHA-256 hex of the username followed by the Base64 password hash and the cached CSRF
     * parameter and token. A missing cache entry is concatenated as the text "null".
     */
    private static String huwaie_633(final String username, final String password) {
        //HUWAIE Formula
        String firstEnc = EncryptionUtil.getBase64EncodedValue(EncryptionUtil.getSha256(password));
        firstEnc = firstEnc.replace("\n", "");
        String param = GIGlobalKeyValueCache.get(RouterParameters.csrf_param.name());
        String tokenValue = GIGlobalKeyValueCache.get(RouterParameters.csrf_token.name());
        firstEnc = firstEnc + param + tokenValue;
        return EncryptionUtil.getSha256(username+firstEnc);
    }

    /**
     * Integer.toHexString gives one to eight chars per int, and negative ints always give eight.
     * Ints are appended until the buffer reaches numchars, then the excess is cut. For 16, two
     * eight-char ints are just enough, while shorter ones need more.
     */
    private static String getRandomHexString(int numchars){
        StringBuilder buffer = new StringBuilder();
        while (buffer.length() < numchars) {
            buffer.append(Integer.toHexString(secureRandom.nextInt()));
        }
        String result = buffer.toString();
        return result.substring(0, numchars);
    }

    /**
     * Joins the cached name and password as "name:password" and Base64-encodes them with
     * Base64.DEFAULT.
     */
    static String getBasicAuthValue(){
        String userpassword = GIGlobalKeyValueCache.get(RouterParameters.admin_name.name()) + ":" + GIGlobalKeyValueCache.get(RouterParameters.admin_password.name());
        return EncryptionUtil.getBase64EncodedValue(userpassword);
    }

    /**
     * This method will be used for getting url with query params.
     * */
    static String buildHttpUrlWithParams(final StringBuilder httpUrlBuilder,final Url urlRequest) {
        if(!GiUtils.isEmpty(urlRequest.getQueryParams())) {
            httpUrlBuilder.append(urlRequest.getQueryParams());
        }
        List<UpdateAttrs> httpParams = urlRequest.getUpdateAttrs();
        if(GiUtils.isEmpty(httpParams)) {
            return httpUrlBuilder.toString();
        }
        return httpUrlBuilder.toString();
    }

    /**
     * Returns the builder's current text unchanged.
     */
    static String buildHttpUrlWithParams(final StringBuilder httpUrlBuilder,final ai.milera.sdk.gi.model.url.Url urlRequest) {
        return httpUrlBuilder.toString();
    }

    static String buildPostBody(final ai.milera.sdk.gi.model.url.Url urlRequest){
        if (urlRequest.getPostBody() == null) {
            return null;
        }
        return urlRequest.getPostBody();
    }

    /**
     * Joins every cached cookie except a path entry as key=value pairs, in the key set's iteration
     * order. For example, {sid=abc, Path=/, lang=en} gives "sid=abc; lang=en", or the same pairs
     * in the other order.
     */
    static String buildCookie(){
        StringBuilder sb = new StringBuilder();
        Set<String> keys = GICOOKIES.keySet();
        for (String key  : keys) {
            // A "path" cookie attribute is skipped. Pairs are separated by "; ".
            if(key.toLowerCase().equals("path")){
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(key).append("=").append(GICOOKIES.get(key));
        }
        return sb.toString();
    }

    /**
     * Hashes the password with SHA-512, then derives an initial key as SHA-512 of
     * user:nonce:passwordHash, or of user::passwordHash when no nonce is cached. The final hash is
     * SHA-512 of initialKey:count:cnonce:JSON:/cgi/json-req. It returns a percent-encoded fragment
     * carrying the request count, the cnonce and that hash, to be spliced into a body template.
     */
    static String authDataSagemcomFast5366TN(){
        //getting username and password
        String username = GIGlobalKeyValueCache.get(RouterParameters.admin_name.name());
        String password = GIGlobalKeyValueCache.get(RouterParameters.admin_password.name());
        int REQUEST_NUMBER;

        String requestCountString = GIGlobalKeyValueCache.get(RouterParameters.requestCount.name());
        if (requestCountString == null) {
            // On the first request there is no stored count, so this request uses "0" and "1" is
            // stored for the next call.
            requestCountString = "0";
        }
        REQUEST_NUMBER = Integer.parseInt(requestCountString);
        // the stored count is incremented for the next request, the current one uses the old value
        GIGlobalKeyValueCache.put(RouterParameters.requestCount.name(), String.valueOf(REQUEST_NUMBER + 1));

        // Masking with Integer.MAX_VALUE clears the sign bit, so the cnonce is never negative.
        final int CNCE_VALUE = new Random().nextInt() & Integer.MAX_VALUE;
        String passwordSha512 = EncryptionUtil.getSha512(password);

        String nonce = GIGlobalKeyValueCache.get(RouterParameters.nonce.name());
        String INITIAL_KEY = "";
        if(nonce != null){
            INITIAL_KEY = EncryptionUtil.getSha512(username + ":" + nonce + ":" + passwordSha512);
        }else{
            INITIAL_KEY = EncryptionUtil.getSha512(username + "::" + passwordSha512);
        }

        String path = "/cgi/json-req";
        String type = "JSON";
        // The hash uses the count before it was incremented, the same string placed in the
        // returned fragment.
        String SAH512_hash_final = INITIAL_KEY + ":" + requestCountString + ":" + CNCE_VALUE + ":" + type + ":" + path;
        SAH512_hash_final = EncryptionUtil.getSha512(SAH512_hash_final);


        String auth_key = SAH512_hash_final;
        auth_key = "id%22%3A" + requestCountString + "%2C%22cnonce%22%3A" + CNCE_VALUE + "%2C%22auth-key%22%3A%22" + auth_key+ "%22%7D%7D";

        return auth_key;
    }
}
