package com.quasatro.joinmyin

import org.json.JSONObject

/** A flag parsed from JSON, with an optional new total. */
class Flag(o: JSONObject) {
    val id = o.optInt("id")
    val type = o.optString("type")
    val label = o.optString("label")
    val detail = o.optString("detail")
    /**
     * An absent or JSON-null new_total gives null, kept distinct from 0.
     */
    val newTotal = if (o.isNull("new_total")) null else o.optDouble("new_total")
}
