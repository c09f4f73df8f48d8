/*
 * Parses a board JSON object into typed lists of requests, open requests and shipments, plus the
 * raw money object.
 */
package com.quasatro.joinmyin

import org.json.JSONArray
import org.json.JSONObject

// Board snapshot: requests, open pool, shipments, money summary.
class Board(o: JSONObject) {
    val requests = toRequests(o.optJSONArray("requests"))
    val open = toRequests(o.optJSONArray("open"))
    val shipments: List<Shipment> = o.optJSONArray("shipments")?.let { a ->
        (0 until a.length()).map { Shipment(a.getJSONObject(it)) }
    } ?: emptyList()
    /**
     * A missing money object becomes an empty JSONObject rather than null.
     */
    val money: JSONObject = o.optJSONObject("money") ?: JSONObject()

    private fun toRequests(a: JSONArray?): List<Request> =
        if (a == null) emptyList() else (0 until a.length()).map { Request(a.getJSONObject(it)) }
}
