// Stand-in for the JoinMyIn WordPress site (joinmyin/v1 REST routes and the store's product list), for tests and the start command only; not the real server.
package com.quasatro.joinmyin.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal class Fail(val status: Int, val code: String, msg: String) : Exception(msg)

internal class Raw(val type: String, val bytes: ByteArray)

internal fun bad(code: String, msg: String): Nothing = throw Fail(400, code, msg)
/** A JSON object from pairs; a null value is written as JSON null. */
internal fun jo(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun ja(l: List<Any>) = JSONArray(l)

internal class User(val id: Int, var name: String, val email: String, var phone: String, var city: String, val password: String) {
    var agent: AgentRec? = null
}

internal class AgentRec(
    val id: Int, val user: User, var name: String, var phone: String, var city: String, var bio: String,
    var status: String = "pending", val rating: Double = 0.0, val ratingCount: Int = 0,
) {
    var earned = 0.0
    val active get() = status == "active"
}

internal class Box(val id: Int, val agent: AgentRec, val title: String) { var status = "open"; var ref = "" }

internal class FlagRec(val id: Int, val type: String, val detail: String, val newTotal: Double?)

internal class Req(
    val id: Int, val code: String, val key: String, val owner: User?, val createdAt: String, var cartLink: String,
    val estimate: Double, val itemCount: Int, val note: String, val name: String, val phone: String,
    val city: String, val email: String, val payMethod: String, var agent: AgentRec?,
) {
    var status = "new"; var payStatus = ""; var finalTotal: Double? = null; var ref = ""
    var box: Box? = null; var flag: FlagRec? = null
    val events = mutableListOf<JSONObject>()
    val amount get() = finalTotal ?: estimate
}

internal class Prod(
    val id: Int, val name: String, val vendor: String, var price: Double, var regular: Double, val inStock: Boolean,
    val desc: String, val sales: Int, val rgb: Int, val sizes: List<String> = emptyList(),
) {
    fun varId(i: Int) = id * 10 + i + 1
    fun json(site: String): JSONObject {
        val attrs = JSONArray(); val vars = JSONArray()
        if (sizes.isNotEmpty()) {
            attrs.put(jo("key" to "size", "label" to "Size", "options" to ja(sizes.map { jo("value" to it.lowercase(), "label" to it) })))
            sizes.forEachIndexed { i, s ->
                vars.put(jo("id" to varId(i), "attributes" to jo("size" to s.lowercase()), "price" to price, "in_stock" to inStock))
            }
        }
        return jo("id" to id, "name" to name, "type" to if (sizes.isEmpty()) "simple" else "variable", "price" to price,
            "regular_price" to regular, "on_sale" to (regular > price), "in_stock" to inStock, "image" to "$site/img/$id.png",
            "vendor" to vendor, "description" to desc, "attributes" to attrs, "variations" to vars)
    }
}

internal class Order(val id: Int, val key: String, val owner: User?, val json: JSONObject)

internal const val THRESHOLD = 139.9
internal val STATIONS = listOf(
    "new" to "Sent", "accepted" to "Agent accepted", "awaiting_payment" to "Waiting for payment",
    "confirmed" to "Paid and confirmed", "ordered" to "Ordered on Shein", "shipped" to "Shipped",
    "arrived" to "Arrived", "delivered" to "Delivered", "completed" to "Received",
)
internal val LABELS = STATIONS.toMap() + mapOf("action_required" to "Needs your answer", "cancelled" to "Cancelled")
internal val FLAG_LABELS = mapOf("price" to "Price changed", "stock" to "Out of stock", "link" to "Link does not open", "other" to "Other problem")
internal val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private val rnd = SecureRandom()
internal fun randStr(n: Int, abc: String = "abcdefghijkmnpqrstuvwxyz23456789") = String(CharArray(n) { abc[rnd.nextInt(abc.length)] })
internal fun r2(x: Double) = Math.round(x * 100) / 100.0
internal fun usd(x: Double) = String.format(java.util.Locale.US, "%.2f", x)
/** A positive number from a JSON string or number ("12,5" reads 12.5), else null. */
internal fun num(v: Any?): Double? = v?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
internal fun isCartLink(s: String) = s.contains("shein", true) || s.contains("onelink.me", true)
internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
internal val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** 64 KB of bytes, the same for the same version code. */
internal fun apkBytes(code: Int) = ByteArray(64 * 1024).also { java.util.Random(code * 7919L + 17).nextBytes(it) }

internal fun png(rgb: Int): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics(); g.color = Color(rgb); g.fillRect(0, 0, 64, 64); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

internal fun seedProducts() = listOf(
    Prod(1, "Cotton tote bag", "Saifi Craft Corner", 12.0, 12.0, true, "Heavy cotton tote with a long strap.", 40, 0x2E7D6B),
    Prod(2, "Olive oil soap, set of 3", "Batroun Soap House", 9.5, 12.0, true, "Hand-cut soap bars, unscented.", 55, 0x9CB46A),
    Prod(3, "Ceramic coffee cup", "Zouk Pottery", 14.0, 14.0, true, "Glazed cup for Turkish coffee, 90 ml.", 18, 0xC0643C),
    Prod(4, "Za'atar mix 500 g", "Mountain Pantry", 7.25, 7.25, true, "Thyme, sumac and sesame, mixed weekly.", 70, 0x6B8E23),
    Prod(5, "Woven beach mat", "Saifi Craft Corner", 22.0, 22.0, false, "Palm-leaf mat, 90 x 180 cm.", 10, 0xD8B56A),
    Prod(6, "Printed T-shirt", "Cedar Print Studio", 18.0, 18.0, true, "Soft cotton tee with a cedar print.", 30, 0x2F4A8A, listOf("S", "M", "L")),
)
