/*
 * Opens the request's cart link through openUrl, using the given context.
 */
package com.quasatro.joinmyin

import android.content.Context

internal class OpenCartLinkAction(
    private val context: Context,
    private val request: Request
) : () -> Unit {
    override fun invoke() {
        openUrl(context, request.cartLink)
    }
}
