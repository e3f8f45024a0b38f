package ai.milera.sdk.gi.requesthandler

/**
 * HTTP methods supported by GatewayRequestHandler.
 */
enum class HttpRequestType {
    /**
     * POST and PUT carry a body; GET and DELETE are sent without one.
     */
    GET, POST, PUT, DELETE
}
