package ai.milera.sdk.gi.upnp

/**
 * Direction In or Out as you configure it in the UPnP XML description
 */
enum class Direction {
    /**
     * Backticks are needed because in is a Kotlin keyword; the lowercase names match the values
     * used in the XML.
     */
    `in`,
    out
}
