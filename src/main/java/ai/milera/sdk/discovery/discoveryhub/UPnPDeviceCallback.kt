/*
 * Receives UPnP finds: a device's address, description URL and XML, or a gateway's make and model.
 */
package ai.milera.sdk.discovery.discoveryhub

interface UPnPDeviceCallback {
    fun onDeviceDiscovered(ip: String?, url: String?, xml: String?)
    fun onIGDDiscovered(ip: String?, url: String?, make: String?, model: String?)
}
