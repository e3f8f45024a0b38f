/*
 * Immutable wrapper around a UPnP callback's list of JSON object responses.
 */
package ai.milera.sdk.gi.model.upnp

import org.json.JSONObject

data class UpnpCallBackResponse(val response: List<JSONObject>)
