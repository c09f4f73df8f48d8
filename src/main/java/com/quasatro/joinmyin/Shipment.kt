/*
 * Builds a shipment from one JSON object; missing keys fall back to optInt/optString defaults of 0
 * or empty text instead of throwing.
 */
package com.quasatro.joinmyin

import org.json.JSONObject

class Shipment(o: JSONObject) {
    val id: Int = o.optInt("id")
    val title: String = o.optString("title")
    val status: String = o.optString("status")
    /**
     * An absent threshold becomes 139.9.
     */
    val threshold: Double = o.optDouble("threshold", 139.9)
    val total: Double = o.optDouble("total", 0.0)
    val carts: Int = o.optInt("carts")
    val percent: Int = o.optInt("percent")
    val sheinRef: String = o.optString("shein_ref")
}
