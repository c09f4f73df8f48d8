/*
 * Submits a checkout order. It posts the cart items and the trimmed contact fields to the checkout
 * endpoint. On success it empties the cart, returns to the Market tab and opens the new order. An
 * ApiError puts its message into err, and a 409 status also fetches a fresh quote. The busy flag
 * is set back to false however the call ends.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CheckoutSubmit(
    private val cart: Cart,
    private val total: Double?,
    private val s: AppState,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val city: MutableState<String>,
    private val address: MutableState<String>,
    private val note: MutableState<String>,
    private val err: MutableState<String?>,
    private val quote: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val body = JSONObject()
                .put("items", cart.itemsJson())
                .put("name", name.value.trim())
                .put("phone", phone.value.trim())
                .put("email", email.value.trim())
                .put("city", city.value.trim())
                .put("address", address.value.trim())
                .put("note", note.value.trim())
            // expect_total is sent only when a total is known; a null total leaves the key out of
            // the body.
            total?.let { body.put("expect_total", it) }
            val res = s.api.obj("POST", "/market/checkout", body)
            // Only sessions that are not logged in store the returned order id and key in the
            // cart.
            if (s.api.loggedIn.not()) cart.addGuestOrder(res.optInt("id"), res.optString("key"))
            cart.clear()
            s.switchTab(Screen.Market)
            s.go(Screen.Order(res.optInt("id"), true))
        } catch (e: ApiError) {
            err.value = e.message
            // On a conflict, refresh the quote; a failure here is ignored
            if (e.status == 409) runCatching {
                quote.value = s.api.obj(
                    "POST", "/market/quote",
                    JSONObject().put("items", cart.itemsJson()).put("city", city.value),
                )
            }
        } finally {
            busy.value = false
        }
    }
}
