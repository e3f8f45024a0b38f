/*
 * Names router parameter keys as enum constants. Each spelling, including mixed-case entries such
 * as SOAPAction and Authorization, is exactly what name() and valueOf() use, so renaming one
 * breaks any string lookup of it.
 */
package ai.milera.sdk.gi.model

enum class RouterParameters {

    //Login related
    admin_name,
    admin_password,
    admin_name_from_app,
    admin_password_from_app,
    access_code,
    http_basic_auth,
    base64,
    new_password,
    old_password,

    wifi_24g_ssid,
    wifi_24g_passphrase,
    wifi_5g_ssid,
    wifi_5g_passphrase,
    admin_access_code,
    set_wifi_5g_ssid,
    set_wifi_5g,



    secondaryDnsServer,
    primaryDnsServer,
    SOAPAction,
    Authorization,
    session_id,
    csrf_param,
    csrf_token,

    make,
    mdoel,
    model,
    router_ip,
    auth_key,
    node_slug,
    dm_cookie,
    nonce,
    requestCount

}
