/*
 * Delivers a UPnP result that may be null and, separately, every raw XML file fetched.
 */
package ai.milera.sdk.gi.model.upnp

interface UpnpCallBack {
    fun onSuccess(upnpCallBackResponse: UpnpCallBackResponse?)
    fun onFetchAllRawXmlFiles(xmlFiles: MutableList<String>)
}
