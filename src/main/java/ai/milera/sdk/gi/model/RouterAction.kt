/*
 * Lists router actions as enum constants named in lowercase with underscores, so name() and
 * valueOf() use these exact spellings. Constants are grouped by comment, and adding or reordering
 * them shifts ordinal values.
 */
package ai.milera.sdk.gi.model

enum class RouterAction {
    //Login related
    login,
    logout,
    set_admin_password,
    config_started,
    config_finished,

    wifi_24g,
    set_wifi_24g,
    set_wifi_24g_auto,
    wifi_5g,
    set_wifi_5g,
    set_wifi_5g_auto,
    enable_wifi_5g,
    read_wifi_5g_ssid,
    get_wifi_5g_ssid,
    read_wifi_5g_passphrase,
    get_wifi_5g_passphrase,
    read_wifi_24g_ssid,
    get_wifi_24g_ssid,
    read_wifi_24g_passphrase,
    get_wifi_details_new,
    get_wifi_24g_passphrase,
    reboot,
    enable_wifi_24g,
    reboot_internal,

    //SET
    set_wifi_24g_ssid,
    set_wifi_24g_passphrase,
    set_wifi_5g_passphrase,
    set_dns_resolver,


    before_login,
    login_post

}
