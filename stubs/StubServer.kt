// Stand-in for the JoinMyIn WordPress site (joinmyin/v1 REST routes and the store's product list), for tests and the start command only; not the real server.
package com.quasatro.joinmyin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory server for the app's routes. Seed logins (password in brackets):
 * agents rana@joinmyin.test (agentpass1, Beirut, open box "Achrafieh box" holding cart JM-SEED1),
 * karim@joinmyin.test (agentpass2, Tripoli, no box), maya@joinmyin.test (agentpass3, Saida);
 * buyer buyer@joinmyin.test (buyerpass1), owner of JM-SEED1.
 */
class StubServer : AutoCloseable {
    private val lock = Any()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    var site = ""; private set
    val base get() = "$site/wp-json/joinmyin/v1"

    private val users = mutableListOf<User>()
    private val agents = mutableListOf<AgentRec>()
    private val boxes = mutableListOf<Box>()
    private val reqs = mutableListOf<Req>()
    private val orders = mutableListOf<Order>()
    private val prods = seedProducts()
    private val tokens = HashMap<String, User>()
    private val seq = HashMap<String, Int>()
    private val pngs = HashMap<Int, ByteArray>()
    private var lastMs = 0L
    private var upCode = 1; private var upName = "1.0.0"; private var upMin = 0; private var upNotes = ""

    init {
        val rana = agent(user("Rana Haddad", "rana@joinmyin.test", "+961 70 111 222", "Beirut", "agentpass1"),
            "Weekly boxes from Achrafieh. I check sizes before ordering.", 4.8, 23)
        agent(user("Karim Nasr", "karim@joinmyin.test", "+961 76 333 444", "Tripoli", "agentpass2"), "New in Tripoli, first box soon.", 0.0, 0)
        agent(user("Maya Saad", "maya@joinmyin.test", "+961 3 555 666", "Saida", "agentpass3"), "Saida and the south, a box every two weeks.", 4.5, 6)
        val u = user("Lina Khoury", "buyer@joinmyin.test", "+961 71 234 567", "Beirut", "buyerpass1")
        val box = Box(next("box"), rana, "Achrafieh box").also { boxes += it }
        val r = Req(next("req"), "JM-SEED1", randStr(16), u, stamp(), "https://m.shein.com/lb/cart/share?id=seed1",
            48.6, 3, "Dress in M please", u.name, u.phone, u.city, u.email, "escrow", rana)
        reqs += r; ev(r, "buyer", "Cart sent to Rana Haddad")
        r.status = "accepted"; r.box = box; ev(r, "agent", "Rana Haddad accepted your cart into Achrafieh box")
    }

    private fun user(n: String, e: String, p: String, c: String, pw: String) = User(next("user"), n, e, p, c, pw).also { users += it }
    private fun agent(u: User, bio: String, rating: Double, count: Int) =
        AgentRec(next("agent"), u, u.name, u.phone, u.city, bio, "active", rating, count).also { agents += it; u.agent = it }
    private fun next(k: String) = ((seq[k] ?: if (k == "order") 1000 else 0) + 1).also { seq[k] = it }
    private fun stamp(): String { lastMs = maxOf(System.currentTimeMillis(), lastMs + 1); return ISO.format(Instant.ofEpochMilli(lastMs)) }
    private fun ev(r: Req, actor: String, body: String) { r.events += jo("actor" to actor, "body" to body, "at" to stamp()) }

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        pool = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }.also { s.executor = it }
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start(); http = s; site = "http://127.0.0.1:${s.address.port}"
        return this
    }

    override fun close() { http?.stop(0); pool?.shutdownNow(); http = null }

    // ---- test hooks ----
    fun announceUpdate(latestCode: Int, latestName: String, minCode: Int = 0, notes: String = "") = synchronized(lock) {
        upCode = latestCode; upName = latestName; upMin = minCode; upNotes = notes
    }

    fun activateAgent(email: String): Unit = synchronized(lock) {
        val u = users.first { it.email.equals(email.trim(), true) }
        val a = u.agent ?: AgentRec(next("agent"), u, u.name, u.phone, u.city, "").also { agents += it; u.agent = it }
        a.status = "active"
    }

    fun markPaid(code: String): Unit = synchronized(lock) {
        val r = findReq(code)
        check(r.payMethod == "escrow" && r.status == "awaiting_payment") { "${r.code} is ${r.status}, not awaiting payment" }
        r.payStatus = "held"; r.status = "confirmed"; ev(r, "system", "Payment of $${usd(r.amount)} received by Whish, held by JoinMyIn")
    }

    fun setPrice(productId: Int, price: Double): Unit = synchronized(lock) {
        val p = prods.first { it.id == productId }
        if (p.regular <= p.price) p.regular = price
        p.price = price
    }

    /** The request as its buyer sees it (with access_key), a copy; null if unknown. */
    fun request(code: String): JSONObject? = synchronized(lock) { runCatching { copy(reqJson(findReq(code), 0)) }.getOrNull() }
    /** Every request, buyer view, newest first. */
    fun requests(): JSONArray = synchronized(lock) { ja(reqs.sortedByDescending { it.id }.map { copy(reqJson(it, 0)) }) }
    fun order(id: Int): JSONObject? = synchronized(lock) { orders.find { it.id == id }?.let { copy(it.json) } }
    /** Same answer as POST /auth/login, without the password: {token, user}. */
    fun signIn(email: String): JSONObject = synchronized(lock) { session(users.first { it.email.equals(email, true) }) }

    private fun copy(o: JSONObject) = JSONObject(o.toString())

    // ---- transport ----
    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            dec(if (i < 0) it else it.substring(0, i)) to (if (i < 0) "" else dec(it.substring(i + 1)))
        }
        var status = 200
        val res: Any = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { bad("bad_json", "The body is not valid JSON.") }
            synchronized(lock) { route(ex.requestMethod.uppercase(), ex.requestURI.path, ex, q, body) }
        } catch (f: Fail) {
            status = f.status; jo("message" to f.message, "code" to f.code)
        } catch (e: Exception) {
            e.printStackTrace(); status = 500; jo("message" to "Server error: ${e.message}", "code" to "server_error")
        }
        val raw = res as? Raw ?: Raw("application/json; charset=utf-8", res.toString().toByteArray())
        ex.responseHeaders.set("Content-Type", raw.type)
        ex.sendResponseHeaders(status, raw.bytes.size.toLong()); ex.responseBody.write(raw.bytes)
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun route(m: String, path: String, ex: HttpExchange, q: Map<String, String>, b: JSONObject): Any {
        val store = "/wp-json/wc/store/v1/products"
        if (m == "GET") {
            Regex("/files/joinmyin-(\\d{1,7})\\.apk").matchEntire(path)?.let {
                return Raw("application/vnd.android.package-archive", apkBytes(it.groupValues[1].toInt()))
            }
            Regex("/img/(\\d+)\\.png").matchEntire(path)?.let { g ->
                prods.find { it.id == g.groupValues[1].toInt() }?.let { p -> return Raw("image/png", pngs.getOrPut(p.id) { png(p.rgb) }) }
            }
            // Unlike a real Whish payment, this page charges nothing and changes no cart. An
            // escrow cart only reaches "held" through the markPaid test hook.
            if (path == "/whish/pay") return Raw("text/html; charset=utf-8", ("<html><body><h1>Whish payment (stand-in)</h1><p>Cart " +
                q["code"].orEmpty().filter { it.isLetterOrDigit() || it == '-' } + ", amount $" + usd(num(q["amount"]) ?: 0.0) +
                ".</p><p>A stand-in page for tests: nothing is charged and nothing is marked paid here.</p></body></html>").toByteArray())
            if (path.trimEnd('/') == store) return products(q)
        }
        if (path.startsWith("/wp-json/joinmyin/v1/")) return api(m, path.split('/').filter { it.isNotEmpty() }.drop(3), ex, q, b)
        throw Fail(404, "no_route", "No route for $m $path.")
    }

    private fun api(m: String, seg: List<String>, ex: HttpExchange, q: Map<String, String>, b: JSONObject): Any {
        fun on(pat: String): List<String>? {
            val (pm, pp) = pat.split(' ')
            val ps = pp.split('/')
            if (pm != m || ps.size != seg.size) return null
            if (ps.indices.any { ps[it] != "*" && ps[it] != seg[it] }) return null
            return ps.indices.filter { ps[it] == "*" }.map { seg[it] }
        }
        on("GET config")?.let {
            val apk = apkBytes(upCode)
            return jo("threshold" to THRESHOLD, "allow_cod" to true, "app" to jo("latest_code" to upCode, "latest_name" to upName,
                "notes" to upNotes, "url" to "$site/files/joinmyin-$upCode.apk", "sha256" to sha256(apk), "bytes" to apk.size, "min_code" to upMin))
        }
        on("POST auth/login")?.let {
            return session(users.find { it.email.equals(b.optString("login").trim(), true) && it.password == b.optString("password") }
                ?: throw Fail(401, "bad_login", "Wrong email or password."))
        }
        on("POST auth/register")?.let { return register(b) }
        on("POST auth/logout")?.let { token(ex)?.let { tokens.remove(it) }; return jo("ok" to true) }
        // Only the form of the email is checked here. No account is looked up and no reset mail is
        // sent, whatever the reply says.
        on("POST auth/forgot")?.let {
            if (!EMAIL.matches(b.optString("login").trim())) bad("bad_email", "Type a valid email.")
            return jo("ok" to true, "message" to "If an account uses that email, a reset link is on its way.")
        }
        on("GET me")?.let { return userJson(needUser(ex)) }
        on("POST me")?.let {
            val u = needUser(ex)
            u.name = b.optString("name", u.name).trim().ifBlank { bad("no_name", "Add your name.") }
            u.phone = b.optString("phone", u.phone).trim(); u.city = b.optString("city", u.city).trim()
            return userJson(u)
        }
        on("GET agents")?.let { return ja(agents.filter { it.active }.map { agentJson(it) }) }
        on("POST agents/apply")?.let { return apply(needUser(ex), b) }
        on("POST requests")?.let { return createReq(userOf(ex), b) }
        on("GET requests")?.let { val u = needUser(ex); return ja(reqs.filter { it.owner === u }.sortedByDescending { it.id }.map { reqJson(it, 0) }) }
        on("GET requests/*")?.let { (c) -> val r = findReq(c); return reqJson(r, access(r, ex, q)) }
        on("POST requests/*/*")?.let { (c, act) -> return buyerAct(findReq(c), act, ex, q, b) }
        on("GET agent/board")?.let { return board(needAgent(ex)) }
        on("GET agent/requests/*")?.let { (id) -> val a = needAgent(ex); return reqJson(agentReq(a, id), 1, a) }
        on("POST agent/requests/*/*")?.let { (id, act) -> return agentAct(needAgent(ex), id, act, b) }
        on("POST agent/shipments")?.let {
            val a = needAgent(ex)
            val t = b.optString("title").trim().ifBlank { "Box ${boxes.count { it.agent === a } + 1}" }
            return jo("shipment" to boxJson(Box(next("box"), a, t).also { boxes += it }))
        }
        on("POST agent/shipments/*/*")?.let { (id, step) -> return boxStep(needAgent(ex), id, step, b) }
        on("POST market/quote")?.let { return quote(b.optJSONArray("items"), b.optString("city")) }
        on("POST market/checkout")?.let { return checkout(userOf(ex), b) }
        on("GET market/orders")?.let { val u = needUser(ex); return ja(orders.filter { it.owner === u }.sortedByDescending { it.id }.map { it.json }) }
        on("GET market/orders/*")?.let { (id) ->
            val o = orders.find { it.id.toString() == id } ?: throw Fail(404, "not_found", "No order with that number.")
            val u = userOf(ex)
            if ((u != null && o.owner === u) || (q["key"] != null && q["key"] == o.key)) return o.json
            throw Fail(403, "bad_key", "This order needs its key. Sign in with the account that placed it.")
        }
        throw Fail(404, "no_route", "No route for $m /${seg.joinToString("/")}.")
    }

    // ---- auth ----
    private fun token(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }

    /** The token's user; null without a token; 401 for an unknown token or an X-JM-User that does not match it. */
    private fun userOf(ex: HttpExchange): User? {
        val t = token(ex) ?: return null
        val u = tokens[t]
        val claimed = ex.requestHeaders.getFirst("X-JM-User")?.toIntOrNull() ?: 0
        if (u == null || (claimed != 0 && claimed != u.id)) throw Fail(401, "bad_token", "Your session has ended. Please sign in again.")
        return u
    }

    private fun needUser(ex: HttpExchange) = userOf(ex) ?: throw Fail(401, "bad_token", "Sign in first.")

    private fun needAgent(ex: HttpExchange) = needUser(ex).agent?.takeIf { it.active } ?: throw Fail(403, "not_agent", "Only active agents can do this.")

    private fun session(u: User) = jo("token" to randStr(40).also { tokens[it] = u }, "user" to userJson(u))

    private fun register(b: JSONObject): JSONObject {
        val name = b.optString("name").trim(); val email = b.optString("email").trim().lowercase()
        if (name.isBlank()) bad("no_name", "Add your name.")
        if (!EMAIL.matches(email)) bad("bad_email", "Add a valid email.")
        if (b.optString("password").length < 8) bad("weak_password", "Use a password of at least 8 characters.")
        if (users.any { it.email == email }) throw Fail(409, "email_taken", "An account already uses this email. Sign in instead.")
        return session(user(name, email, b.optString("phone").trim(), b.optString("city").trim(), b.optString("password")))
    }

    private fun apply(u: User, b: JSONObject): JSONObject {
        if (u.agent?.active == true) throw Fail(409, "already_agent", "You are already an agent.")
        val (n, p, c) = listOf("display_name" to "no_name", "phone" to "bad_phone", "city" to "no_city").map { (k, code) ->
            b.optString(k).trim().ifBlank { bad(code, "Add your ${k.replace("display_", "")}.") }
        }
        val a = u.agent ?: AgentRec(next("agent"), u, n, p, c, "").also { agents += it; u.agent = it }
        a.name = n; a.phone = p; a.city = c; a.bio = b.optString("bio").trim(); a.status = "pending"
        return jo("status" to "pending", "id" to a.id)
    }

    // ---- JSON views ----
    private fun userJson(u: User) = jo("id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "city" to u.city,
        "agent" to u.agent?.let { jo("status" to it.status, "id" to it.id) })

    private fun openBox(a: AgentRec) = boxes.lastOrNull { it.agent === a && it.status == "open" }

    private fun agentJson(a: AgentRec) = jo("id" to a.id, "name" to a.name, "city" to a.city, "bio" to a.bio, "rating" to a.rating,
        "rating_count" to a.ratingCount, "open_shipment" to openBox(a)?.let { boxJson(it) })

    private fun boxJson(x: Box): JSONObject {
        val carts = reqs.filter { it.box === x && it.status != "cancelled" }
        val total = r2(carts.sumOf { it.amount })
        return jo("id" to x.id, "title" to x.title, "status" to x.status, "threshold" to THRESHOLD, "total" to total,
            "carts" to carts.size, "percent" to (100 * total / THRESHOLD).toInt(), "shein_ref" to x.ref)
    }

    private fun payLabel(r: Req) = when (r.payStatus) {
        "pending" -> "Payment started"; "held" -> "Paid, held by JoinMyIn"; "released" -> "Paid to the agent"; "refunded" -> "Refunded"
        else -> if (r.payMethod == "cod") "Cash on delivery" else "Not paid yet"
    }

    private fun buyerCan(r: Req) = listOfNotNull(
        "pay".takeIf { r.payMethod == "escrow" && r.status == "awaiting_payment" && r.payStatus != "held" },
        "cancel".takeIf { r.status in CANCELLABLE && r.payStatus != "held" },
        "confirm_received".takeIf { r.status == "delivered" },
        "respond_flag".takeIf { r.status == "action_required" },
    )

    private fun agentCan(r: Req, a: AgentRec): List<String> = when {
        r.status == "new" && (r.agent == null || r.agent === a) -> listOf("accept")
        r.agent !== a -> emptyList()
        else -> AGENT_STEPS.filter { r.status in it.value }.keys.toList()
    }

    /** mode 0 buyer (owner or key holder), 1 agent route, 2 the request's agent reading the buyer route (limited). */
    private fun reqJson(r: Req, mode: Int, a: AgentRec? = null) = jo("id" to r.id, "code" to r.code, "status" to r.status,
        "status_label" to LABELS[r.status], "pay_method" to r.payMethod, "pay_status" to r.payStatus, "pay_label" to payLabel(r),
        "name" to r.name, "city" to r.city, "phone" to r.phone, "email" to r.email, "cart_link" to r.cartLink,
        "cart_country" to (Regex("shein\\.com/([a-z]{2})(/|$)").find(r.cartLink)?.groupValues?.get(1)?.uppercase() ?: "LB"),
        "item_count" to r.itemCount, "note" to r.note, "estimate" to r.estimate, "final_total" to r.finalTotal, "shein_ref" to r.ref,
        "agent" to r.agent?.let { agentJson(it) }, "shipment" to r.box?.let { boxJson(it) },
        "flag" to r.flag?.let { jo("id" to it.id, "type" to it.type, "label" to FLAG_LABELS[it.type], "detail" to it.detail, "new_total" to it.newTotal) },
        "access_key" to r.key.takeIf { mode == 0 }, "created_at" to r.createdAt, "rated" to false, "limited" to (mode == 2),
        "stations" to ja(STATIONS.map { (k, l) -> jo("key" to k, "label" to l) }), "events" to ja(r.events.map { copy(it) }),
        "can" to ja(when (mode) { 0 -> buyerCan(r); 1 -> agentCan(r, a!!); else -> emptyList() }),
    ).apply { if (mode != 0) remove("access_key") }

    // ---- requests (buyer) ----
    private fun findReq(ref: String) = reqs.find { it.code.equals(ref, true) || it.id.toString() == ref }
        ?: throw Fail(404, "not_found", "No cart with the code $ref. Check the code and try again.")

    private fun access(r: Req, ex: HttpExchange, q: Map<String, String>): Int {
        val u = userOf(ex)
        if ((u != null && r.owner === u) || q["key"] == r.key) return 0
        if (u?.agent != null && r.agent === u.agent) return 2
        throw Fail(403, "bad_key", "This cart needs its access key. Open it from the link in your email, or sign in with the account that sent it.")
    }

    private fun createReq(u: User?, b: JSONObject): JSONObject {
        val link = b.optString("cart_link").trim()
        if (!isCartLink(link)) bad("bad_link", "Paste the share link of your Shein cart. In the Shein app open your bag, tap Share, then Copy link.")
        val est = num(b.opt("estimate")) ?: bad("bad_total", "Enter the cart total in USD, as shown in your Shein bag.")
        val name = b.optString("name").trim(); val phone = b.optString("phone").trim(); val email = b.optString("email").trim()
        if (name.isBlank()) bad("no_name", "Add your name.")
        if (phone.count { it.isDigit() } < 8) bad("bad_phone", "Add a phone number your agent can reach, like +961 70 123 456.")
        if (!EMAIL.matches(email)) bad("bad_email", "Add a valid email. Your tracking code goes there.")
        val aid = b.optInt("agent_id", 0)
        val agent = if (aid == 0) null else agents.find { it.id == aid && it.active }
            ?: bad("bad_agent", "That agent is not taking carts. Pick another one or the first available.")
        val pay = b.optString("pay_method").ifBlank { "escrow" }
        if (pay != "escrow" && pay != "cod") bad("bad_pay", "Pick how you will pay.")
        var code: String
        do code = "JM-" + randStr(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") while (reqs.any { it.code == code })
        val r = Req(next("req"), code, randStr(16), u, stamp(), link, r2(est), b.optString("item_count").trim().toIntOrNull() ?: 0,
            b.optString("note").trim(), name, phone, b.optString("city").trim(), email, pay, agent)
        reqs += r; ev(r, "buyer", "Cart sent to " + (agent?.name ?: "the first available agent"))
        return reqJson(r, 0)
    }

    private fun badState(r: Req): Nothing =
        throw Fail(409, "bad_state", "This cart is now \"${LABELS[r.status]}\", so that step is not open. Pull to refresh.")

    private fun buyerAct(r: Req, act: String, ex: HttpExchange, q: Map<String, String>, b: JSONObject): Any {
        if (act !in BUYER_ACTS) throw Fail(404, "no_route", "Unknown action $act.")
        if (access(r, ex, q) != 0) throw Fail(403, "bad_key", "Only the buyer can do this.")
        if (act !in buyerCan(r)) badState(r)
        when (act) {
            "pay" -> {
                r.payStatus = "pending"; ev(r, "buyer", "Started paying $${usd(r.amount)} with Whish")
                return jo("pay_url" to "$site/whish/pay?code=${r.code}&amount=${usd(r.amount)}")
            }
            "cancel" -> { r.status = "cancelled"; if (r.payStatus == "pending") r.payStatus = ""; ev(r, "buyer", "Cancelled by the buyer") }
            "confirm_received" -> {
                r.status = "completed"
                if (r.payStatus == "held") { r.payStatus = "released"; r.agent?.let { it.earned = r2(it.earned + r.amount) } }
                ev(r, "buyer", "Buyer confirmed the items arrived" + if (r.payStatus == "released") "; payment released to the agent" else "")
            }
            else -> when (b.optString("response")) {
                "new_link" -> {
                    val link = b.optString("new_cart_link").trim()
                    if (!isCartLink(link)) bad("bad_link", "Paste the new share link of your Shein cart.")
                    r.cartLink = link; r.flag = null; r.status = "accepted"
                    if (r.payStatus != "held") { r.finalTotal = null; r.payStatus = "" }
                    ev(r, "buyer", "Sent a new cart link")
                }
                "cancel" -> {
                    r.flag = null; r.status = "cancelled"; r.payStatus = if (r.payStatus == "held") "refunded" else ""
                    ev(r, "buyer", "Cancelled after the agent's question")
                }
                else -> bad("bad_response", "Answer with a new link or cancel.")
            }
        }
        return reqJson(r, 0)
    }

    // ---- agent ----
    private fun agentReq(a: AgentRec, id: String) = findReq(id).also {
        if (it.agent !== a && !(it.agent == null && it.status == "new")) throw Fail(403, "not_yours", "This cart belongs to another agent.")
    }

    private fun ownBox(a: AgentRec, id: Int) = boxes.find { it.id == id && it.agent === a && it.status == "open" }
        ?: bad("bad_shipment", "Pick one of your open boxes.")

    private fun agentAct(a: AgentRec, id: String, act: String, b: JSONObject): JSONObject {
        val r = agentReq(a, id)
        if (act != "accept" && act !in AGENT_STEPS) throw Fail(404, "no_route", "Unknown action $act.")
        if (act !in agentCan(r, a)) badState(r)
        when (act) {
            "accept" -> {
                val box = b.optInt("shipment_id", 0).let { if (it > 0) ownBox(a, it) else openBox(a) }
                r.agent = a; r.status = "accepted"; r.box = box
                ev(r, "agent", "${a.name} accepted your cart" + (box?.let { " into ${it.title}" } ?: ""))
            }
            "set_total" -> {
                r.finalTotal = r2(num(b.opt("final_total")) ?: bad("bad_total", "Enter the final total as a number above 0."))
                if (r.payMethod == "cod") r.payStatus = "cod"
                r.status = if (r.payStatus == "cod" || r.payStatus == "held") "confirmed" else "awaiting_payment"
                ev(r, "agent", "Final total confirmed: $${usd(r.amount)}")
            }
            "flag" -> {
                val type = b.optString("type").ifBlank { "other" }
                if (type !in FLAG_LABELS) bad("bad_type", "Pick what the problem is.")
                val detail = b.optString("detail").trim().ifBlank { bad("no_detail", "Tell the buyer what the problem is.") }
                val nt = b.optString("new_total").trim().ifBlank { null }?.let { num(it) ?: bad("bad_total", "The new total must be a number above 0.") }
                r.flag = FlagRec(next("flag"), type, detail, nt?.let { r2(it) }); r.status = "action_required"
                ev(r, "agent", "${FLAG_LABELS[type]}: $detail")
            }
            "assign_shipment" -> { val x = ownBox(a, b.optInt("shipment_id", 0)); r.box = x; ev(r, "agent", "Moved into ${x.title}") }
            "mark_ordered" -> {
                r.ref = b.optString("shein_ref").trim().ifBlank { bad("no_ref", "Add the Shein order number.") }
                r.status = "ordered"; ev(r, "agent", "Ordered on Shein (${r.ref})")
            }
            else -> { r.status = act.removePrefix("mark_"); ev(r, "agent", "Marked ${LABELS[r.status]!!.lowercase()}") }
        }
        return reqJson(r, 1, a)
    }

    private fun board(a: AgentRec): JSONObject {
        val mine = reqs.filter { it.agent === a }.sortedByDescending { it.id }
        fun sum(f: (Req) -> Boolean) = r2(mine.filter(f).sumOf { it.amount })
        return jo("requests" to ja(mine.map { reqJson(it, 1, a) }),
            "open" to ja(reqs.filter { it.status == "new" && (it.agent == null || it.agent === a) }.sortedByDescending { it.id }.map { reqJson(it, 1, a) }),
            "shipments" to ja(boxes.filter { it.agent === a }.sortedByDescending { it.id }.map { boxJson(it) }),
            "money" to jo("held" to sum { it.payStatus == "held" }, "released" to r2(a.earned),
                "cod" to sum { it.payMethod == "cod" && it.status != "completed" && it.status != "cancelled" },
                "pending" to sum { it.status == "awaiting_payment" }))
    }

    private fun boxStep(a: AgentRec, id: String, step: String, b: JSONObject): JSONObject {
        val x = boxes.find { it.id.toString() == id && it.agent === a } ?: throw Fail(404, "not_found", "No such box.")
        val need = BOX_STEPS[step] ?: throw Fail(404, "no_route", "Unknown step $step.")
        val ref = b.optString("shein_ref").trim()
        if (step == "ordered" && ref.isBlank()) bad("no_ref", "Add the Shein order number.")
        val (ready, rest) = reqs.filter { it.box === x && it.status != "cancelled" }.partition { it.status == need }
        ready.forEach { r ->
            r.status = step; if (ref.isNotBlank()) r.ref = ref
            ev(r, "agent", if (step == "ordered") "Ordered on Shein ($ref)" else "Box marked ${LABELS[step]!!.lowercase()}")
        }
        x.status = step; if (ref.isNotBlank()) x.ref = ref
        return jo("moved" to ready.size, "skipped" to ja(rest.map { it.code }), "shipment" to boxJson(x))
    }

    // ---- market ----
    private fun products(q: Map<String, String>): JSONArray {
        val l = if (q["orderby"] == "popularity") prods.sortedByDescending { it.sales } else prods
        val per = (q["per_page"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        return ja(l.take(per).map { it.json(site) })
    }

    private fun quote(items: JSONArray?, city: String): JSONObject {
        if (items == null || items.length() == 0) bad("no_items", "Your cart is empty.")
        val lines = (0 until items.length()).map { i ->
            val o = items.optJSONObject(i) ?: JSONObject()
            val p = prods.find { it.id == o.optInt("product_id") } ?: bad("bad_item", "A product in your cart is no longer sold. Remove it and try again.")
            val qty = o.optInt("qty", 1)
            if (qty < 1) bad("bad_qty", "Pick a quantity of at least 1.")
            if (!p.inStock) bad("out_of_stock", "${p.name} is out of stock. Remove it and try again.")
            var vid = 0; var opts = emptyList<String>()
            if (p.sizes.isNotEmpty()) {
                val want = o.optJSONObject("attributes")?.optString("size").orEmpty()
                val k = p.sizes.indices.find { p.varId(it) == o.optInt("variation_id") }
                    ?: p.sizes.indexOfFirst { it.equals(want, true) }.takeIf { it >= 0 } ?: bad("pick_options", "Pick a size for ${p.name}.")
                vid = p.varId(k); opts = listOf("Size: ${p.sizes[k]}")
            }
            jo("product_id" to p.id, "variation_id" to vid, "name" to p.name, "qty" to qty, "price" to p.price,
                "line_total" to r2(p.price * qty), "options" to ja(opts))
        }
        val sub = r2(lines.sumOf { it.getDouble("line_total") })
        val del = when { city.isBlank() -> 0.0; city.contains("beirut", true) -> 3.0; else -> 5.0 }
        return jo("subtotal" to sub, "delivery" to del, "total" to r2(sub + del), "lines" to ja(lines))
    }

    private fun checkout(u: User?, b: JSONObject): JSONObject {
        val f = listOf("name", "phone", "email", "city", "address", "note").associateWith { b.optString(it).trim() }
        listOf("name" to "Add your name.", "phone" to "Add a phone number for the delivery.", "city" to "Add your city.",
            "address" to "Add the delivery address.").forEach { (k, msg) -> if (f[k]!!.isBlank()) bad(if (k == "phone") "bad_phone" else "no_$k", msg) }
        if (f["email"]!!.isNotBlank() && !EMAIL.matches(f["email"]!!)) bad("bad_email", "Add a valid email or leave it empty.")
        val qt = quote(b.optJSONArray("items"), f["city"]!!)
        val total = qt.getDouble("total")
        if (!b.isNull("expect_total") && !(abs(b.optDouble("expect_total", Double.NaN) - total) <= 0.005))
            throw Fail(409, "price_changed", "Prices changed since your quote. Check the new total and place the order again.")
        val o = jo("id" to next("order"), "key" to "wc_order_" + randStr(13), "status" to "processing", "total" to total,
            "subtotal" to qt.getDouble("subtotal"), "delivery" to qt.getDouble("delivery"))
        f.forEach { (k, v) -> o.put(k, v) }
        o.put("created_at", stamp()).put("items", qt.getJSONArray("lines"))
        orders += Order(o.getInt("id"), o.getString("key"), u, o)
        return o
    }

    private companion object {
        val CANCELLABLE = setOf("new", "accepted", "awaiting_payment", "action_required")
        val BUYER_ACTS = setOf("pay", "cancel", "confirm_received", "respond_flag")
        val AGENT_STEPS = mapOf(
            "set_total" to setOf("accepted"), "flag" to setOf("accepted", "awaiting_payment", "confirmed"),
            "assign_shipment" to setOf("accepted", "awaiting_payment", "confirmed"), "mark_ordered" to setOf("confirmed"),
            "mark_shipped" to setOf("ordered"), "mark_arrived" to setOf("shipped"), "mark_delivered" to setOf("arrived"),
        )
        val BOX_STEPS = mapOf("ordered" to "confirmed", "shipped" to "ordered", "arrived" to "shipped", "delivered" to "arrived")
    }
}
