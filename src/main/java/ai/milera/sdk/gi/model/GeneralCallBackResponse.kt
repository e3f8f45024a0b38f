/*
 * Data class wrapping a mutable string-to-string map, which is an empty HashMap by default.
 */
package ai.milera.sdk.gi.model

data class GeneralCallBackResponse(var keyValue: MutableMap<String, String> = HashMap())
