/*
 * Holds one cart line that converts to and from the JSON that Cart stores. productId and
 * variationId together form the key that Cart merges by, and only qty can change.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import org.json.JSONArray
import org.json.JSONObject

/** One cart line, stored as JSON. */
class CartLine(
    val productId: Int, val variationId: Int, qty: Int,
    val attributes: JSONObject, val name: String, val image: String,
    val price: Double, val options: List<String>
) {
    /**
     * Backed by Compose int state, so quantity changes redraw the screens that read it.
     */
    var qty by mutableIntStateOf(qty)
    val key: String get() = "$productId/$variationId"
    fun toJson(): JSONObject = JSONObject()
        .put("product_id", productId).put("variation_id", variationId).put("qty", qty)
        .put("attributes", attributes).put("name", name).put("image", image)
        .put("price", price).put("options", JSONArray(options))

    companion object {
        // Missing fields fall back to defaults: qty 1, price 0.0, empty attributes and no options.
        // Partial stored lines still load.
        fun from(o: JSONObject): CartLine {
            val a = o.optJSONArray("options")
            return CartLine(
                o.optInt("product_id"), o.optInt("variation_id"), o.optInt("qty", 1),
                o.optJSONObject("attributes") ?: JSONObject(), o.optString("name"),
                o.optString("image"), o.optDouble("price", 0.0),
                if (a != null) (0 until a.length()).map { a.getString(it) } else emptyList()
            )
        }
    }
}
