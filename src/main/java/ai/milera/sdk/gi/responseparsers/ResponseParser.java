/*
 * Pulls values out of one router response string by following a list of GetAttrs rules, storing
 * each value found in GILocalStorage.GIGlobalKeyValueCache under the rule's map key. parse() walks
 * the rules in order and handles each rule by the first kind of lookup it carries: XPath list,
 * meta tag name, JSON paths, JavaScript path or fill value. The DOM document and the jsoup
 * document are built on first need and reused by later rules, so an instance is tied to the one
 * response given to its constructor. Each XPath is tried on the strict DOM first. It falls back to
 * HtmlCleaner's tolerant parse when the DOM is missing or gives no value.
 */
package ai.milera.sdk.gi.responseparsers;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.model.RouterAction;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Config;
import ai.milera.sdk.gi.model.config.GetAttrs;
import ai.milera.sdk.gi.model.config.JSPath;
import ai.milera.sdk.gi.model.config.SoftwareVersionMapping;
import ai.milera.sdk.gi.utils.GILocalStorage;
import ai.milera.sdk.gi.utils.GiUtils;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResponseParser {
    private static final String TAG = "ResponseParser";
    private List<GetAttrs> attrs;
    private String response;
    /**
     * Stays null until the first XPath rule runs, and acts as the "parse already tried" flag. Once
     * it is set, the DOM parse is not retried, even if that parse threw and document stayed null.
     */
    private DocumentBuilder builder;
    private Document document;
    private final HtmlCleaner cleaner = new HtmlCleaner();
    /**
     * Parsed from the HTML passed by the first meta-parameter rule, then reused by all later
     * meta-parameter rules.
     */
    private org.jsoup.nodes.Document jDocument;

    public ResponseParser(List<GetAttrs> attrs, String response) {
        this.attrs = attrs;
        this.response = response;
    }

    public void parse() {
        if (GiUtils.isEmpty(attrs)) {
            SdkLogs.Companion.i(TAG, "Parsing response :  attrs  is empty");
            return;
        }
        if (GiUtils.isEmpty(response)) {
            SdkLogs.Companion.i(TAG, "Parsing response error:  response is empty");
            return;
        }

        // An exception that escapes any rule ends the whole loop, so later rules are skipped while
        // values already cached stay in place.
        try {

            for (GetAttrs getAttr : attrs) {
                List<String> xpaths = getAttr.getXpaths();

                if (xpaths != null) {

                    // This only controls the backslash unescaping on the HtmlCleaner fallback path
                    // for rules that do not extract a variable.
                    boolean addedHTMLTag = false;
                    if (response.contains("</html>")) {
                        addedHTMLTag = true;
                    }

                    if (builder == null) {
                        // This rewrites the response field itself, so the HtmlCleaner fallback and
                        // any later meta, JSON or JavaScript rules also see the corrected tag.
                        response = response.replace("</br />", "<br />");
                        try {
                            builder = GiUtils.getSafeDocumentBuilder();
                            InputSource inputSource = new InputSource(new StringReader(response));
                            document = builder.parse(inputSource);
                        } catch (Exception e) {
                            SdkLogs.Companion.e(TAG, "encountered exception", e);
                        }
                    }
                    XPath xPath = XPathFactory.newInstance().newXPath();

                    for (String xpath : getAttr.getXpaths()) {
                        if (document != null ) {
                            XPathExpression expr = null;
                            NodeList nodeList = null;
                            try {
                                expr = xPath.compile(xpath);
                                nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
                            } catch (XPathExpressionException e) {
                                SdkLogs.Companion.e(TAG, "encountered exception", e);
                            }

                            if (nodeList != null && nodeList.getLength() > 0) {
                                // getNodeValue is null for element nodes, so elements fall through
                                // to getTextContent, while attribute and text nodes give their
                                // value directly.
                                String value = nodeList.item(0).getNodeValue();


                                if (GiUtils.isEmpty(value)) {
                                    Node node = nodeList.item(0);
                                    value = node.getTextContent();
                                }

                                if (value != null && !value.isEmpty()) {

                                    GILocalStorage.GIGlobalKeyValueCache.put(getAttr.getMap(),value);
                                    // This skips only the fallback for this xpath. Later xpaths of
                                    // the same rule still run and write to the same key, so the
                                    // last one with a value wins.
                                    continue;
                                }
                            }
                        }

                        // The response is cleaned again for every xpath that reaches the fallback,
                        // and the cleaned tree is not kept.
                        TagNode node = cleaner.clean(response);
                        Object[] infoNodes = new Object[] { };
                        try {
                            infoNodes = node.evaluateXPath(xpath);
                        } catch (XPatherException e) {
                            SdkLogs.Companion.i("exception : " + e);
                        }
                        if (infoNodes != null && infoNodes.length > 0) {
                            String value = infoNodes[0].toString();

                            // for extracting variable value
                            if (getAttr.isExtractVariable()) {
                                value = extractVariable(infoNodes, value, getAttr);
                            } else {
                                if (addedHTMLTag) {
                                    // Unescapes backslash-escaped quotes and backslashes, so \'
                                    // becomes ' and \\ becomes \.
                                    value = value.replace("\\'", "'").replace("\\\"", "\"").replace("\\\\", "\\");
                                }
                            }

                            if (value != null && !value.isEmpty()) {
                                // The &quot; entity is decoded only on this fallback path. Values
                                // found through the DOM are stored as they are.
                                value = value.replace("&quot;", "\"");


                                GILocalStorage.GIGlobalKeyValueCache.put(getAttr.getMap(),value);

                            }
                        }
                    }
                } else if (getAttr.getMetaparam() != null) {
                    // val is null when no matching meta tag exists or parsing fails, and it is
                    // passed to the cache as is.
                    String val = getMetaParamValue(getAttr.getMetaparam(), response);

                    GILocalStorage.GIGlobalKeyValueCache.put(getAttr.getMap(),val);

                } else if (getAttr.getJsonPaths() != null) {

                        // Every path is tried, and each non-empty result overwrites the same key,
                        // so the last path that yields a value decides the stored value.
                        for (String path : getAttr.getJsonPaths()){
                            String value = JsonPathReader.getValueAtPath(path, response);
                            if (!GiUtils.isEmpty(value)) {
                                GILocalStorage.GIGlobalKeyValueCache.put(getAttr.getMap(),value);
                            }
                        }

                } else if (getAttr.getJspaths() != null && getAttr.getJspaths().size() > 0) {

                    // Only the first JSPath in the list is consulted; any others are ignored.
                    JSPath jsPath = getAttr.getJspaths().get(0);
                    if (jsPath != null) {
                        String value = JavaScriptParser.getValueAtPath(jsPath.getPath(), jsPath.getType(), response, jsPath.getDelimiter());
                        if (!GiUtils.isEmpty(value)) {

                            GILocalStorage.GIGlobalKeyValueCache.put(getAttr.getMap(),value);
                        }
                    }
                } else if (getAttr.getFillValue() != null) {
                    // "huawei_login" is the only fill value with an action; any other value leaves
                    // the cache unchanged.
                    switch (getAttr.getFillValue()) {
                        case "huawei_login":
                            updateHuaweiLogin(response);
                            break;
                    }
                }
            }

        } catch (Exception e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
        }
    }

    /**
     * Takes the text of the first matched node whose text is non-empty, or returns the given value
     * if there is none. It then keeps what lies between two characters past "=" and the last two
     * characters. For example, "var id = 42;\n" gives "42". Every match must be a TagNode. A cast
     * failure, or text too short for these cuts, throws out to parse and ends the remaining rules.
     */
    private String extractVariable(Object[] infoNodes, String value, GetAttrs getAttr) {
        String val = "";
        for (int i = 0; i < infoNodes.length; i++) {

            TagNode node1 = (TagNode) infoNodes[i];
            val = node1.getText().toString();

            if (!GiUtils.isEmpty(val)) {
                break;
            }
        }

        if (GiUtils.isEmpty(val))
            return value;

        val = val.substring(val.indexOf("=") + 2, (val.length() - 2));
        return val;
    }

    /**
     * The response must be a JSON object with DeviceName and SoftwareVersion. The version is cut
     * at its first dot, so "3.1.2" becomes "3". For example, DeviceName "HG8245" with version
     * "3.1.2" looks up the key "hg8245_3". A combination with no mapping changes nothing.
     */
    private void updateHuaweiLogin(String response) {
        if (!GiUtils.isEmpty(response)) {
            try {
                JSONObject object = new JSONObject(response);
                String deviceName = object.getString("DeviceName");
                String softwareVersion = object.getString("SoftwareVersion");
                if (softwareVersion.contains(".")) {

                    softwareVersion = softwareVersion.substring(0, softwareVersion.indexOf("."));
                }

                // The mapping is written into the shared gateway Config, so it changes later
                // login_post requests, not just this parse.
                Config _config = GatewayInteraction.getInstance().getConfig();
                SoftwareVersionMapping mapping = _config.getSoftwareVersionMapping().get(deviceName.toLowerCase() + "_" + softwareVersion);
                if (mapping == null) {
                    return;
                }

                // The actions map must contain login_post. A missing entry throws a
                // NullPointerException, which the JSONException catch does not handle, so it ends
                // parse's loop.
                _config.getActionsMap().get(RouterAction.login_post.name()).setMapping(mapping);
                _config.setDefaultAdmin(mapping.getDefaultAdmin());

                GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.admin_name.name(), _config.getDefaultAdmin());
            } catch (JSONException e) {
                SdkLogs.Companion.e(TAG, "encountered exception", e);
            }
        }
    }

    private String getMetaParamValue( String metaparam,  String htmlData) {
        String value = null;
        try {
            if (jDocument == null) {
                jDocument = Jsoup.parse(htmlData);
            }
            // When no meta tag matches, first() is null and the resulting exception is caught, so
            // null is returned.
            value = jDocument.select("meta[name=" + metaparam + "]").first().attr("content");
        } catch (Exception e) {
            SdkLogs.Companion.i("exception : " + e);
        }
        return value;
    }
}
