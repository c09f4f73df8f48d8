/*
 * Builds an agent from a JSON object, filling absent fields with defaults and parsing any open
 * shipment.
 */
package com.quasatro.joinmyin

import org.json.JSONObject

class Agent(o: JSONObject) {
    val id = o.optInt("id")
    val name = o.optString("name")
    val city = o.optString("city")
    val bio = o.optString("bio")
    /**
     * A missing or non-numeric rating becomes 0.0.
     */
    val rating = o.optDouble("rating", 0.0)
    val ratingCount = o.optInt("rating_count")
    /**
     * Null unless open_shipment holds a JSON object.
     */
    val box: Shipment? = o.optJSONObject("open_shipment")?.let { Shipment(it) }
}
