/*
 * Renders a cart line as its key, an x, then its quantity.
 */
package com.quasatro.joinmyin

object CartLineSignature : (CartLine) -> CharSequence {
    override fun invoke(line: CartLine) = "${line.key}x${line.qty}"
}
