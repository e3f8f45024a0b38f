/*
 * Process-wide static storage: synchronized maps for headers, cookies and a key-value cache, plus
 * two volatile flags. `updateGlobalCache` copies cookie pairs from a response's headers, trims the
 * response text as its action says, then runs `ResponseParser` over it with the action's
 * attributes. `clear` resets the maps and one flag.
 */
package ai.milera.sdk.gi.utils;

import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.GetAttrs;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.responseparsers.ResponseParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GILocalStorage {
  private static final String TAG = "GILocalStorage";
  /**
   * `synchronizedMap` locks single calls only; iterating any of these maps needs a lock on the map
   * itself.
   */
  private static final Map<String, String> GIHEADERS =
      Collections.synchronizedMap(new HashMap<String, String>());

  public static final Map<String, String> GICOOKIES =
      Collections.synchronizedMap(new HashMap<String, String>());

  public static final Map<String, String> GIGlobalKeyValueCache =
      Collections.synchronizedMap(new HashMap<String, String>());

  public static volatile boolean ran_before_login = false;

  public static volatile boolean homepageRetried = false;

  /**
   * `ran_before_login` is not reset here and keeps its value across clears.
   */
  public static void clear() {
    GIGlobalKeyValueCache.clear();
    GIHEADERS.clear();
    GICOOKIES.clear();
    homepageRetried = false;
  }

  public static void updateGlobalCache(Action action, WixiConfigResponse wixiConfigResponse,
      boolean parseForErrorResponse) {

    if (wixiConfigResponse.getHeaders() != null && wixiConfigResponse.getHeaders().size() > 0) {
      for (String key : wixiConfigResponse.getHeaders().keySet()) {
        // Header names are compared lowercased, so "Set-Cookie" and "cookie" both match.
        if (key.toLowerCase().equals("cookie") || key.toLowerCase().equals("set-cookie")) {
          try {
            parseRawCookie(wixiConfigResponse.getHeaders().get(key));
          } catch (Exception e) {
            SdkLogs.Companion.e(TAG, "encountered exception", e);
          }
        }
      }
    }

    // Only the first URL's attributes are used, so the action must have at least one URL.
    List<GetAttrs> list = action.getUrls().get(0).getGetAttrs();
    String response = wixiConfigResponse.getResponseText();
    int i = action.getRemoveFirst();
    int j = action.getRemoveLast();
    // Example: "abcdef" with `removeFirst` 1 and `removeLast` 2 becomes `substring(1, 4)` = "bcd";
    // a trim larger than the text throws and is ignored.
    if (!GiUtils.isEmpty(response) && (i > 0 || j > 0)) {
      try {
        response = response.substring(i, response.length() - j);
      } catch (Exception e) {
        // an out-of-range trim leaves the response untouched
      }
    }

    new ResponseParser(list, response).parse();

    if (parseForErrorResponse) {
      new ResponseParser(action.getUrls().get(0).getGetErrorAttrs(), response).parse();
    }
  }

  /**
   * "a=1; b=2" stores a→1 and b→2. A part with no "=" or with more than one, such as "HttpOnly" or
   * "x=a=b", is skipped. Attributes like "Path=/" are stored as cookies too.
   */
  private static void parseRawCookie(String s) {
    String[] cookies = s.split(";");
    for (String cookie : cookies) {
      String[] splitedCookie = cookie.split("=");
      if (splitedCookie.length == 2) {
        String k = splitedCookie[0].trim();
        String v = splitedCookie[1].trim();
        GICOOKIES.put(k, v);
      }
    }
  }

}
