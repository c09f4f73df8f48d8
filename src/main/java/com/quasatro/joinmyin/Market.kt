/*
 * Builds the market side of the app: a two-column product grid with search, a product page with
 * option picks and a quantity, the local cart, checkout with a server quote, the list of orders
 * and a single order. The grid and the product page both call s.api.products, and the product page
 * finds its item by id in that list. The cart lives on s.cart and is shared by the cart, checkout
 * and order screens. Checkout asks for a new quote whenever a cart line or the city changes and
 * places the order through CheckoutSubmit. Guest orders are read back with keys the cart keeps.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ----- Market: product grid with a client-side search over name and vendor -----
@Composable
fun MarketScreen(s: AppState) {
    val products = remember { mutableStateOf<List<Product>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Reloads on every refreshTick. On an error, an empty list is set only if nothing had loaded,
    // so Loading gives way to the error while products shown earlier stay.
    LaunchedEffect(s.refreshTick) {
        try {
            err.value = null
            val a = s.api.products()
            products.value = (0 until a.length()).map { Product(a.getJSONObject(it)) }
        } catch (e: ApiError) { err.value = e.message; if (products.value == null) products.value = emptyList() }
    }
    // The query changes only on the keyboard's search action (SearchSubmitAction).
    val q = query.value
    // The match on name or vendor ignores case, an empty query keeps everything, and list stays
    // null while loading. For example, the query tea keeps a product named Green Tea.
    val list = products.value?.filter { q.isEmpty() || it.name.contains(q, true) || it.vendor.contains(q, true) }
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
        // Header items span both grid columns.
        item(span = FullRowGridSpan) { PageHead("Market", "Goods from local makers, delivered to your door.") }
        item(span = FullRowGridSpan) {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 8.dp)) {
                OutlinedTextField(
                    value = search.value, onValueChange = SearchTextChangeAction(search), textStyle = T.body,
                    placeholder = ComposableSingletonsMarketKt.searchPlaceholder, leadingIcon = ComposableSingletonsMarketKt.searchIcon,
                    trailingIcon = { SearchClearIcon(search, query) }, singleLine = true, shape = ShapeSm,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = SearchSubmitAction(focus, search, query)),
                    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                        focusedBorderColor = C.teal, unfocusedBorderColor = C.rule),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Btn("Cart (${s.cart.count})", Modifier.weight(1f), kind = BtnKind.Line) { s.go(Screen.Cart) }
                    Btn("My orders", Modifier.weight(1f), kind = BtnKind.Line, onClick = OpenOrdersAction(s))
                }
                Spacer(Modifier.height(12.dp))
                ErrorBox(err.value)
            }
        }
        if (list == null) item(span = FullRowGridSpan) { Loading() }
        else if (list.isEmpty() && err.value == null) item(span = FullRowGridSpan) {
            Box(Modifier.padding(horizontal = 20.dp)) { Empty("Nothing found", "Try another word, or clear the search to see everything.") }
        }
        else itemsIndexed(list, key = ProductItemKey) { i, p ->
            // Outer cells keep the page margin, inner ones a small gutter.
            val left = i % 2 == 0
            // Index 0 is a left cell with 20 dp at the start and 6 dp at the end; index 1 is a
            // right cell with 6 dp and 20 dp. Neighbouring cells are therefore 12 dp apart.
            ProductCard(p, Modifier.padding(start = if (left) 20.dp else 6.dp, end = if (left) 6.dp else 20.dp, bottom = 12.dp),
                OpenProductAction(s, p))
        }
    }
}

@Composable
private fun ProductCard(p: Product, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple follow
    // Shape2.
    Column(modifier.clip(Shape2).background(C.sheet).border(1.dp, C.rule, Shape2).clickable(onClick = onClick)) {
        Box {
            NetImage(p.image, Modifier.fillMaxWidth().aspectRatio(1f))
            // The Box stacks the Sale stamp over the top-start corner of the image.
            if (p.onSale) Box(Modifier.padding(8.dp)) { Stamp("Sale", C.warn) }
        }
        Column(Modifier.padding(10.dp)) {
            Text(p.name, style = T.body.copy(fontWeight = FontWeight.ExtraBold), maxLines = 2)
            Text(p.vendor, style = T.small, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Price(p.price, p.regular, p.onSale)
            if (!p.inStock) Text("Out of stock", style = T.small.copy(color = C.bad, fontWeight = FontWeight.Bold))
        }
    }
}

// The price, with the regular price struck through beside it on a sale.
@Composable
private fun Price(price: Double, regular: Double, sale: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(money(price), style = T.h3.copy(color = if (sale) C.warn else C.ink))
        if (sale) {
            Spacer(Modifier.width(6.dp))
            Text(money(regular), style = T.small.copy(textDecoration = TextDecoration.LineThrough))
        }
    }
}

// ----- Product: details, options, quantity, add to cart -----
@Composable
fun ProductScreen(s: AppState, id: Int) {
    // Finds the product by id in the products list, then lets the buyer pick one option per
    // attribute and a quantity. The picks select a variation whose price and stock replace the
    // product's own. Add to cart refuses until every attribute is picked.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateMapOf<String, String>() } // attribute key -> option value
    var qty by remember { mutableIntStateOf(1) }
    // Keyed on id only, so refreshTick does not reload this screen. An id missing from the list is
    // thrown as an ApiError, so it shows like any load failure.
    LaunchedEffect(id) {
        try {
            val a = s.api.products()
            data.value = (0 until a.length()).map { a.getJSONObject(it) }.find { it.optInt("id") == id }
                ?: throw ApiError("This product is not available right now.")
        } catch (e: ApiError) { loadErr.value = e.message }
    }
    val o = data.value
    val p = o?.let { Product(it) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead(p?.name ?: "Product", p?.vendor)
        Column(Modifier.padding(20.dp)) {
            ErrorBox(loadErr.value)
            // p is non-null whenever o is; checking both smart-casts each for the code below.
            if (o == null || p == null) { if (loadErr.value == null) Loading(); return@Column }
            val attrs = attrsOf(o.optJSONArray("attributes"))
            // The variation whose attributes match every pick; an empty value matches any option.
            val vars = o.optJSONArray("variations") ?: JSONArray()
            // With no attributes there is no variation lookup, and with no match variation is
            // null, so the product's own price and stock apply. For example, picks size M and
            // colour red match a variation with size M and an empty colour.
            val variation = if (attrs.isEmpty()) null else (0 until vars.length()).map { vars.getJSONObject(it) }.firstOrNull { v ->
                attrs.all { a -> v.optJSONObject("attributes")?.optString(a.key).let { it.isNullOrEmpty() || it == picked[a.key] } }
            }
            // optDouble falls back to the product price when the variation has no price.
            val price = variation?.optDouble("price", p.price) ?: p.price
            val inStock = variation?.optBoolean("in_stock", p.inStock) ?: p.inStock
            NetImage(p.image, Modifier.fillMaxWidth().aspectRatio(1f).clip(Shape2))
            Spacer(Modifier.height(14.dp))
            // The strike-through shows only when the product is on sale and regular is above the
            // chosen price, so a variation priced at or above regular shows plain.
            Price(price, p.regular, p.onSale && p.regular > price)
            Text(if (inStock) "In stock" else "Out of stock",
                style = T.small.copy(color = if (inStock) C.ok else C.bad, fontWeight = FontWeight.Bold))
            // Anything between angle brackets is stripped, so HTML tags vanish while entities such
            // as &amp; stay as written.
            val desc = o.optString("description").replace(Regex("<[^>]*>"), "").trim()
            if (desc.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(desc, style = T.body) }
            Spacer(Modifier.height(16.dp))
            attrs.forEach { a ->
                Text(a.label, style = T.label); Spacer(Modifier.height(6.dp))
                // A new pick also clears the missing-pick error.
                a.options.forEach { (v, label) -> Choice(picked[a.key] == v, label, "") { picked[a.key] = v; err = null } }
                Spacer(Modifier.height(8.dp))
            }
            Text("Quantity", style = T.label); Spacer(Modifier.height(6.dp))
            // Minus stops at 1; plus has no cap.
            Steps(qty, { if (qty > 1) qty-- }) { qty++ }
            Spacer(Modifier.height(16.dp))
            ErrorBox(err)
            Btn(if (inStock) "Add to cart" else "Out of stock", Modifier.fillMaxWidth(), enabled = inStock) {
                // Takes the first unpicked attribute in attribute order. For example, an unpicked
                // Size gives "Pick a size first."
                val missing = attrs.firstOrNull { picked[it.key] == null }
                if (missing != null) { err = "Pick a ${missing.label.lowercase()} first."; return@Btn }
                // The variation id is 0 when none matched. The picks go in as a JSON object of
                // attribute key to option value, and each option line reads Label: option label.
                s.cart.add(CartLine(p.id, variation?.optInt("id") ?: 0, qty, JSONObject(picked.toMap()), p.name, p.image, price,
                    attrs.map { a -> "${a.label}: ${a.options.first { it.first == picked[a.key] }.second}" }))
                s.toast = "${p.name} added to your cart"
            }
        }
    }
}

/**
 * Reads each attribute's key, label and (value, label) option pairs. A null array gives an empty
 * range and an empty list, so a!! runs only when a is non-null.
 */
private fun attrsOf(a: JSONArray?): List<Attr> = (0 until (a?.length() ?: 0)).map { i ->
    val o = a!!.getJSONObject(i)
    val opts = o.optJSONArray("options") ?: JSONArray()
    Attr(o.optString("key"), o.optString("label"), (0 until opts.length()).map {
        opts.getJSONObject(it).let { x -> x.optString("value") to x.optString("label") }
    })
}

// Minus, the number, plus.
@Composable
private fun Steps(qty: Int, minus: () -> Unit, plus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Btn("−", kind = BtnKind.Line, onClick = minus)
        Text("$qty", style = T.h3, modifier = Modifier.padding(horizontal = 16.dp))
        Btn("+", kind = BtnKind.Line, onClick = plus)
    }
}

// ----- Cart: local lines, quantities, total -----
@Composable
fun CartScreen(s: AppState) {
    val cart = s.cart
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Your cart", if (cart.count > 0) "${cart.count} items" else null)
        Column(Modifier.padding(20.dp)) {
            if (cart.lines.isEmpty()) {
                Empty("Your cart is empty", "Pick something from the market.") { Btn("Go to the market", onClick = CartMarketTabAction(s)) }
                return@Column
            }
            cart.lines.toList().forEach { l ->
                key(l.key) {
                    SheetBox(Modifier.padding(bottom = 12.dp), pad = 14) {
                        Row {
                            NetImage(l.image, Modifier.size(72.dp).clip(ShapeSm))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(l.name, style = T.body.copy(fontWeight = FontWeight.ExtraBold))
                                if (l.options.isNotEmpty()) Text(l.options.joinToString(" · "), style = T.small)
                                Text(money(l.price), style = T.small)
                            }
                            IconButton({ cart.setQty(l, 0) }, content = ComposableSingletonsMarketKt.removeIcon)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Minus passes qty - 1 with no floor, so at 1 it asks setQty for 0,
                            // the same as the remove icon.
                            Box(Modifier.weight(1f)) { Steps(l.qty, { cart.setQty(l, l.qty - 1) }) { cart.setQty(l, l.qty + 1) } }
                            Text(money(l.price * l.qty), style = T.h3)
                        }
                    }
                }
            }
            SheetBox {
                // Sums price × qty over all lines; for example, 2 × 5.00 and 1 × 3.50 give 13.50.
                KV("Total", money(cart.lines.sumOf { it.price * it.qty }))
                Text("Delivery is added at checkout, by city.", style = T.small)
            }
            Spacer(Modifier.height(16.dp))
            Btn("Checkout", Modifier.fillMaxWidth()) { s.go(Screen.Checkout) }
        }
    }
}

// ----- Checkout: contact, address, live quote, place order -----
@Composable
fun CheckoutScreen(s: AppState) {
    // Prefills the contact fields from s.me, asks the server for a quote whenever the lines or the
    // city change, and shows the quote's lines and totals. Place order builds a CheckoutSubmit
    // from every field and the quoted total and runs it in this screen's scope.
    val scope = rememberCoroutineScope()
    val me = s.me
    // Makes a state seeded from the signed-in profile, or empty without one. It is called inside
    // remember, so the seed is read only on first composition.
    fun field(k: String) = mutableStateOf(me?.optString(k) ?: "")
    val name = remember { field("name") }; val phone = remember { field("phone") }
    val email = remember { field("email") }; val city = remember { field("city") }
    val address = remember { mutableStateOf("") }; val note = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val quoteErr = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Joins every line's signature into one string, used as an effect key so any change to a line
    // restarts the quote.
    val sig = s.cart.lines.joinToString(",", transform = CartLineSignature)
    // Re-quote when a line or the city changes.
    LaunchedEffect(sig, city.value) {
        // Each keystroke in City changes a key and cancels a quote still in flight. An empty cart
        // sends no quote, since the screen shows its empty state instead.
        if (s.cart.lines.isEmpty()) return@LaunchedEffect
        try {
            quote.value = s.api.obj("POST", "/market/quote", JSONObject().put("items", s.cart.itemsJson()).put("city", city.value))
            quoteErr.value = null
        } catch (e: ApiError) { quote.value = null; quoteErr.value = e.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Checkout", "Where should we bring your order?")
        Column(Modifier.padding(20.dp)) {
            if (s.cart.lines.isEmpty()) {
                Empty("Your cart is empty", "Pick something from the market.") { Btn("Go to the market", onClick = CartMarketTabAction(s)) }
                return@Column
            }
            Field("Name", name.value, { name.value = it })
            Field("Phone", phone.value, { phone.value = it }, keyboard = KeyboardType.Phone, placeholder = "+961 70 123 456")
            Field("Email", email.value, { email.value = it }, keyboard = KeyboardType.Email, help = "Optional.")
            Field("City", city.value, { city.value = it }, placeholder = "Beirut")
            Field("Address", address.value, { address.value = it }, placeholder = "Street, building, floor", lines = 2)
            Field("Note", note.value, { note.value = it }, placeholder = "Anything the courier should know")
            ErrorBox(quoteErr.value)
            val qt = quote.value
            SheetBox {
                // Loading also stays up after a failed quote, because quote is null then; the
                // error shows above the box.
                if (qt == null) Loading("Working out your total")
                else {
                    val ls = qt.optJSONArray("lines") ?: JSONArray()
                    for (i in 0 until ls.length()) ls.getJSONObject(i).let { KV("${it.optInt("qty")} × ${it.optString("name")}", money(it.optDouble("line_total"))) }
                    KV("Subtotal", money(qt.optDouble("subtotal")))
                    KV("Delivery", money(qt.optDouble("delivery")))
                    KV("Total", money(qt.optDouble("total")))
                }
            }
            Spacer(Modifier.height(16.dp))
            // Next to the button, where a refused order's message is seen.
            ErrorBox(err.value)
            Btn("Place order", Modifier.fillMaxWidth(), busy = busy.value) {
                busy.value = true; err.value = null
                // The quoted total is passed as null when there is no quote.
                val submit = CheckoutSubmit(s.cart, qt?.optDouble("total"), s, name, phone, email, city, address, note, err, quote, busy)
                // submit receives the launched coroutine's own scope as this.
                scope.launch { submit(this) }
            }
        }
    }
}

// ----- Orders: the signed-in buyer's orders plus guest orders kept by key -----
@Composable
fun OrdersScreen(s: AppState) {
    // Merges the signed-in buyer's orders with the guest orders kept on the cart, highest id
    // first. Reloads on refreshTick and whenever the signed-in state changes.
    val orders = remember { mutableStateOf<List<JSONObject>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(s.refreshTick, s.api.loggedIn) {
        try {
            err.value = null
            val mine = if (s.api.loggedIn) s.api.arr("/market/orders").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else emptyList()
            val known = mine.map { it.optInt("id") }.toSet()
            // Each guest order is read with its key; one that fails to load is skipped.
            val guest = s.cart.guestOrders().split(',').mapNotNull { it.substringBefore(':').toIntOrNull() }
                .filter { it !in known }
                .mapNotNull { id -> runCatching { s.api.obj("GET", "/market/orders/$id", null, mapOf("key" to s.cart.keyFor(id)!!)) }.getOrNull() }
            orders.value = (mine + guest).sortedByDescending { it.optInt("id") }
        } catch (e: ApiError) { err.value = e.message; orders.value = emptyList() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Market orders", "What you ordered from the market.")
        Column(Modifier.padding(20.dp)) {
            ErrorBox(err.value)
            val list = orders.value
            if (list == null) Loading()
            else if (list.isEmpty()) Empty("No market orders yet", "Orders you place in the market show up here.") {
                Btn("Go to the market", onClick = CartMarketTabAction(s))
            }
            else list.forEach { o ->
                val n = o.optJSONArray("items")?.length() ?: 0
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(Shape2).background(C.sheet).border(1.dp, C.rule, Shape2)
                        .clickable { s.go(Screen.Order(o.optInt("id"))) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Order #${o.optInt("id")}", style = T.h3)
                        // created_at is cut to its first 10 characters, the date part of an ISO
                        // timestamp.
                        Text("${money(o.optDouble("total"))} · $n ${if (n == 1) "item" else "items"} · ${o.optString("created_at").take(10)}", style = T.small)
                    }
                    Stamp(statusLabel(o), C.cobalt)
                }
            }
        }
    }
}

/**
 * Hyphens become spaces and the first letter is upper-cased, so on-hold gives On hold.
 */
private fun statusLabel(o: JSONObject) = o.optString("status").replace('-', ' ').replaceFirstChar { it.uppercase() }

// ----- One order; a guest's is read with the key kept at checkout -----
@Composable
fun OrderScreen(s: AppState, id: Int, placed: Boolean) {
    val order = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        try {
            order.value = s.api.obj("GET", "/market/orders/$id", null, s.cart.keyFor(id)?.let { mapOf("key" to it) } ?: emptyMap())
        } catch (e: ApiError) { err.value = e.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Order #$id", if (placed) "Thank you, your order is placed." else null)
        Column(Modifier.padding(20.dp)) {
            ErrorBox(err.value)
            val o = order.value
            if (o == null) { if (err.value == null) Loading(); return@Column }
            Stamp(statusLabel(o), C.cobalt)
            Spacer(Modifier.height(12.dp))
            SheetBox {
                val items = o.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) items.getJSONObject(i).let { l ->
                    val opts = l.optJSONArray("options")?.let { a -> (0 until a.length()).joinToString(", ") { a.getString(it) } }.orEmpty()
                    KV("${l.optInt("qty")} × ${l.optString("name")}", money(l.optDouble("line_total")) + if (opts.isEmpty()) "" else "\n$opts")
                }
                KV("Subtotal", money(o.optDouble("subtotal")))
                KV("Delivery", money(o.optDouble("delivery")))
                KV("Total", money(o.optDouble("total")))
            }
            Spacer(Modifier.height(12.dp))
            SheetBox {
                KV("Name", o.optString("name")); KV("Phone", o.optString("phone"))
                // Address and city are joined with a comma, with blank parts dropped.
                KV("Address", listOf(o.optString("address"), o.optString("city")).filter { it.isNotBlank() }.joinToString(", "))
                if (o.optString("note").isNotBlank()) KV("Note", o.optString("note"))
                KV("Placed", o.optString("created_at").take(10))
            }
        }
    }
}
