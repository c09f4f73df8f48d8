package com.quasatro.joinmyin

internal class MainActivityKtUpdateDialog41(
    private val s: AppState,
) : Function0<Unit> {
    override fun invoke() {
        s.update = null
    }
}
