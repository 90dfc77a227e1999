/*
 * Callback for an HLS request: success with token and URI, not found, or failure.
 */
package net.calmelor.intercom

interface HlsRequestResultListener {
    fun onSuccess(token: String?, uri: String?)

    fun onNotFound()

    fun onFailure(message: String)
}
