/*
 * Names four kinds of insights item: Device, Health, Tip and Action.
 */
package ai.milera.sdk.api

enum class InsightsItemType {
    Device, Health, Tip, Action
}
