/*
 * Wraps the name state as a (String) -> Unit callback that hands each edited value to
 * setAccountName.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class AccountNameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAccountName(nameState, value)
    }
}
