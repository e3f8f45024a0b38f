/*
 * Identifies a home router's make and model and attaches its bundled config. It GETs the router's
 * homepage at the cached router IP and retries once on a different path when the body holds a
 * known token. It then forwards the page text to the API consumer as a batch request and parses it
 * into a DOM. The page title, link href, auth header and body tokens are checked in a fixed order
 * to fill a make/model map. updateNodeSlug then maps that pair to a bundled config resource and a
 * node slug. The result goes to the WixiClassifyResponseCallback, which gets onError(null) when no
 * model was found.
 */
package ai.milera.sdk.gi.classify;

import ai.milera.sdk.api.RouterRequest;
import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.api.WixiDataModelKt;
import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.model.GeneralCallBack;
import ai.milera.sdk.gi.model.GeneralCallBackResponse;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponse;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponseCallback;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.requesthandler.GatewayRequestHandler;
import ai.milera.sdk.gi.requesthandler.HttpRequestType;
import ai.milera.sdk.gi.utils.GIConstants;
import ai.milera.sdk.gi.utils.GILocalStorage;
import ai.milera.sdk.gi.utils.GiUtils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GIClassify {

    private static final String TAG = "GI";
    /**
     * Used only by updateNodeSlug to read the bundled config resources.
     */
    private final Context mContext;

    public GIClassify(Context context) {
        mContext = context;
    }

    /**
     * Starts at the router root: an empty uri makes the request target the cached router IP as is.
     */
    public void classify(final Context context, final WixiApiConsumer apiConsumer,
                         final WixiClassifyResponseCallback callback) {
        sendRouterHomepageRequest(context, apiConsumer, "", callback);
    }

    private void sendRouterHomepageRequest(final Context context, final WixiApiConsumer apiConsumer, String uri, final WixiClassifyResponseCallback callback) {
        // The router IP is read from the shared key-value cache, so it must be stored there before
        // any classify call.
        final String routerIp = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name());
        GatewayRequestHandler.Companion.getInstance().request(HttpRequestType.GET,
                routerIp + uri,
                new HashMap<>(),
                "",
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure still goes through classification, using a config
                        // response built from the exception, so the callback is always answered.
                        classify(e, callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseText = null;
                        // The retry flag is a static shared through GILocalStorage and is set
                        // before the retry request. Once it is set, later homepage responses skip
                        // the token scan, so at most one retry happens while it stays set. In that
                        // case responseText stays null when it is passed to wixiConfigResponse.
                        if (!GILocalStorage.homepageRetried) {
                            responseText = "";
                            ResponseBody body = response.body();
                            if (body != null) {
                                // The body is read and closed here, so the retry branch returns
                                // without touching the response again.
                                responseText = body.string();
                                body.close();
                            }
                            for (String token : GIConstants.sTokenRetryMap.keySet()) {
                                if (responseText.contains(token)) {
                                    // retry once with the path mapped to the matched token
                                    GILocalStorage.homepageRetried = true;
                                    // The retry keeps the same callback and API consumer, so the
                                    // caller gets one answer for the final page only.
                                    sendRouterHomepageRequest(context, apiConsumer, GIConstants.sTokenRetryMap.get(token), callback);
                                    return;
                                }
                            }
                        }
                        WixiConfigResponse wixiConfigResponse = GatewayRequestHandler.Companion.wixiConfigResponse(response, responseText);
                        // The batch upload happens before classification and does not depend on
                        // its outcome.
                        sendBatchRequest(apiConsumer, wixiConfigResponse);
                        classify(wixiConfigResponse, callback);
                    }
                });

    }

    private void sendBatchRequest(final WixiApiConsumer apiConsumer, final WixiConfigResponse wixiConfigResponse) {
        final String routerIp = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name());
        final String gatewayMake = GILocalStorage.GIGlobalKeyValueCache.get("gatewayMake");
        final String gatewayModel = GILocalStorage.GIGlobalKeyValueCache.get("gatewayModel");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("root", wixiConfigResponse.getResponseText());

        String jsonString = jsonObject.toString();
        Gson gson = new GsonBuilder().disableHtmlEscaping().disableHtmlEscaping().create();
        String string= gson.toJson(jsonString);
        apiConsumer.batch(WixiDataModelKt.constructTech7BatchRequest(Collections.singletonList(new RouterRequest(routerIp, gatewayMake, gatewayModel, string))));
    }

    /**
     * Skips the network and page parsing when UPnP has already reported make and model. The
     * resulting supported flag, slug and config then come only from updateNodeSlug.
     */
    public void classifyWithUpnp(final String upnpMake, final String upnpModel, final WixiClassifyResponseCallback callback) {
        WixiClassifyResponse response = new WixiClassifyResponse();
        response.setMake(upnpMake);
        response.setModel(upnpModel);
        updateNodeSlug(response);
        callback.onSuccess(response);
    }

    /**
     * Handles request failures: GiUtils turns the exception into a config response whose text,
     * headers and status are classified the same way as a real page.
     */
    private void classify(Exception exception, final WixiClassifyResponseCallback callback) {
        final WixiConfigResponse wixiConfigResponse = GiUtils.buildConfigResponseFromErrorResponse(exception);
        Document document = getDom(wixiConfigResponse.getResponseText());
        XPath xPath = XPathFactory.newInstance().newXPath();
        classify(document, xPath, wixiConfigResponse.getResponseText(), wixiConfigResponse.getHeaders(), wixiConfigResponse.getStatusCode(), callback);
    }

    /**
     * Returns null for null input, when no document builder is available, or when parsing throws.
     * Since HTML pages often fail strict XML parsing, callers must handle a null document;
     * executeXpath then falls back to HtmlCleaner.
     */
    private Document getDom(String htmlResponse) {
        if (htmlResponse == null) {
            return null;
        }
        // Rewrites the malformed "</br />" tag to "<br />" before the XML parse.
        htmlResponse = breakBug(htmlResponse);
        try {
            DocumentBuilder db = GiUtils.getSafeDocumentBuilder();
            if (db == null) {
                return null;
            }
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(htmlResponse));
            return db.parse(is);
        } catch (Throwable throwable) {
            SdkLogs.Companion.e(TAG, "encountered exception", throwable);
        }
        return null;
    }

    /**
     * Same path as the exception overload, but fed from a real router response.
     */
    private void classify(final WixiConfigResponse wixiConfigResponse, final WixiClassifyResponseCallback callback) {
        Document document = getDom(wixiConfigResponse.getResponseText());
        XPath xPath = XPathFactory.newInstance().newXPath();
        classify(document, xPath, wixiConfigResponse.getResponseText(), wixiConfigResponse.getHeaders(), wixiConfigResponse.getStatusCode(), callback);
    }

    /**
     * The statuscode argument is not read here; only text, headers and DOM drive the result.
     */
    private void classify(final Document dom, final XPath xPathParser, final String responseText,
                          final Map<String, String> headers, int statuscode,
                          final WixiClassifyResponseCallback callback) {
        classifyMake(dom, xPathParser, responseText, headers, new GeneralCallBack() {
            @Override
            public void onSuccess(GeneralCallBackResponse response) {
                Map<String, String> keyvalue = response.getKeyValue();
                // A make without a model counts as failure. For example, a DrayTek title sets only
                // make, so that page ends in onError(null).
                if (keyvalue.get(RouterParameters.model.name()) == null) {
                    callback.onError(null);
                } else {
                    executeCallBack(response, callback);
                }
            }
        });
    }

    /**
     * Builds the public response from the make and model in the map, then enriches it through
     * updateNodeSlug before calling onSuccess.
     */
    private void executeCallBack(GeneralCallBackResponse response, WixiClassifyResponseCallback callback) {
        Map<String, String> keyvalue = response.getKeyValue();
        String make = keyvalue.get(RouterParameters.make.name());
        String model = keyvalue.get(RouterParameters.model.name());
        WixiClassifyResponse classifyResponse = new WixiClassifyResponse();
        classifyResponse.setMake(make);
        classifyResponse.setModel(model);
        updateNodeSlug(classifyResponse);
        callback.onSuccess(classifyResponse);
    }

    /**
     * Both make and model must be non-null, since each is lowercased first. The model also has "@"
     * replaced by "a". It tries three lookups in order and stops at the first hit. First comes the
     * make+model resource, then the netgear_24ghz fallback, then a make-only resource. Each hit
     * sets the config JSON, node slug and supported flag. It also caches the slug and clears
     * ran_before_login. With no hit, supported is false and the slug and config stay unset.
     */
    private void updateNodeSlug(WixiClassifyResponse classifyResponse) {
        String make = classifyResponse.getMake().toLowerCase();
        String model = classifyResponse.getModel().toLowerCase().replace("@", "a");
        // Normalises NETGEAR vendor strings. For example, make "NTGR" with model "R7000" becomes
        // make "netgear" and model "r7000", giving slug "netgear_r7000" when that resource exists.
        if (make.toLowerCase().contains("netgear") || make.toLowerCase().contains("ntgr")) {
            make = "netgear";

        }
        SdkLogs.Companion.i(TAG, "Make and Model inside  updateNodeSlug = " + make + " and " + model);
        String resourceName = GiUtils.getResourceName(make, model);
        // getResourceName signals no match with a name containing "UNKNOWN".
        if (!resourceName.contains("UNKNOWN")) {
            String configJson = GiUtils.readResourceFile(resourceName, mContext);
            classifyResponse.setConfigJson(configJson);
            String node_slug = make + "_" + model;
            classifyResponse.setNode_slug(node_slug);
            GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.node_slug.name(), node_slug);
            GILocalStorage.ran_before_login = false;
            classifyResponse.setSupported(true);
            return;
        } else {
            // NETGEAR units with a CG3000 model or an empty model share the generic netgear_24ghz
            // config.
            if (make.toLowerCase().contains("netgear") && (model.toLowerCase().contains("cg3000") || model.isEmpty())) {
                resourceName = GiUtils.getResourceName("netgear_24ghz");
                classifyResponse.setNode_slug("netgear_24ghz");
                GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.node_slug.name(), "netgear_24ghz");
                classifyResponse.setConfigJson(GiUtils.readResourceFile(resourceName, mContext));
                GILocalStorage.ran_before_login = false;
                classifyResponse.setSupported(true);
                return;
            } else {
                // Last resort: a config keyed by make alone, with the lowercased make used as the
                // slug.
                resourceName = GiUtils.getResourceName(make);
                SdkLogs.Companion.i(TAG, "resourceName = " + resourceName);
                if (!resourceName.contains("UNKNOWN")) {
                    classifyResponse.setConfigJson(GiUtils.readResourceFile(resourceName, mContext));
                    classifyResponse.setNode_slug(make);
                    GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.node_slug.name(), make);
                    classifyResponse.setConfigJson(GiUtils.readResourceFile(resourceName, mContext));
                    GILocalStorage.ran_before_login = false;
                    classifyResponse.setSupported(true);
                    return;
                } else {
                    classifyResponse.setSupported(false);
                    return;
                }
            }
        }
    }

    private String breakBug(final String inStr) {
        return inStr.replaceAll("</br />", "<br />");
    }


    /**
     * Always ends in callback.onSuccess, even after an exception, with whatever the map holds so
     * far; an empty map makes the caller report an error. Title and link checks return early on a
     * match. The body checks come after, and the token table runs only when none of the fixed body
     * checks matched.
     */
    private void classifyMake(Document xmlParser, XPath xPathParser, String html, Map<String, String> headers, GeneralCallBack callback) {
        HashMap<String, String> keyvalue = new HashMap<>();
        String[] vodafoneRevolutionTokens = {"<script language='JavaScript'>var dm_cookie='"};
        try {
            String xpathValue = executeXpath(xmlParser, xPathParser, html, "//title", null);

            if (updateMakeAndModelFromTitle(xpathValue, keyvalue, html)) {
                callback.onSuccess(new GeneralCallBackResponse(keyvalue));
                return;
            }
            // For link elements only the first one's href is checked.
            xpathValue = executeXpath(xmlParser, xPathParser, html, "//link", "href");
            if (updateMakeAndModelFromLink(xpathValue, keyvalue)) {
                callback.onSuccess(new GeneralCallBackResponse(keyvalue));
                return;
            }
            boolean makeModelFound = false;
            // This exact 401 body marks a NETGEAR auth page. makeModelFound is set even when the
            // header check adds nothing, so the token table is skipped for such pages.
            if (html.contains("401 Unauthorized")
                    && html.contains("Access to this resource is denied, your client has not supplied the correct authentication.")) {
                updateMakeAndModelForNetgear(headers, keyvalue);
                makeModelFound = true;
            } else if (html.contains("cisco-meraki")) {
                keyvalue.put(RouterParameters.make.name(), "cisco");
                keyvalue.put(RouterParameters.model.name(), "meraki");
                makeModelFound = true;
            } else {
                for (int i = 0; i < vodafoneRevolutionTokens.length; i++) {
                    if (html.contains(vodafoneRevolutionTokens[i])) {
                        keyvalue.put(RouterParameters.make.name(), "vodafone");
                        keyvalue.put(RouterParameters.model.name(), "revolution");
                        makeModelFound = true;
                        break;
                    }
                }
            }
            // A null html throws at the first contains above and lands in the catch, which reports
            // an empty map.
            if (!makeModelFound) {
                // Matching is case-insensitive, and the first token hit in the map's key iteration
                // order wins.
                String lowerCase = html.toLowerCase();
                Iterator<String> tokenIterator = GIConstants.tokenMakeModelList.keySet().iterator();

                while (tokenIterator.hasNext()) {
                    String tokenModelNumber = tokenIterator.next();
                    if (lowerCase.contains(tokenModelNumber.toLowerCase())) {
                        String make = GIConstants.tokenMakeModelList.get(tokenModelNumber).first;
                        String model = GIConstants.tokenMakeModelList.get(tokenModelNumber).second;
                        keyvalue.put(RouterParameters.make.name(), make);
                        keyvalue.put(RouterParameters.model.name(), model);
                        break;
                    }
                }
            }
            callback.onSuccess(new GeneralCallBackResponse(keyvalue));

        } catch (Exception e) {
            SdkLogs.Companion.i("exception : " + e);
            callback.onSuccess(new GeneralCallBackResponse(keyvalue));
        }
    }

    /**
     * Header names are compared case-insensitively. A WWW-Authenticate value mentioning NETGEAR in
     * any case sets make "netgear" and a model taken from the realm.
     */
    private void updateMakeAndModelForNetgear(Map<String, String> headers, HashMap<String, String> keyvalue) {
        if (!GiUtils.isEmpty(headers)) {
            Iterator<String> headerIterator = headers.keySet().iterator();
            while (headerIterator.hasNext()) {
                String key = headerIterator.next();
                if (key.toLowerCase().equals("www-authenticate")) {
                    String value = headers.get(key);
                    if (value.toLowerCase().contains("NETGEAR".toLowerCase())) {
                        keyvalue.put(RouterParameters.make.name(), "netgear");
                        keyvalue.put(RouterParameters.model.name(), getModelFromRealm(value));
                    }
                }
            }
        }
    }

    /**
     * For example, Basic realm="NETGEAR R7000" has its last space before R7000. The substring runs
     * from there to length-1, so the closing quote is dropped and R7000 is returned. With no
     * space, lastIndexOf gives -1 and the substring starts at 0.
     */
    private String getModelFromRealm(String realm) {
        // last space-separated token, without its final character
        if (GiUtils.isEmpty(realm)) {
            return realm;
        } else {
            return realm.substring(realm.lastIndexOf(" ") + 1, realm.length() - 1);
        }
    }

    /**
     * Matches the lowercased title against vendor lists in a fixed order, and the first match
     * returns true. Any exception is logged and treated as no match.
     */
    private boolean updateMakeAndModelFromTitle(String value, HashMap<String, String> keyvalue, String html) {
        if (GiUtils.isEmpty(value)) {
            return false;
        }
        try {
            String response = value.toLowerCase();

            String[] huaweiModels = {"hg659", "hg633", "hg635"};
            String[] zteModels = {"h208", "f680"};
            String[] verizonTitles = {"verizon"};
            String[] linkSysTitles = {"linksys"};
            String[] draytekTitles = {"Vigor"};
            String[] tplinkTitles = {"tp-link"};
            String[] tplinkPrefix = {"tl-"};
            String[] googlewifi = {"google wifi"};

            for (int i = 0; i < huaweiModels.length; i++) {
                if (response.contains(huaweiModels[i])) {
                    keyvalue.put(RouterParameters.make.name(), "huawei");
                    keyvalue.put(RouterParameters.model.name(), huaweiModels[i]);
                    return true;
                }
            }
            for (int i = 0; i < zteModels.length; i++) {
                if (response.contains(zteModels[i])) {
                    keyvalue.put(RouterParameters.make.name(), "zte");
                    keyvalue.put(RouterParameters.model.name(), zteModels[i]);
                    return true;
                }
            }

            // The Google WiFi check needs an exact title match. Without "onhub" in the page it
            // leaves make "Google WiFi" in the map and keeps checking, so a later rule or the body
            // checks can overwrite or complete it.
            for (int i = 0; i < googlewifi.length; i++) {
                if (response.equals(googlewifi[i])) {
                    keyvalue.put(RouterParameters.make.name(), "Google WiFi");
                    if (html.contains("onhub")) {
                        keyvalue.put(RouterParameters.model.name(), "onhub");
                        return true;
                    }
                }
            }
            for (int i = 0; i < verizonTitles.length; i++) {
                if (response.contains(verizonTitles[i])) {
                    keyvalue.put(RouterParameters.make.name(), "verizon");
                    keyvalue.put(RouterParameters.model.name(), "fios");
                    return true;
                }
            }
            for (int i = 0; i < linkSysTitles.length; i++) {
                if (response.contains(linkSysTitles[i])) {
                    keyvalue.put(RouterParameters.make.name(), "linksys");
                    keyvalue.put(RouterParameters.model.name(), "smart wi-fi");
                    return true;
                }
            }
            for (int i = 0; i < draytekTitles.length; i++) {
                if (response.contains(draytekTitles[i])) {
                    keyvalue.put(RouterParameters.make.name(), "draytek");
                    return true;
                }
            }
            for (int i = 0; i < tplinkTitles.length; i++) {
                if (response.contains(tplinkTitles[i])) {
                    keyvalue.put(RouterParameters.make.name(), "TP-LINK");
                    // The model is the rest of the title. For example, "TP-LINK Archer C7" becomes
                    // "tp-link archer c7" and then "archer c7".
                    keyvalue.put(RouterParameters.model.name(), response.replaceAll("tp-link", "").trim());
                    return true;
                }
            }
            // The "tl-" check uses contains, so the text can sit anywhere in the title. For
            // example, "tl-wr841n" gives model "wr841n".
            for (int i = 0; i < tplinkPrefix.length; i++) {
                if (response.contains(tplinkPrefix[i])) {
                    keyvalue.put(RouterParameters.make.name(), "TP-LINK");
                    keyvalue.put(RouterParameters.model.name(), response.replaceAll("tl-", "").trim());
                    return true;
                }
            }

        } catch (Throwable throwable) {
            SdkLogs.Companion.i("exception : " + throwable);
        }
        return false;
    }

    /**
     * Only the Huawei model codes are looked for in the link href, matched case-insensitively.
     */
    private boolean updateMakeAndModelFromLink(String href, HashMap<String, String> keyvalue) {
        if (GiUtils.isEmpty(href)) {
            return false;
        }
        try {
            String response = href.toLowerCase();

            String[] huaweiModels = {"hg659", "hg633", "hg635"};

            for (int i = 0; i < huaweiModels.length; i++) {
                if (response.contains(huaweiModels[i])) {
                    keyvalue.put(RouterParameters.make.name(), "huawei");
                    keyvalue.put(RouterParameters.model.name(), huaweiModels[i]);
                    return true;
                }
            }
        } catch (Throwable throwable) {
            SdkLogs.Companion.i("exception : " + throwable);
        }
        return false;
    }

    /**
     * Returns the first matching node's attribute when attributeName is non-empty. Otherwise it
     * returns the node value, falling back to its text content when that is empty. It returns null
     * when nothing is found or every step fails.
     */
    private static String executeXpath(final Document dom, final XPath xPathParser, String html, final String xPath, final String attributeName) {
        try {
            try {
                XPathExpression expression = xPathParser.compile(xPath);
                Object result = expression.evaluate(dom, XPathConstants.NODESET);
                NodeList nodeList = (NodeList) result;
                if (nodeList.getLength() > 0) {
                    if (!GiUtils.isEmpty(attributeName)) {
                        Node attribute = nodeList.item(0).getAttributes() == null ? null
                                : nodeList.item(0).getAttributes().getNamedItem(attributeName);
                        return attribute == null ? null : attribute.getNodeValue();
                    }
                    // For an element such as title the node value is empty, so the text content
                    // supplies the title string.
                    String output = nodeList.item(0).getNodeValue();
                    if (GiUtils.isEmpty(output)) {
                        output = nodeList.item(0).getTextContent();
                    }
                    return output;
                }
            } catch (XPathExpressionException e) {
                SdkLogs.Companion.i("exception : " + e);
            }

            // fall back to HtmlCleaner for markup that is not well-formed XML
            HtmlCleaner pageCleaner = new HtmlCleaner();
            // This fallback runs when the DOM query finds no nodes or the expression fails to
            // compile or evaluate.
            TagNode snode = pageCleaner.clean(html);
            Object[] objArray = new Object[0];
            try {
                objArray = snode.evaluateXPath(xPath);
                if (objArray != null && objArray.length > 0) {
                    if (!GiUtils.isEmpty(attributeName)) {
                        // Reads the href attribute, which is the only attribute this class
                        // requests.
                        return ((TagNode) objArray[0]).getAttributeByName("href");
                    } else {
                        return ((TagNode) objArray[0]).getText().toString();
                    }
                }
            } catch (Exception e) {
                SdkLogs.Companion.i("exception : " + e);
            }
        } catch (Exception e) {
            SdkLogs.Companion.i("exception : " + e);
        }
        return null;
    }

}
