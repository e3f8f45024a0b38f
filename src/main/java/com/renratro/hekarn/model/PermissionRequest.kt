/*
 * Holds one React Native bridge Callback; equality follows that callback's own equals.
 */
package com.renratro.hekarn.model

import com.facebook.react.bridge.Callback

internal data class PermissionRequest(
    val callback: Callback
)
