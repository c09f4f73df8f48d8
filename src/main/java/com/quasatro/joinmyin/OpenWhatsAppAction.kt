/*
 * Strips the request's phone number down to its digits and opens the matching wa.me link through
 * openUrl.
 */
package com.quasatro.joinmyin

import android.content.Context

internal class OpenWhatsAppAction(
    private val context: Context,
    private val request: Request
) : () -> Unit {
    override fun invoke() {
        // For example "+351 912-345" becomes "351912345", since spaces, dashes and the plus sign
        // are dropped.
        val digits = request.phone.filter(Char::isDigit)
        openUrl(context, "https://wa.me/$digits")
    }
}
