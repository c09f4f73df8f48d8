/*
 * Click handler that saves the account form. It sets busy, then in a coroutine posts the name,
 * phone and city as JSON to /me, stores the returned object as the current user and shows a toast.
 * An ApiError's message becomes the toast instead, and busy is cleared whatever the outcome.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountSaveClick(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val s: AppState,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val cityState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Busy is set synchronously, before the coroutine is launched, so it stays on for the
        // whole request.
        setAccountBusy(busyState, true)
        scope.launch {
            try {
                try {
                    // s.me is replaced only when the request returns; on an ApiError it keeps its
                    // old value.
                    s.me =
                        s.api.obj(
                            "POST",
                            "/me",
                            JSONObject()
                                .put("name", accountName(nameState))
                                .put("phone", accountPhone(phoneState))
                                .put("city", accountCity(cityState)),
                        )
                    s.toast = "Saved"
                } catch (e: ApiError) {
                    s.toast = e.message
                }
            } finally {
                setAccountBusy(busyState, false)
            }
        }
    }
}
