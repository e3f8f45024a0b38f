/*
 * Error codes, each with a fixed number and a readable description for logs.
 */
package ai.milera.sdk.wixicore

enum class WixiErrorCode(val code: Int, val description: String) {
    NoError(0, "No error"),
    RequestFailure(1, "Request failed"),
    EnrollRequestFailure(2, "Enrollment request failed"),
    UnknownError(3, "Unknown error")
}
