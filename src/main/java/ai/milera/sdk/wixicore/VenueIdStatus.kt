/*
 * The outcome of a venue-id fetch: success or failure.
 */
package ai.milera.sdk.wixicore

enum class VenueIdStatus {
    SUCCESS, FAILURE
}
