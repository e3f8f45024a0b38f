/*
 * Reads one string from a JSON document by a slash-separated path, walking nested objects and
 * arrays with org.json. It returns "" when the text is null, does not start with a brace or
 * bracket, or a lookup throws JSONException.
 */
package ai.milera.sdk.gi.responseparsers;

import ai.milera.sdk.discovery.utils.SdkLogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonPathReader {

    private final static String TAG = "JsonPathReader";

    /**
     * Segment 0 is never used, and the middle segments walk the tree while the last is read with
     * getString. For example, "/a/list[1]/name" on {"a":{"list":[{}, {"name":"x"}]}} goes to a,
     * then element 1 of list, and returns "x".
     */
    static String getValueAtPath(final String keyPath, final String originalData) {

        if(originalData == null){
            return "";
        }

        String returnValue = "";
        try{
            String[] paths = keyPath.split("/");
            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            // The first non-blank character picks whether the root is read as an object or an
            // array; an array root must be followed by an indexed segment.
            switch (originalData.trim().charAt(0)){
                case '{':
                    jsonObject = new JSONObject(originalData);
                    break;
                case '[':
                    jsonArray = new JSONArray(originalData);
                    break;
                default:
                    SdkLogs.Companion.i(TAG ,"Converting invalid response to json");
                   return returnValue;
            }
            for (int i = 1; i < paths.length-1; i++) {
                String pathKey = paths[i].trim();
                // When the current value is an array, only the index is used and the name before
                // "[" is ignored. Otherwise the named array is fetched from the current object.
                if(pathKey.contains("[")){
                    // Array : Example getting value of cers in this path CAdisplayData/lstCA/2/cers[0], here cers is json array and first object will have the required data.
                    String arrayKey = pathKey.substring(pathKey.indexOf("[")+1, pathKey.indexOf("]"));
                    int arrayKeyIndex = Integer.parseInt(arrayKey);
                    if(jsonArray == null){
                        jsonObject = jsonObject.getJSONArray(pathKey.substring(0, pathKey.indexOf("["))).getJSONObject(arrayKeyIndex);
                        jsonArray = null;
                    }else {
                        jsonObject = jsonArray.getJSONObject(arrayKeyIndex);
                        jsonArray = null;
                    }
                }else {
                    // A plain segment is tried as an object first and, if that throws, as an
                    // array, which the next indexed segment then reads.
                    try {
                        jsonObject = jsonObject.getJSONObject(pathKey);
                        jsonArray = null;
                    } catch (JSONException e) {
                        jsonArray = jsonObject.getJSONArray(pathKey);
                        jsonObject = null;
                    }

                }
            }
            String returnKey = paths[paths.length - 1];
            returnValue = jsonObject.getString(returnKey);

        }catch(JSONException e){
            SdkLogs.Companion.e(TAG, "encountered exception", e);
        }
        return returnValue;
    }
}
