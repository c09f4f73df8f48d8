/*
 * Callback that opens the captured request's cart link through openUrl with the given context.
 */
package com.quasatro.joinmyin

import android.content.Context

class DetailOpenCart(
        private val ctx: Context, private val q: Request
    ) : () -> Unit {

        override fun invoke() {
            openUrl(ctx, q.cartLink)
        }

    }
