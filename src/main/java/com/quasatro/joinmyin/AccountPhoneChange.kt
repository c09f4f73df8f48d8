/*
 * Wraps the phone state as a (String) -> Unit callback that hands each edited value to
 * setAccountPhone.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class AccountPhoneChange(
    private val phoneState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAccountPhone(phoneState, value)
    }
}
