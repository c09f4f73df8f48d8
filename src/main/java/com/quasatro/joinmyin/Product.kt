/*
 * Reads one product's fields from a JSON object, using defaults for any missing keys.
 */
package com.quasatro.joinmyin

import org.json.JSONObject

class Product(o: JSONObject) {
    val id = o.optInt("id")
    val name: String = o.optString("name")
    val type: String = o.optString("type")
    val price = o.optDouble("price", 0.0)
    val regular = o.optDouble("regular_price", 0.0)
    /**
     * For example, regular 20 and price 15 with the flag set counts as on sale, while the flag
     * alone with no regular price does not.
     */
    val onSale = o.optBoolean("on_sale") && regular > price
    /**
     * A missing field counts as in stock.
     */
    val inStock = o.optBoolean("in_stock", true)
    val image: String = o.optString("image")
    val vendor: String = o.optString("vendor")
}
