/*
 * Fetches a UPnP device description over HTTP, turns each `<service>` element into a `Service`,
 * then requests every service's SCPD document and parses its `<action>` elements and their
 * arguments into that service. An atomic counter, local to each call of
 * `fetchAndBuildAndExecuteActionList`, counts the SCPD answers, successes and errors alike. When
 * the last one arrives, the whole service list goes to `UPNPActionExecutor` with the caller's
 * callback. If the device description cannot be fetched, has a failing status or yields no
 * services, the caller gets `onSuccess(null)` and no SCPD request is made. The builder has no
 * instance fields, so the one shared instance keeps no state between runs.
 */
package ai.milera.sdk.gi.upnp;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponseCallback;
import ai.milera.sdk.gi.model.upnp.UpnpCallBack;
import ai.milera.sdk.gi.requesthandler.GatewayRequestHandler;
import ai.milera.sdk.gi.requesthandler.HttpRequestType;
import ai.milera.sdk.gi.utils.GIConstants;
import ai.milera.sdk.gi.utils.GILocalStorage;
import ai.milera.sdk.gi.utils.GiUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UPNPBuilder {

  private static final String TAG = "Tech_8 Builder";

  /**
   * Eagerly created single instance; it holds no fields, so one object can serve every caller.
   */
  private static final UPNPBuilder builder = new UPNPBuilder();

  private UPNPBuilder() {}

  public static UPNPBuilder getInstance() {
    return builder;
  }

  /**
   * Gives its result only through `callBack`, from inside the request callback; `httpUrl` is
   * reused later as the base for relative SCPD paths.
   */
  public void run(String httpUrl, final UpnpCallBack callBack) {
    SdkLogs.Companion.s(TAG, "run");
    final String callUrl = httpUrl;
    GatewayRequestHandler.Companion.getInstance()
        .request(HttpRequestType.GET, callUrl, new HashMap<>(), "", new Callback() {

          @Override
          public void onFailure(final Call call, final IOException e) {
            SdkLogs.Companion.e(TAG, "encountered exception for call: " + call, e);
            SdkLogs.Companion.s(TAG, "failed");
            // A transport failure is answered exactly like a non-success status: `onSuccess` with
            // null, so callers must treat a null argument as "no result".
            callBack.onSuccess(null);
          }

          @Override
          public void onResponse(final Call call, final Response response) throws IOException {

            String responseText = null;
            if (!response.isSuccessful()) {
              SdkLogs.Companion.s(TAG, "was not successful");
              callBack.onSuccess(null);
              return;
            }

            // With a null body, `responseText` stays null; `new StringReader(null)` in
            // `buildServiceList` then throws, that is caught, and the empty list leads to
            // `onSuccess(null)`.
            ResponseBody body = response.body();
            if (body != null) {
              responseText = body.string();
              body.close();
            }

            List<Service> serviceList = buildServiceList(responseText);

            SdkLogs.Companion.s(TAG, "found " + serviceList.size() + " services");
            fetchAndBuildAndExecuteActionList(callUrl, callBack, serviceList);
          }

        });
  }

  /**
   * Starts one SCPD request per service; whichever callback answers last triggers the executor.
   */
  private void fetchAndBuildAndExecuteActionList(String httpUrl, final UpnpCallBack callBack,
      List<Service> serviceList) {

    SdkLogs.Companion.i(TAG, "fetchAndBuildAndExecuteActionList started");

    final String url = httpUrl;

    // With an empty service list no request is made, so callBack is answered directly.
    final long requestCount = serviceList.size();
    if (requestCount == 0) {
      callBack.onSuccess(null);
      return;
    }

    // Shared by all per-service callbacks of this call only, so separate runs never mix their
    // counts.
    final AtomicLong sequenceNumber = new AtomicLong(0);

    // This prefix is put in front of relative SCPD paths here and is also handed to the executor.
    final String urlPart = GiUtils.getUrlPartForUpnp(url);

    for (final Service service : serviceList) {

      String httpActionUrl;

      // Any SCPD URL containing "http" in any case is used as given; otherwise it is treated as a
      // path, so "/scpd/wan.xml" becomes `urlPart` + "/scpd/wan.xml".
      if (service.getScpdUrl().toLowerCase().contains("http")) {
        httpActionUrl = service.getScpdUrl();
      } else {
        httpActionUrl = urlPart + service.getScpdUrl();
      }

      getUPNPXML(httpActionUrl, new WixiConfigResponseCallback() {

        @Override
        public void onSuccess(WixiConfigResponse wixiConfigResponse) {
          SdkLogs.Companion.i(TAG, "fetchAndBuildAndExecuteActionList.onSuccess for: " + url);
          // Each service gets its own action list before counting, so the executor sees all lists
          // filled.
          service.setActionList(buildActionList(wixiConfigResponse));
          checkUpnpActionListCompletAndSendResponse();
        }

        // Executes the actions once every service description has been answered
        private void checkUpnpActionListCompletAndSendResponse() {

          // The atomic counter lets responses arriving on different threads be counted once each,
          // so exactly one of them sees the final count.
          // Incrementing and reading in one step means only one thread can see requestCount.
          if (sequenceNumber.incrementAndGet() == requestCount) {
            UPNPActionExecutor.getInstance().executeRequests(urlPart, serviceList, callBack);
          }
        }

        @Override
        public void onError(WixiConfigResponse wixiConfigResponse) {
          SdkLogs.Companion.i(TAG, "fetchAndBuildAndExecuteActionList.onError for: " + url);
          // On a request failure the response text is `TIMEOUT_ERROR`, which is not XML, so
          // parsing fails and this service gets an empty action list. It is still counted, so the
          // executor runs anyway.
          service.setActionList(buildActionList(wixiConfigResponse));
          checkUpnpActionListCompletAndSendResponse();
        }
      });
    }
  }

  /**
   * Parses one SCPD response: every `<action>` element at any depth becomes a `UPNPAction`. A null
   * response gives an empty list. Any exception is logged and the actions collected before it are
   * returned.
   */
  private List<UPNPAction> buildActionList(WixiConfigResponse wixiConfigResponse) {

    List<UPNPAction> actionList = new ArrayList<>();

    try {
      if (wixiConfigResponse != null) {
        String xmlBody = wixiConfigResponse.getResponseText();
        DocumentBuilder docBuilder = GiUtils.getSafeDocumentBuilder();

        // Without a parser the list stays empty, which the caller cannot tell apart from a
        // document with no actions.
        if (docBuilder == null) {
          return actionList;
        }

        Document doc = docBuilder.parse(new InputSource(new StringReader(xmlBody)));

        XPath xpath = XPathFactory.newInstance().newXPath();

        XPathExpression expr = xpath.compile("//action");

        NodeList actionNodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

        for (int i = 0; i < actionNodeList.getLength(); i++) {
          Node actionNode = actionNodeList.item(i);
          if (actionNode != null) {
            UPNPAction action = new UPNPAction();
            buildAction(actionNode.getChildNodes(), action);
            actionList.add(action);
          }
        }
      }

    } catch (Exception e) {
      SdkLogs.Companion.e(TAG, "encountered exception", e);
    }
    return actionList;
  }

  private void buildAction(NodeList childs, UPNPAction action) {

    if (childs != null) {
      for (int i = 0; i < childs.getLength(); i++) {
        Node child = childs.item(i);
        updateAction(child, action);
      }
    }

  }

  /**
   * A child named "name" (any case) sets the action name; every other child, such as
   * `argumentList` or whitespace text, is searched for arguments. Text nodes have no children, so
   * they add nothing.
   */
  private void updateAction(Node child, UPNPAction action) {
    if (child == null) {
      return;
    }

    String name = child.getNodeName().toLowerCase();
    String value = child.getTextContent();
    if (name.equalsIgnoreCase("name")) {
      action.setName(value);
    } else {
      updateActionArgumentList(child.getChildNodes(), action);
    }

  }

  /**
   * One `UPNPActionArguments` is appended per element child, even if none of its fields match.
   */
  private void updateActionArgumentList(NodeList nodeList, UPNPAction action) {

    if (nodeList == null) {
      return;
    }

    // Every child element becomes an argument; whitespace text nodes are skipped.
    for (int index = 0; index < nodeList.getLength(); index++) {
      Node item = nodeList.item(index);
      if (item == null || item.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      UPNPActionArguments arg = new UPNPActionArguments();
      NodeList childs = item.getChildNodes();
      for (int i = 0; i < childs.getLength(); i++) {
        Node child = childs.item(i);
        updateActionArgument(child, arg);
      }
      action.getArgumentsList().add(arg);
    }
  }

  /**
   * Tag names are lowercased before matching; unknown tags are ignored. `Direction.valueOf` needs
   * the text to match a constant name exactly, whitespace included. Otherwise it throws, ending
   * the whole action parse in `buildActionList`'s catch.
   */
  private void updateActionArgument(Node child, UPNPActionArguments arg) {
    if (child == null) {
      return;
    }

    String name = child.getNodeName().toLowerCase();
    String value = child.getTextContent();
    switch (name) {
      case "name":
        arg.setName(value);
        break;

      case "direction":
        arg.setDirection(Direction.valueOf(value));
        break;

      case "relatedstatevariable":
        arg.setRelatedStateVariable(value);
        break;
    }
  }

  /**
   * Calls exactly one of `onSuccess` or `onError` per request. Every IOException is reported with
   * `TIMEOUT_ERROR` text and the global key-value cache. Any HTTP response, whatever its status,
   * goes to `onSuccess`.
   */
  private void getUPNPXML(final String httpUrl,
      final WixiConfigResponseCallback wixiConfigResponseCallback) {

    GatewayRequestHandler.Companion.getInstance()
        .request(HttpRequestType.GET, httpUrl, Collections.emptyMap(), "", new Callback() {
          @Override
          public void onFailure(final Call call, final IOException e) {
            WixiConfigResponse wixiConfigResponse = new WixiConfigResponse();
            wixiConfigResponse.setKV(GILocalStorage.GIGlobalKeyValueCache);
            wixiConfigResponse.setResponseText(GIConstants.TIMEOUT_ERROR);
            SdkLogs.Companion.i(TAG, GIConstants.TIMEOUT_ERROR);
            wixiConfigResponseCallback.onError(wixiConfigResponse);
          }

          @Override
          public void onResponse(final Call call, final Response response) {
            WixiConfigResponse wixiConfigResponse =
                GatewayRequestHandler.Companion.wixiConfigResponse(response);
            wixiConfigResponseCallback.onSuccess(wixiConfigResponse);
          }
        });
  }

  /**
   * `<service>` elements are matched at any depth of the description. An exception keeps only the
   * services added before it.
   */
  private static List<Service> buildServiceList(String xml) {
    List<Service> list = new LinkedList<>();

    try {
      GiUtils.isEmpty(xml);

      DocumentBuilder docBuilder = GiUtils.getSafeDocumentBuilder();
      if (docBuilder == null) {
        // An immutable empty list is enough here, since callers only read its size and iterate.
        return Collections.emptyList();
      }

      Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));

      XPath xpath = XPathFactory.newInstance().newXPath();

      XPathExpression expr = xpath.compile("//service");

      NodeList result = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

      for (int i = 0; i < result.getLength(); i++) {
        Node item = result.item(i);
        Service service = new Service();
        if (item != null) {
          buildService(item.getChildNodes(), service);
          list.add(service);
        }
      }

    } catch (Exception e) {
      SdkLogs.Companion.e(TAG, "encountered exception", e);
      SdkLogs.Companion.s(TAG, "buildServiceList failed due to exception");
    }

    return list;
  }

  private static void buildService(NodeList childs, Service service) {
    if (childs != null) {
      for (int i = 0; i < childs.getLength(); i++) {
        Node child = childs.item(i);
        updateService(child, service);
      }
    }
  }

  /**
   * Known tags go to the matching setter; any other child goes into `extras` under its lowercased
   * node name. Whitespace text nodes land there as "#text", each overwriting the last.
   */
  private static void updateService(Node child, Service service) {
    if (child == null) {
      return;
    }

    String name = child.getNodeName().toLowerCase();
    String value = child.getTextContent();

    switch (name) {
      case "servicetype":
        service.setServiceType(value);
        break;

      case "serviceid":
        service.setServiceId(value);
        break;

      case "controlurl":
        service.setControlUrl(value);
        break;

      case "eventsuburl":
        service.setEventSubUrl(value);
        break;

      case "scpdurl":
        service.setScpdUrl(value);
        break;

      default:
        service.getExtras().put(name, value);
    }

  }

}
