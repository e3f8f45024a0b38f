/*
 * Fetches one inspection directive's URL for a single device and, if a usable text response comes
 * back, sends it to the API consumer as an INSPECT batch. The directive's responseType picks the
 * path. JSON and XML are read as strings. BINARY:GOOGLEPROTOBUF is read as bytes and reduced to
 * its mostly printable lines. Any other type yields null and is only logged. The character
 * predicates at the bottom decide which characters survive that reduction, and nothing runs in the
 * background for cancel() to stop.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DeviceInspectDirective
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.InspectRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport
import java.nio.charset.Charset

class DirectiveTask(val apiConsumer: WixiApiConsumer,
                    val networkTransport: WixiNetworkTransport,
                    val deviceId: String,
                    val directive: DeviceInspectDirective
                    ): DiscoveryTask {

    private val technique = "Tech_11"

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> = listOf(DiscoveryRequestClass.INSPECT)

    override fun call(): Boolean {
        var directiveResponse: String?
        var success = true
        try {
            SdkLogs.s(technique, "beginning for: $deviceId")

            when {
                // Matching is exact and case sensitive.
                directive.responseType == "JSON" || directive.responseType == "XML" -> {
                    directiveResponse = networkTransport.makeStringGetRequest(directive.url)
                }
                directive.responseType.startsWith("BINARY") -> {
                    // Only the second colon-separated part is checked: "BINARY" alone, or
                    // "BINARY:X" for any other X, yields null and is logged as an unknown type.
                    val split = directive.responseType.split(":")
                    directiveResponse = if (split.size > 1 && split[1] == "GOOGLEPROTOBUF") {
                        val directiveResponseBytes = networkTransport.makeBinaryGetRequest(directive.url)
                        // An empty body becomes an empty string, which is logged as an error below
                        // rather than sent.
                        if (directiveResponseBytes.isEmpty()) {
                            ""
                        } else {
                            val directiveResponseStripped = String(directiveResponseBytes, Charset.defaultCharset())
                            // Binary protobuf responses mix readable strings with binary data.
                            // Only lines in which at least 75% of the characters are printable (ASCII,
                            // extended ASCII, CR or LF) are kept, and the non-printable characters are
                            // dropped from the kept lines.
                            val filtered = StringBuffer(directiveResponseStripped.length)
                            val buffer = StringBuffer(directiveResponseStripped.length)
                            directiveResponseStripped.lineSequence().forEach { line ->
                                val maxLength = line.length
                                // Example: a line of 8 characters needs 6 kept characters; a
                                // 1-character line has a threshold of 0, so it is kept only if
                                // that one character passes, and an empty line never enters the
                                // loop and is dropped.
                                val threshold = Math.floor((maxLength * 0.75)).toInt() // 75%
                                var validLength = 0
                                buffer.setLength(0)
                                for (i in 0 until maxLength) {
                                    val isValid = shouldFilterIn(line[i])
                                    if (isValid) {
                                        validLength++
                                        buffer.append(line[i])
                                        // Once the threshold is met, the line is kept: a separator
                                        // first, then the passing prefix collected so far, then
                                        // only the passing characters from the rest of the line.
                                        if (validLength >= threshold) {
                                            filtered.append(System.lineSeparator())
                                            filtered.append(buffer)
                                            for (x in (i + 1)  until maxLength) {
                                                if (shouldFilterIn(line[x])) {
                                                    filtered.append(line[x])
                                                }
                                            }
                                            break
                                        }
                                    } else {
                                        // Stops early once the characters still to scan plus those
                                        // already counted cannot reach the threshold. Trace for an
                                        // 8-character line with threshold 6 where the 3rd and 4th
                                        // characters fail: at index 2, 5 left plus 2 valid is 7;
                                        // at index 3, 4 left plus 2 valid is 6. Neither is below
                                        // 6, so scanning goes on and the line is kept with its 6
                                        // passing characters.
                                        if ((maxLength - (i + 1)) + validLength < threshold) {
                                            break
                                        }
                                    }
                                }
                            }
                            val str = filtered.toString()
                            // Example: 100 original characters filtered down to 25 logs a 75
                            // percent reduction.
                            SdkLogs.i(technique, "filtered out ${getPercentageReduction(str, directiveResponseStripped)} % of original ${directiveResponseStripped.length} characters")
                            str
                        }
                    } else null
                }
                else -> {
                    directiveResponse = null
                }
            }

            // Null marks an unsupported type; empty means the body was empty or no line passed the
            // filter. Only a non-empty string is sent.
            if (directiveResponse == null) {
                SdkLogs.i(technique, "ignored unknown directive type: ${directive.responseType}")
            } else if (directiveResponse.isEmpty()) {
                SdkLogs.e(technique, "directiveResponse was empty")
            } else {
                // The whole response goes as one string inside a single InspectRequest for
                // deviceId.
                apiConsumer.batch(BatchDiscoveryRequest(
                        tech11List = listOf(InspectRequest(deviceId, listOf(directiveResponse))),
                        requestClass = DiscoveryRequestClass.INSPECT
                ))
            }

        } catch (e: Exception) {
            // Failures from either GET or from batch land here and make call() return false; the
            // finally log runs either way.
            SdkLogs.e(technique, "encountered exception for: $directive", e)
            success = false
        } finally {
            SdkLogs.s(technique, "completed for $deviceId and directive type: ${directive.responseType}")
        }
        return success
    }

    private fun getPercentageReduction(filteredString: String, unfilteredString: String): Float {
        return 100 - ((filteredString.length.toFloat() / unfilteredString.length.toFloat()) * 100)
    }

    /**
     * True means keep: codes 32 to 126, 128 to 254, and CR or LF. Code 127, 255, other control
     * codes and anything above 254 are dropped.
     */
    private fun shouldFilterIn(char: Char): Boolean {
        return isAsciiPrintable(char) || isAsciiCrOrLf(char)
    }

    private fun isAsciiPrintable(char: Char): Boolean {
        return isLowerAsciiPrintable(char) || isExtendedAsciiPrintable(char)
    }

    private fun isAsciiCrOrLf(char: Char): Boolean {
        val code = char.toLong()
        return code == 10L || code == 13L
    }

    private fun isExtendedAsciiPrintable(char: Char): Boolean {
        val code = char.toLong()
        return 128L <= code && 254L >= code
    }

    private fun isLowerAsciiPrintable(char: Char): Boolean {
        val code = char.toLong()
        return 32L <= code && 126L >= code
    }

    override fun cancel() {
        // Nothing to cancel for a directive request
    }

    override fun toString(): String {
        return technique
    }

}
