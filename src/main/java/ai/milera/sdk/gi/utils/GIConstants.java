/*
 * Shared static lookup tables and string constants: a map from a token to a (make, model) pair, a
 * map from a token to a URL path, error message texts, matching tokens, two XPath expressions and
 * URL and auth prefixes. The maps are plain public HashMaps, filled once by static initializers
 * when the class loads.
 */
package ai.milera.sdk.gi.utils;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class GIConstants {
  /*Maps a token to its make and model*/
  public final static Map<String, Pair<String, String>> tokenMakeModelList = new HashMap<>();


  static {
    tokenMakeModelList.put("linksys", new Pair<>("Linksys", "Smart Wi-Fi"));
    tokenMakeModelList.put("hg659", new Pair<>("Huawei", "HG659"));
    tokenMakeModelList.put("hg633", new Pair<>("Huawei", "HG633"));
    tokenMakeModelList.put("hg635", new Pair<>("Huawei", "HG635"));
    tokenMakeModelList.put("TL-WR841N", new Pair<>("TP-Link", "TL-WR841N"));
    tokenMakeModelList.put("Archer C5", new Pair<>("TP-Link", "Archer C5"));
    tokenMakeModelList.put("Archer C7", new Pair<>("TP-Link", "Archer C7"));
    tokenMakeModelList.put("Archer C9", new Pair<>("TP-Link", "Archer C9"));
    tokenMakeModelList.put("Archer C50", new Pair<>("TP-Link", "Archer C50"));
    tokenMakeModelList.put("TD-W8980", new Pair<>("TP-Link", "TD-W8980"));
    tokenMakeModelList.put("F@ST3864AC", new Pair<>("Sagemcom", "F@ST3864AC"));
    tokenMakeModelList.put("F@ST3864V3AC", new Pair<>("Sagemcom", "F@ST3864V3AC"));
    tokenMakeModelList.put("F@ST3864V2", new Pair<>("Sagemcom", "F@ST3864V2"));
    tokenMakeModelList.put("F@ST3864V3OP", new Pair<>("Sagemcom", "F@ST3864V3OP"));
    tokenMakeModelList.put("F@ST3864V3HP", new Pair<>("Sagemcom", "F@ST3864V3HP"));
    tokenMakeModelList.put("DIR-850L", new Pair<>("D-Link", "DIR-850L"));
    tokenMakeModelList.put("DIR-820L", new Pair<>("D-Link", "DIR-820L"));
  }

  /**
   * Maps a token to a path beginning with "/"; two of the three keys lead to the same path, and
   * lookups are case-sensitive.
   */
  public static final Map<String, String> sTokenRetryMap = new HashMap<>();

  static {
    sTokenRetryMap.put("optus", "/info.html");
    sTokenRetryMap.put("dlink", "/HNAP1/");
    sTokenRetryMap.put("d-link", "/HNAP1/");
  }

  //Error Messages
  public static final String _401_UNAUTORIZED = "401 Unauthorized";
  public static final String BASIC_AUTH_ERROR =
      "Access to this resource is denied, your client has not supplied the correct authentication.";
  /**
   * Used by `UPNPBuilder.getUPNPXML` as the response text for any request failure, not only a
   * timeout.
   */
  public static final String TIMEOUT_ERROR = "Timeout error!";

  /**
   * Ends with a space, so encoded credentials can be appended directly to form an HTTP Basic
   * Authorization value.
   */
  public static final String BASIC = "Basic ";
  /**
   * Several names share a value (`LINKSYS1`/`LINKSYS`, `TL`/`TL1`, `ONHUB`/`ONHUB1`,
   * `VERIZON`/`VERIZON1`, `TP_LINK`/`TP_LINK2`), while others differ only in case. Which one is
   * used decides the result of any case-sensitive comparison.
   */
  public static final String NETGEAR1 = "netgear";
  public static final String NETGEAR = "NETGEAR";
  public static final String LINKSYS1 = "linksys";
  public static final String LINKSYS = "linksys";
  public static final String HUAWEI = "huawei";
  public static final String HG659 = "hg659";
  public static final String HG633 = "hg633";
  public static final String HG635 = "hg635";
  public static final String VIGOR = "Vigor";
  public static final String CISCO = "cisco";
  public static final String TL = "tl-";
  public static final String TL1 = "tl-";
  public static final String TP_LINK = "tp-link";
  public static final String ZTE = "zte";
  public static final String F680 = "f680";
  public static final String DRAYTEK = "draytek";
  public static final String H208 = "h208";
  public static final String ONHUB1 = "onhub";
  public static final String VERIZON1 = "verizon";
  public static final String MERAKI = "meraki";
  public static final String CISCO_MERAKI = "cisco-meraki";
  public static final String ONHUB = "onhub";
  public static final String VERIZON = "verizon";
  public static final String TP_LINK1 = "TP-LINK";
  public static final String TP_LINK2 = "tp-link";
  public static final String TP_LINK3 = "TP-LINK";
  public static final String FIOS = "fios";
  public static final String VODAFONE = "vodafone";
  public static final String GOOGLE_WI_FI = "Google WiFi";
  /**
   * An exact HTML fragment ending in an open single quote; a plain text match needs the page to
   * use the same spacing and quotes.
   */
  public static final String VODAFONE_DM =
      "<script language='JavaScript'>var dm_cookie='";
  public static final String WWW_AUTHENTICATE = "www-authenticate";
  public static final String HREF = "href";
  /**
   * Both expressions select matching elements at any depth of a parsed document.
   */
  public static final String TITLE_XPATH = "//title";
  public static final String LINK_XPATH = "//link";
  public static final String REVOLUTION = "revolution";
  public static final String GOOGLE_WIFI = "google wifi";
  public static final String SMART_WI_FI = "smart wi-fi";
  /**
   * Includes the "://" separator, so a host can be appended directly.
   */
  public static final String HTTP = "http://";

}
