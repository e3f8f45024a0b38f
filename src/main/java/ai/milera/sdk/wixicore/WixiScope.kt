package ai.milera.sdk.wixicore

/**
 * The parts of a snap to run.
 */
enum class WixiScope {
    /**
     * WixiSnap runs both by default; a scope left out reports CANCELED.
     */
    Discovery, Health
}
