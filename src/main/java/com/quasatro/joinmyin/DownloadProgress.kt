/*
 * A callable that turns a whole percent into a fraction, so 40 gives 0.4.
 */
package com.quasatro.joinmyin

internal class DownloadProgress(
    private val p: Int,
) : () -> Float {
    override fun invoke(): Float = p / 100f
}
