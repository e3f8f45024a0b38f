/*
 * Reads HTML forms with jsoup. One method returns the form's method and action. The other turns
 * the page's input and select fields into a URL-encoded form body, letting callers override
 * values, add extra fields and drop fields by name. The body is built from a name-to-value map, so
 * a duplicate name keeps its last value and the page's field order is not kept.
 */
package ai.milera.sdk.gi.responseparsers;

import ai.milera.sdk.discovery.utils.SdkLogs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    /**
     * Selects every form; Elements.attr takes the value from the first matched form that has the
     * attribute, and gives "" when none does.
     */
    public static String[] getMethodAction(final String originalData) {

        Document originalHtml = Jsoup.parse(originalData);
        Elements methodAction = originalHtml.select("form");

        String method = methodAction.attr("method");
        String action = methodAction.attr("action");
        return new String[] {method, action};
    }

    /**
     * Override entries that match a field are removed from customAttributes as they are used, so
     * the caller's map is changed. Whatever remains is added as extra fields. Returns null if
     * parsing or encoding throws.
     */
    public static String getFormSubmissionValues(final String originalData, final HashMap<String, String> customAttributes, ArrayList<String> eliminateAttributes) {

        try {

            Document originalHtml = Jsoup.parse(originalData);
            String formSubmissionValues = "";

            HashMap<String, String> htmlParams = new HashMap<>();

            Elements inputs = originalHtml.select("input");
            for (Element e : inputs) {

                // An excluded field is skipped before its override is consumed, so an override
                // with that name is still added later as an extra field.
                if ((eliminateAttributes != null) && eliminateAttributes.contains(e.attr("name"))) {
                    continue;
                }

                String name = e.attr("name");
                String value;

                if ((customAttributes != null) && customAttributes.containsKey(name)) {
                    value = customAttributes.get(name);
                    customAttributes.remove(name);
                } else {
                    value = e.attr("value");
                }

                // Inputs without a name are not sent.
                if ((name != null) && (name.length() > 0)) {
                    htmlParams.put(name, value);
                }
            }

            Elements selects = originalHtml.select("select");
            for (Element e : selects) {

                if ((eliminateAttributes != null) && eliminateAttributes.contains(e.attr("name"))) {
                    continue;
                }

                String name = e.attr("name");
                Elements options = e.children();

                String value = null;
                if ((customAttributes != null) && customAttributes.containsKey(name)) {
                    value = customAttributes.get(name);
                    customAttributes.remove(name);
                } else {
                    // The last option whose selected attribute equals "selected", in any case,
                    // wins. A selected attribute with any other value does not count, and with no
                    // match the value stays null.
                    for (Element option : options) {
                        String nodeName = option.nodeName();
                        String optionName = option.attr("selected");
                        if (nodeName.equalsIgnoreCase("option") && optionName.equalsIgnoreCase("selected")) {
                            value = option.attr("value");
                        }
                    }
                }
                if ((name != null) && (name.length() > 0)) {
                    htmlParams.put(name, value);
                }
            }

            if (customAttributes != null) {
                htmlParams.putAll(customAttributes);
            }

            // HashMap order is unspecified, so parameter order varies. Names and values are URL-encoded.
            for (String key : htmlParams.keySet()) {
                formSubmissionValues += URLEncoder.encode(key, "UTF-8");
                formSubmissionValues += "=";
                // String.valueOf turns a null value into the text "null", so a select with no
                // selected option is sent as name=null.
                formSubmissionValues += URLEncoder.encode(String.valueOf(htmlParams.get(key)), "UTF-8");
                formSubmissionValues += "&";
            }

            // Drops the trailing "&", so "user=bob&token=x&" becomes "user=bob&token=x".
            if ((formSubmissionValues.length() > 0) && formSubmissionValues.endsWith("&")) {
                formSubmissionValues = formSubmissionValues.substring(0, formSubmissionValues.length()-1);
            }

            return formSubmissionValues;
        } catch (Exception e) {
            SdkLogs.Companion.i("exception : " + e);
        }

        return null;
    }
}
