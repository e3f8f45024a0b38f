/*
 * Router login name and password, compared by value as a data class.
 */
package ai.milera.sdk.wixicore

data class WixiRouterCredentials(val username: String, val password: String)
