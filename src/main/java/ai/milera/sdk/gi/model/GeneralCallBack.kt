/*
 * Delivers a successful GeneralCallBackResponse; this interface has no error path.
 */
package ai.milera.sdk.gi.model

interface GeneralCallBack {
    fun onSuccess(response: GeneralCallBackResponse)
}
