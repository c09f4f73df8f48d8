/*
 * Keeps the cart as a Compose snapshot list that is loaded from shared preferences at creation and
 * rewritten in full by save after each add, setQty or clear. The same preferences hold guest order
 * id:key pairs. Adding one replaces any entry for that id and keeps only the newest 30.
 */
package com.quasatro.joinmyin

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONArray
import org.json.JSONObject

/** Local cart, persisted in shared preferences. */
class Cart(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("jm_cart", Context.MODE_PRIVATE)
    val lines = mutableStateListOf<CartLine>()

    init {
        try {
            // A missing entry reads as an empty array. Unreadable stored data throws and is
            // caught, leaving the cart empty instead of failing construction.
            val j = JSONArray(prefs.getString("lines", "[]"))
            for (i in 0 until j.length()) lines.add(CartLine.from(j.getJSONObject(i)))
        } catch (_: Throwable) {}
    }

    val count get() = lines.sumOf { it.qty }
    fun save() {
        val j = JSONArray(); lines.forEach { j.put(it.toJson()) }
        prefs.edit().putString("lines", j.toString()).apply()
    }
    fun add(l: CartLine) {
        val ex = lines.find { it.key == l.key }
        // A line with an existing product/variation key only gains quantity, so adding 2 then 3 of
        // one variant gives one line of 5. save runs in both cases.
        if (ex != null) ex.qty += l.qty else lines.add(l); save()
    }
    fun setQty(l: CartLine, q: Int) {
        if (q <= 0) lines.remove(l) else l.qty = q; save()
    }
    fun clear() { lines.clear(); save() }
    fun itemsJson(): JSONArray {
        val j = JSONArray()
        for (l in lines) j.put(JSONObject()
            .put("product_id", l.productId).put("variation_id", l.variationId)
            .put("qty", l.qty).put("attributes", l.attributes))
        return j
    }

    // Guest (logged-out) order access: "id:key," pairs.
    fun guestOrders(): String = prefs.getString("orders", "") ?: ""
    fun addGuestOrder(id: Int, key: String) {
        val kept = guestOrders().split(',').filter { it.isNotBlank() && !it.startsWith("$id:") }
        prefs.edit().putString("orders", (kept + "$id:$key").takeLast(30).joinToString(",")).apply()
    }
    fun keyFor(id: Int): String? =
        guestOrders().split(',').firstOrNull { it.startsWith("$id:") }?.substringAfter(':')
}
