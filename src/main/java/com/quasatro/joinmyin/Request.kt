/*
 * Wraps one request's JSON in typed fields, keeping the raw object. Nested agent, shipment and
 * flag objects become wrappers, or null when absent. Lists fall back to empty.
 */
package com.quasatro.joinmyin

import org.json.JSONObject

class Request(val raw: JSONObject) {
    val id = raw.optInt("id")
    val code = raw.optString("code")
    val status = raw.optString("status")
    val statusLabel = raw.optString("status_label")
    val payMethod = raw.optString("pay_method")
    val payStatus = raw.optString("pay_status")
    val payLabel = raw.optString("pay_label")
    val name = raw.optString("name")
    val city = raw.optString("city")
    val phone = raw.optString("phone")
    val email = raw.optString("email")
    val cartLink = raw.optString("cart_link")
    val cartCountry = raw.optString("cart_country")
    val itemCount = raw.optInt("item_count")
    val note = raw.optString("note")
    val estimate = raw.optDouble("estimate", 0.0)
    /**
     * Null whether the key is absent or holds JSON null, so a real total of zero stays distinct
     * from no total.
     */
    val finalTotal = if (raw.isNull("final_total") || !raw.has("final_total")) null
        else raw.optDouble("final_total")
    /**
     * Recomputed on each read. For example, with estimate 50 and no final total the amount is 50;
     * once final_total is 47.5, the amount becomes 47.5.
     */
    val amount: Double get() = finalTotal ?: estimate
    val agent = raw.optJSONObject("agent")?.let { Agent(it) }
    val shipment = raw.optJSONObject("shipment")?.let { Shipment(it) }
    val flag = raw.optJSONObject("flag")?.let { Flag(it) }
    val accessKey = raw.optString("access_key")
    val createdAt = raw.optString("created_at")
    val rated = raw.optBoolean("rated")
    val limited = raw.optBoolean("limited")

    /**
     * getJSONObject throws if an array element is not an object.
     */
    val stations = raw.optJSONArray("stations")?.let { a ->
        (0 until a.length()).map {
            val s = a.getJSONObject(it)
            Station(s.optString("key"), s.optString("label"))
        }
    } ?: emptyList()

    val events = raw.optJSONArray("events")?.let { a ->
        (0 until a.length()).map {
            val e = a.getJSONObject(it)
            Event(e.optString("actor"), e.optString("body"), e.optString("at"))
        }
    } ?: emptyList()

    /**
     * Stored as a set, so duplicate entries collapse and lookups ignore order.
     */
    val can = raw.optJSONArray("can")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
}
