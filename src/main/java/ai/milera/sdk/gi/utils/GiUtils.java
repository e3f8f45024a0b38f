package ai.milera.sdk.gi.utils;

import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.wixicore.WixiNetworkTransport;

import android.content.Context;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helpers shared by gateway identification: empty checks, the router address, router config
 * resources and XML parsing.
 */
public class GiUtils {

    /** Part of every resource name that has no bundled config. */
    public static final String UNKNOWN = "UNKNOWN";

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(List<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static String getRouterIp(WixiNetworkTransport transport) {
        return transport.getGatewayIp();
    }

    /**
     * Make and model are joined with '_'. A null make or model joins as the text "null".
     */
    public static String getResourceName(String make, String model) {
        return getResourceName(make + "_" + model);
    }

    /**
     * The bundled config named like name, lowercased, with '-' read as '_' (tp-link_tl-wr841n) or
     * as nothing (d-link); UNKNOWN when none matches.
     */
    public static String getResourceName(String name) {
        String lower = name.toLowerCase();
        // The order sets precedence: the exact name first, then '-' as '_', then '-' dropped. For
        // example, "D-Link" tries d-link, then d_link, then dlink.
        String[] candidates = {lower, lower.replace('-', '_'), lower.replace("-", "")};
        for (String candidate : candidates) {
            if (AllConfig.Companion.contains(candidate)) {
                return candidate;
            }
        }
        return UNKNOWN;
    }

    public static String readResourceFile(String name, Context context) {
        return AllConfig.Companion.getResource(name, context);
    }

    public static Action clone(Action action) {
        try {
            return (Action) action.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e); // Action is Cloneable
        }
    }

    /**
     * Only the message is kept, and getMessage() is null for exceptions created without one.
     */
    public static WixiConfigResponse buildConfigResponseFromErrorResponse(Exception exception) {
        WixiConfigResponse response = new WixiConfigResponse();
        response.setResponseText(exception.getMessage());
        return response;
    }

    /** A builder that reads no external entities or DTDs; null when the parser refuses that. */
    public static DocumentBuilder getSafeDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references stay as nodes instead of being replaced by their content.
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            return null;
        }
    }

    /** scheme://host[:port] of url, e.g. the base for a device's relative SCPD paths. */
    public static String getUrlPartForUpnp(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) {
            // Input that does not parse as a URL comes back unchanged.
            return url;
        }
    }
}
