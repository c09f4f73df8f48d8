package com.quasatro.joinmyin

internal class MainActivityKtUpdateDialog5121(
    private val p: Int,
) : Function0<Float> {
    override fun invoke(): Float = p / 100f
}
