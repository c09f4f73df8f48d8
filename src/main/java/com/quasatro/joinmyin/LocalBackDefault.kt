package com.quasatro.joinmyin

// Default value of LocalBack: no back action is provided.
private object LocalBackDefault : () -> (() -> Unit)? { override fun invoke(): (() -> Unit)? = null }
