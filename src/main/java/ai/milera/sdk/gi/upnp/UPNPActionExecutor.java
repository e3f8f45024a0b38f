/*
 * Sends one SOAP POST for each UPnP action whose name starts with "Get" across the given services,
 * then turns each reply's out-arguments into JSON. Requests run asynchronously through
 * GatewayRequestHandler. Each completion path (failure, unreadable body, HTTP reply, or an
 * exception while sending) calls the counting parseResponse, which adds one JSON object to a
 * shared synchronized list and decrements an AtomicLong. When the counter reaches zero, the
 * callback receives the JSON results and then the raw XML bodies of successful replies. The
 * singleton holds no per-call state; each call's state lives in locals that the request callbacks
 * capture.
 */
package ai.milera.sdk.gi.upnp;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.model.upnp.UpnpCallBack;
import ai.milera.sdk.gi.model.upnp.UpnpCallBackResponse;
import ai.milera.sdk.gi.requesthandler.GatewayRequestHandler;
import ai.milera.sdk.gi.requesthandler.HttpRequestType;
import ai.milera.sdk.gi.utils.GiUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UPNPActionExecutor {

    private static final UPNPActionExecutor ourInstance = new UPNPActionExecutor();
    private static final String TAG = "UAE";
    /**
     * Format slots, in order: action name, service type used as the namespace, action name again
     * for the closing tag.
     */
    private static final String SOAP_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?> "
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"> "
            + "<s:Body> <u:%s xmlns:u=\"%s\"> "
            + "</u:%s> "
            + "</s:Body> "
            + "</s:Envelope>";

    public static UPNPActionExecutor getInstance() {
        return ourInstance;
    }

    private UPNPActionExecutor() {
    }

    void executeRequests(final String url, final List<Service> serviceList, final UpnpCallBack callBack) {
        SdkLogs.Companion.s(TAG, "executeRequests: started for urlHash=" + url.hashCode());
        // Synchronized because the asynchronous request callbacks append to it, possibly from
        // threads other than the caller's.
        final List<JSONObject> responses = Collections.synchronizedList(new LinkedList<JSONObject>());
        try {

            // The first pass counts the Get actions so the countdown is fixed before any request
            // starts. Counting while sending could let an early reply reach zero too soon.
            int count = 0;
            for (Service s : serviceList) {
                for (UPNPAction a : s.getActionList()) {
                    if (a.getName().startsWith("Get")) {
                        count++;
                    }
                }
            }

            // With no Get actions, the callback gets an empty list at once, and
            // onFetchAllRawXmlFiles is not called.
            if (count == 0) {
                SdkLogs.Companion.s(TAG, "executeRequests: No actions found");
                callBack.onSuccess(new UpnpCallBackResponse(Collections.<JSONObject>emptyList()));
                return;
            }

            final AtomicLong countDown = new AtomicLong(count);

            final List<String> xmlResponses = Collections.synchronizedList(new LinkedList<String>());


            for (Service s : serviceList) {
                for (final UPNPAction a : s.getActionList()) {
                    if (a.getName().startsWith("Get")) {

                        try {
                            final String httpUrl;

                            if (s.getControlUrl().toLowerCase().contains("http")) {
                                httpUrl = s.getControlUrl();
                            } else {
                                httpUrl = url + s.getControlUrl();
                            }

                            HashMap<String, String> header = new HashMap<>();
                            buildHeader(s, a, header);
                            String body = buildBody(a.getName(), s.getServiceType());

                            GatewayRequestHandler.Companion.getInstance().request(HttpRequestType.POST, httpUrl, header, body, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    SdkLogs.Companion.i(TAG, "executeRequests failed for: " + httpUrl);
                                    parseResponse(a, GatewayRequestHandler.Companion.wixiConfigResponse(null), countDown, responses, callBack, xmlResponses);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    ResponseBody body1 = response.body();
                                    String bodyString;
                                    // Reading inside try/finally closes the body whether the read
                                    // succeeds or throws.
                                    try {
                                        bodyString = body1 == null ? null : body1.string();
                                    } catch (IOException readError) {
                                        SdkLogs.Companion.i(TAG, "executeRequests could not read body for: " + httpUrl);
                                        parseResponse(a, GatewayRequestHandler.Companion.wixiConfigResponse(null), countDown, responses, callBack, xmlResponses);
                                        return;
                                    } finally {
                                        if (body1 != null) {
                                            body1.close();
                                        }
                                    }

                                    // Only successful replies with a body reach xmlResponses, but
                                    // every reply, error statuses included, is still parsed into
                                    // JSON below.
                                    if (response.isSuccessful()) {
                                        SdkLogs.Companion.i(TAG, "executeRequests was successful for: " + httpUrl);
                                        if (bodyString == null) {
                                            SdkLogs.Companion.i(TAG, "executeRequests: bodyString is empty");
                                        }else {
                                            xmlResponses.add(bodyString);
                                        }
                                    } else {
                                        SdkLogs.Companion.i(TAG, "executeRequests was unsuccessful for: " + httpUrl);
                                    }
                                    parseResponse(a, GatewayRequestHandler.Companion.wixiConfigResponse(response, bodyString), countDown, responses, callBack, xmlResponses);
                                }
                            });
                        } catch (Exception ex) {
                            SdkLogs.Companion.e(TAG, "encountered exception", ex);
                            parseResponse(a, GatewayRequestHandler.Companion.wixiConfigResponse(null), countDown, responses, callBack, xmlResponses);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // This path reports only the results gathered so far and does not call
            // onFetchAllRawXmlFiles.
            SdkLogs.Companion.e(TAG, "encountered exception", e);
            SdkLogs.Companion.s(TAG, "executeRequests: failed due to exception");
            callBack.onSuccess(new UpnpCallBackResponse(responses));
        }
    }

    /**
     * Results are stored in completion order, not request order. decrementAndGet is atomic, so
     * only one caller sees zero and delivers the results, onSuccess first and then the raw XML.
     */
    private void parseResponse(UPNPAction action, WixiConfigResponse response,
                               AtomicLong countDown, List<JSONObject> responses, UpnpCallBack callBack, List<String> xmlResponses) {
        responses.add(parseResponse(action, response));
        if (countDown.decrementAndGet() == 0) {
            callBack.onSuccess(new UpnpCallBackResponse(responses));
            callBack.onFetchAllRawXmlFiles(xmlResponses);
        }
    }



    /**
     * Always returns an object with "name". The "response" object is added only after the reply
     * text parses as XML. For example, an out-argument NewStatus with text "Up" gives
     * {"name":"GetStatus","response":{"NewStatus":"Up"}}. If an exception occurs, the object built
     * so far is returned.
     */
    private JSONObject parseResponse(UPNPAction a, WixiConfigResponse response) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("name", a.getName());

            if (response == null) {
                return jsonObject;
            }

            String responseStr = response.getResponseText();

            if (GiUtils.isEmpty(responseStr)) {
                return jsonObject;
            }


            javax.xml.parsers.DocumentBuilder builder = GiUtils.getSafeDocumentBuilder();

            if (builder == null) {
                return jsonObject;
            }
            InputSource inputSource = new InputSource(new StringReader(responseStr));
            Document document = builder.parse(inputSource);

            XPath xPath = XPathFactory.newInstance().newXPath();

            List<UPNPActionArguments> argumentsList = a.getArgumentsList();
            JSONObject responseJson = new JSONObject();
            for (UPNPActionArguments arg : argumentsList) {
                if (arg != null && arg.getDirection() != null) {
                    if (arg.getDirection().equals(Direction.out)) {
                        // The "//" prefix finds the argument element at any depth. Only the first
                        // match is read, and arguments with no match are left out.
                        NodeList nodeList = (NodeList) xPath.compile("//" + arg.getName()).evaluate(document, XPathConstants.NODESET);
                        Node item = nodeList.item(0);

                        if (item != null) {
                            String value = item.getTextContent();
                            // accumulate turns a repeated argument name into a JSON array instead
                            // of replacing the earlier value.
                            responseJson.accumulate(arg.getName(), value);
                        }
                    }
                }
            }

            jsonObject.accumulate("response", responseJson);
        } catch (Exception e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
            SdkLogs.Companion.s(TAG, "parseResponse failed due to exception");
        }
        return jsonObject;
    }

    private void buildHeader(Service s, UPNPAction a, HashMap<String, String> header) {
        header.put("Content-Type", "application/xml");
        // The SOAPAction header takes the form serviceType#ActionName. For example, a service type
        // of "urn:x" with action GetInfo gives "urn:x#GetInfo".
        header.put("SOAPAction", s.getServiceType() + "#" + a.getName());
    }

    private String buildBody(String action, String serviceType) {
        // The action name fills both the opening and the closing tag, and the serviceType becomes
        // the namespace. The body carries no arguments, which fits "Get" actions.
        return String.format(SOAP_BODY, action, serviceType, action);
    }


}
