package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Sends the form as a new request. busy is cleared on every exit, and only ApiError is caught, so
 * other exceptions still propagate.
 */
private suspend fun newRequestSubmit(
    s: AppState,
    link: MutableState<String>,
    total: MutableState<String>,
    items: MutableState<String>,
    note: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    city: MutableState<String>,
    email: MutableState<String>,
    agentId: MutableIntState,
    pay: MutableState<String>,
    done: MutableState<Request?>,
    err: MutableState<String?>,
    step: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        // A decimal comma becomes a dot, so "12,50" is sent as "12.50".
        val body = JSONObject()
            .put("cart_link", link.value.trim())
            .put("estimate", total.value.replace(",", "."))
            .put("item_count", items.value)
            .put("note", note.value)
            .put("name", name.value)
            .put("phone", phone.value)
            .put("city", city.value)
            .put("email", email.value)
            .put("agent_id", agentId.intValue)
            .put("pay_method", pay.value)
        val r = Request(s.api.obj("POST", "/requests", body))
        // A logged-out submitter has the code and access key recorded so the request can be found
        // again.
        if (!s.api.loggedIn) s.api.addGuest(r.code, r.accessKey)
        done.value = r
    } catch (e: ApiError) {
        err.value = e.message
        // Jump back to the step whose field the server rejected.
        step.intValue = when (e.code) {
            "bad_link", "bad_total" -> 0
            "no_name", "bad_phone", "bad_email" -> 1
            else -> step.intValue
        }
    } finally {
        busy.value = false
    }
}
