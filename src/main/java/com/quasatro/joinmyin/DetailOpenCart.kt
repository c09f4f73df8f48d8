package com.quasatro.joinmyin

class DetailOpenCart(
        private val ctx: android.content.Context, private val q: Request
    ) : () -> Unit {

        override fun invoke() {
            // Uses the cart link in q as captured when this handler was built.
            openUrl(ctx, q.cartLink)
        }

    }
