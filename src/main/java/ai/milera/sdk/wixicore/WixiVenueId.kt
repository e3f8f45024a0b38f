/*
 * Pairs a venue-id status with the venue id, which may be null.
 */
package ai.milera.sdk.wixicore

data class WixiVenueId(val venueIdStatus: VenueIdStatus, val venueId: String?)
