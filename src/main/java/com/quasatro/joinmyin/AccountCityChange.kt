/*
 * Wraps the city state as a (String) -> Unit callback that hands each edited value to
 * setAccountCity.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class AccountCityChange(
    private val cityState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setAccountCity(cityState, value)
    }
}
