/*
 * Extracts a quoted value from JavaScript or page text. The type chooses which prefix to look for
 * around the key: an assignment, a call argument, a var declaration or the cached router IP. The
 * text after that prefix is cut at an ending marker. Common backslash escapes and \xHH sequences
 * are then decoded. Null input or no match gives "".
 */
package ai.milera.sdk.gi.responseparsers;

import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.utils.GILocalStorage;

import java.util.Objects;
import java.util.regex.Pattern;

class JavaScriptParser {
    static String getValueAtPath(
            String key,
            String type,
            final String originalData,
            String endingString) {

        String value = "";
        if(originalData == null || key == null || type == null){
            return value;
        }
        if(endingString == null){
            endingString = "';";
        }

        // Within each type the first matching spelling wins, so prefixes with a quote are tried
        // before the bare form; unknown types search for the key as given.
        switch(type){
            case "jspaths":
            case "locVariable":
                if(originalData.contains(key+"='")){
                    key=key +"='";
                    break;
                }else if(originalData.contains(key+"= '")){
                    key=key +"= '";
                    break;
                }
                key = key +"=";
                break;

            case "inlinejavascriptvariable":
                if(originalData.contains(key+", '")){
                    key=key +", '";
                    break;
                }
                else if(originalData.contains(key+",'")){
                    key=key +",'";
                    break;
                }
                key = key +",";
                break;
            case "jsVariable":
                if(originalData.contains("var "+key+" = '")){
                    key = "var "+ key+" = '";
                    break;
                }else if (originalData.contains("var "+key+" ='")){
                    key = "var "+ key + " ='";
                    break;
                }else if (originalData.contains("var "+key+" =")){
                    key = "var "+ key +" =";
                    break;
                }else if (originalData.contains("var "+key+"='")){
                    key = "var "+ key +"='";
                    break;
                }else if (originalData.contains("var "+key+"= '")){
                    key = "var "+ key +"= '";
                    break;
                }
                key = "var "+ key + "=";
                break;
            // Reads the text between the cached router IP plus "/" and the next "/"; with no
            // cached IP, the key is searched as given with the normal ending.
            case "router_ip":
                String router_ip = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name());
                if(router_ip != null) {
                    key = router_ip + "/";
                    endingString = "/";
                }
                break;
        }

        if(originalData.contains(key)) {
            // Splits on the literal prefix. Element 1 is the text between the first and second
            // occurrence, so the ending must appear before the key appears again.
            String[] returnData = originalData.split(Pattern.quote(key));
            String url = returnData[1];
            // Only the default ending falls back, first to "' ;" and then to ";"; an ending
            // supplied by the caller is used as is.
            if (!url.contains(endingString) && Objects.equals(endingString, "';")) {
                endingString = "' ;";
                if (!url.contains("' ;")) {
                    endingString = ";";
                }
            }
            if (url.contains(endingString)) {
                url = url.substring(0, url.indexOf(endingString));
                // With type jsVariable, key pwd and text var pwd = 'ab\'c'; the prefix is "var pwd
                // = '". The cut gives ab\'c, and unescaping gives ab'c. When the ending is absent,
                // the value stays "".
                value = url.replace("\\\\", "\\").replace("\\'", "'").replace("\\\"", "\"");
                if (value.contains("\\x")) {
                    String[] hexParts = value.split(Pattern.quote("\\x"));
                    StringBuilder unescaped = new StringBuilder(hexParts[0]);
                    for (int i = 1; i < hexParts.length; i++) {
                        // Each \xHH becomes the character HH: "\x41" becomes "A". Fewer than two
                        // following chars throws.
                        int charCode = Integer.parseInt(hexParts[i].substring(0, 2), 16);
                        unescaped.append((char) charCode).append(hexParts[i].substring(2));
                    }
                    value = unescaped.toString();
                }
            }
        }
        return value;
    }
}
