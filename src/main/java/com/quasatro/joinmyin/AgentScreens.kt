/*
 * Builds the agent's two screens: a board with money totals, open carts, the agent's own carts and
 * boxes, and a detail view of one cart that shows the steps the server allows on it. Both screens
 * load from the agent API each time s.refreshTick changes. loadAgentScreen also stores the board
 * in BoardCache, and the detail view reads its list of open boxes from there, so those boxes are
 * only as fresh as the last board load. act posts a named action for one request and puts the
 * returned Request in place of the shown one, with busy naming the action while it runs. The small
 * readers and writers wrap the MutableState fields that AgentScreen holds.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs an agent action on request id: busy names the running action, the fresh request replaces
// the one shown, an ApiError becomes the toast.
fun act(scope: CoroutineScope, busy: MutableState<String?>, s: AppState, id: Int, r: MutableState<Request?>,
        action: String, body: JSONObject = JSONObject()) {
    // Busy is set before the launch, so the button shows as busy in the same frame as the tap. The
    // finally block clears it whether the call succeeds or fails.
    busy.value = action
    scope.launch {
        try {
            // The server answers with the updated request, and it replaces r so the screen redraws
            // with the new status and can list. For example, accept on id 7 posts to
            // /agent/requests/7/accept.
            r.value = Request(s.api.obj("POST", "/agent/requests/$id/$action", body))
        } catch (e: ApiError) {
            // Only ApiError is caught. Any other exception still clears busy through finally but
            // does not become a toast.
            s.toast = e.message
        } finally {
            busy.value = null
        }
    }
}

// Loads the agent's board into board and BoardCache; an ApiError goes to err.
suspend fun loadAgentScreen(s: AppState, board: MutableState<Board?>, err: MutableState<String?>) {
    try {
        val b = Board(s.api.obj("GET", "/agent/board"))
        // The board is cached for AgentDetailScreen, which lists open boxes from BoardCache
        // instead of fetching them.
        BoardCache.board = b
        board.value = b
        // A successful load clears an earlier error. A failed one leaves the previous board in
        // place, so the last good board stays on screen under the message.
        err.value = null
    } catch (e: ApiError) {
        err.value = e.message
    }
}

// Readers and writers for the state held by the agent panel.
fun setNewBox(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun boxTitle(state: MutableState<String>): String { return state.value }
fun setBoxTitle(state: MutableState<String>, v: String) { state.value = v }
fun setShipStep(state: MutableState<Pair<Shipment, String>?>, v: Pair<Shipment, String>?) { state.value = v }
fun shipRef(state: MutableState<String>): String { return state.value }
fun setShipRef(state: MutableState<String>, v: String) { state.value = v }

// A box's next step; a delivered box has none.
private val NEXT_STEP = mapOf("open" to "ordered", "ordered" to "shipped", "shipped" to "arrived", "arrived" to "delivered")
/**
 * Each pair is a flag type key and the label shown on its choice. The first key, price, is also
 * the starting value of flagType in AgentDetailScreen.
 */
private val FLAG_TYPES = listOf("price" to "Price changed", "stock" to "Out of stock", "link" to "Link does not open", "other" to "Other problem")

/**
 * The agent board shows money, open carts, the agent's own carts and boxes, with one button per
 * box to move it one status forward. Two dialogs are composed after the scrolling column: one to
 * start a box while newBox is true, and one to move a box while shipStep holds a box and its next
 * status.
 */
@Composable
fun AgentScreen(s: AppState) {
    val scope = rememberCoroutineScope()
    val board = remember { mutableStateOf<Board?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val newBox = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val shipStep = remember { mutableStateOf<Pair<Shipment, String>?>(null) }
    val ref = remember { mutableStateOf("") }
    // The effect is keyed on refreshTick, so each bump of that counter reloads the board while the
    // old board stays shown.
    LaunchedEffect(s.refreshTick) { loadAgentScreen(s, board, err) }
    // A step dialog starts from the box's own Shein ref.
    LaunchedEffect(shipStep.value) { shipStep.value?.let { setShipRef(ref, it.first.sheinRef) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Agent panel", "Carts to take, your boxes and your money.")
        Column(Modifier.padding(20.dp)) {
            ErrorBox(err.value)
            val b = board.value
            // With no board yet, Loading shows unless an error is up. return@Column leaves only
            // this inner column, so the dialogs below still compose.
            if (b == null) { if (err.value == null) Loading(); return@Column }
            SheetBox {
                Text("MONEY", style = T.label); Spacer(Modifier.height(6.dp))
                // A money key missing from the board shows as 0 through the optDouble default.
                KV("Held for you", money(b.money.optDouble("held", 0.0)))
                KV("Paid to you", money(b.money.optDouble("released", 0.0)))
                KV("Cash to collect", money(b.money.optDouble("cod", 0.0)))
                KV("Waiting for payment", money(b.money.optDouble("pending", 0.0)))
            }
            Text("Open carts", style = T.h2, modifier = Modifier.padding(top = 22.dp, bottom = 10.dp))
            if (b.open.isEmpty()) Text("No carts are waiting for an agent.", style = T.small)
            b.open.forEach { CartRow(s, it) }
            Text("My carts", style = T.h2, modifier = Modifier.padding(top = 22.dp, bottom = 10.dp))
            // Carts still in the open pool are listed there only.
            val mine = b.requests.filter { r -> b.open.none { it.id == r.id } }.sortedWith(RequestsByIdDescending())
            if (mine.isEmpty()) Text("Carts you accept show here.", style = T.small)
            mine.forEach { CartRow(s, it) }
            Row(Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Boxes", style = T.h2, modifier = Modifier.weight(1f))
                // The name is cleared each time the dialog opens, so a name typed and then
                // cancelled does not carry over.
                Btn("Start a box", kind = BtnKind.Line) { setBoxTitle(title, ""); setNewBox(newBox, true) }
            }
            if (b.shipments.isEmpty()) Empty("No boxes yet", "Start a box, then accept carts into it until it ships free.")
            b.shipments.forEach { x ->
                SheetBox(Modifier.padding(bottom = 12.dp)) {
                    Text(x.title, style = T.h3)
                    // The status gets its first letter upper-cased, the cart count says 1 cart in
                    // the singular, and the Shein ref is added only when it is not blank. For
                    // example, shipped, 3 carts and ref GSH1 give Shipped · 3 carts · Shein GSH1.
                    Text(listOfNotNull(x.status.replaceFirstChar { it.uppercase() }, if (x.carts == 1) "1 cart" else "${x.carts} carts",
                        x.sheinRef.ifBlank { null }?.let { "Shein $it" }).joinToString(" · "), style = T.small)
                    Spacer(Modifier.height(10.dp))
                    FillBar(x.total, x.threshold, height = 14)
                    Text("${money(x.total)} of ${money(x.threshold)} · ${x.percent}%", style = T.small)
                    // next is null for delivered or any status not in NEXT_STEP, so no button
                    // shows. For example, status ordered gives Mark shipped.
                    val next = NEXT_STEP[x.status]
                    if (next != null) {
                        Spacer(Modifier.height(10.dp))
                        Btn("Mark $next", kind = BtnKind.Line, onClick = ShipStepChoice(x, next, shipStep))
                    }
                }
            }
        }
    }
    // The dialogs follow the column and draw over it. Cancel and a tap outside both get a
    // CloseNewBoxAction on the same newBox state.
    if (newBox.value) AlertDialog(
        onDismissRequest = CloseNewBoxAction(newBox), shape = Shape2, containerColor = C.sheet,
        title = { Text("Start a box", style = T.h3) },
        text = { Field("Box name", title.value, TitleChangeAction(title), placeholder = "Hamra, week 12") },
        confirmButton = { Btn("Start box", onClick = CreateBoxAction(scope, newBox, s, title, board, err)) },
        dismissButton = { TextButton(onClick = CloseNewBoxAction(newBox)) { Text("Cancel", color = C.muted) } },
    )
    // The pair is split into the box and its target status, and the dialog stays up while shipStep
    // is non-null.
    shipStep.value?.let { (x, step) ->
        AlertDialog(
            onDismissRequest = ShipStepClearAction(shipStep), shape = Shape2, containerColor = C.sheet,
            title = { Text("${x.title}: $step", style = T.h3) },
            text = {
                Field("Shein order number", ref.value, ShipRefChangeAction(ref), placeholder = "GSH12345678",
                    help = "Carts that are ready move with the box; the others stay and are listed.")
            },
            confirmButton = { Btn("Move box", onClick = ShipStepAdvanceAction(scope, shipStep, s, x, step, ref, board, err)) },
            dismissButton = { TextButton(onClick = ShipStepClearAction(shipStep)) { Text("Cancel", color = C.muted) } },
        )
    }
}

// One cart on the agent panel; opens the agent's view of it.
@Composable
private fun CartRow(s: AppState, r: Request) {
    // The whole row opens AgentDetail for this cart's id. The second line drops blank parts and
    // shows the final total, or "about" plus the estimate while no final total is set.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(Shape2).background(C.sheet).border(1.dp, C.rule, Shape2)
            .clickable { s.go(Screen.AgentDetail(r.id)) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.code, style = T.h3); Spacer(Modifier.width(8.dp)); StatusStamp(r)
            }
            Spacer(Modifier.height(4.dp))
            Text(listOf(r.name, r.city, r.finalTotal?.let { money(it) } ?: "about " + money(r.estimate))
                .filter { it.isNotBlank() }.joinToString(" · "), style = T.small)
        }
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = C.ink)
    }
}

// A titled card holding one of the actions open on a request.
@Composable
private fun Step(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The leading 16 dp gap keeps stacked steps apart without the caller adding spacers.
    Spacer(Modifier.height(16.dp))
    SheetBox { Text(title, style = T.h3); Spacer(Modifier.height(10.dp)); content() }
}

/**
 * Loads one request by id on each refreshTick and shows its details. After that comes one Step
 * card for each action name in q.can, so the server decides which controls appear, followed by the
 * flag form and the progress timeline. The input for each form lives in remembered state here, so
 * typed text survives recomposition while the screen stays open.
 */
@Composable
fun AgentDetailScreen(s: AppState, id: Int) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val r = remember { mutableStateOf<Request?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    // boxId and shipBoxId start at 0 until a box is tapped. The text under the accept choices
    // covers the case where no box is picked.
    val boxId = remember { mutableIntStateOf(0) }
    val shipBoxId = remember { mutableIntStateOf(0) }
    val total = remember { mutableStateOf("") }
    val showFlag = remember { mutableStateOf(false) }
    val flagType = remember { mutableStateOf("price") }
    val flagDetail = remember { mutableStateOf("") }
    val flagTotal = remember { mutableStateOf("") }
    val sheinRef = remember { mutableStateOf("") }
    // Unlike the board, a failed reload keeps the last request shown under the error.
    LaunchedEffect(s.refreshTick) {
        try {
            r.value = Request(s.api.obj("GET", "/agent/requests/$id"))
            err.value = null
        } catch (e: ApiError) {
            err.value = e.message
        }
    }
    val q = r.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead(q?.code ?: "Cart", q?.let { listOf(it.name, it.city).filter(String::isNotBlank).joinToString(" · ") })
        Column(Modifier.padding(20.dp)) {
            ErrorBox(err.value)
            if (q == null) { if (err.value == null) Loading(); return@Column }
            SheetBox {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("STATUS", style = T.label, modifier = Modifier.weight(1f)); StatusStamp(q)
                }
                Spacer(Modifier.height(8.dp))
                KV("Buyer", q.name); KV("Area", q.city); KV("Phone", q.phone)
                KV("Items", q.itemCount.toString()); KV("Estimate", money(q.estimate))
                KV("Final total", q.finalTotal?.let { money(it) } ?: "Not set yet")
                KV("Payment", q.payLabel)
                q.shipment?.let { KV("Box", it.title) }
                // The Shein ref is read straight from the raw JSON and shown only when it is not
                // blank.
                q.raw.optString("shein_ref").ifBlank { null }?.let { KV("Shein ref", it) }
                if (q.note.isNotBlank()) KV("Note", q.note)
                Spacer(Modifier.height(10.dp))
                Btn("WhatsApp the buyer", Modifier.fillMaxWidth(), kind = BtnKind.Line, onClick = OpenWhatsAppAction(ctx, q))
                Spacer(Modifier.height(10.dp))
                Btn("Open the cart on Shein", Modifier.fillMaxWidth(), kind = BtnKind.Line, onClick = OpenCartLinkAction(ctx, q))
            }
            q.flag?.let { f ->
                Step("Waiting for the buyer") {
                    Text("${f.label}: ${f.detail}", style = T.body)
                    f.newTotal?.let { Text("New total ${money(it)}", style = T.small) }
                }
            }
            // Box choices come from the board cached by AgentScreen, limited to open boxes. If the
            // board has never loaded, this list is empty and only the help text shows.
            val boxes = BoardCache.board?.shipments.orEmpty().filter { it.status == "open" }
            if ("accept" in q.can) Step("Take this cart") {
                val pick = SetBoxIdAction(boxId)
                // A choice shows as picked when its id equals boxId.
                boxes.forEach { x -> Choice(boxId.intValue == x.id, x.title, "${x.carts} carts · ${money(x.total)}") { pick(x.id) } }
                Text("With no box picked, the cart joins your newest open box.", style = T.small)
                Spacer(Modifier.height(10.dp))
                Btn("Accept cart", Modifier.fillMaxWidth(), busy = busy.value == "accept", onClick = AcceptAction(boxId, scope, busy, s, id, r))
            }
            if ("set_total" in q.can) Step("Confirm the final total") {
                Field("Final total (USD)", total.value, SetTotalAction(total), placeholder = money(q.estimate).drop(1),
                    help = "Check prices and stock on Shein first. The buyer pays this amount.", keyboard = KeyboardType.Decimal)
                Btn("Confirm total", Modifier.fillMaxWidth(), busy = busy.value == "set_total",
                    onClick = SubmitTotalAction(total, scope, busy, s, id, r))
            }
            // The box the cart is already in is left out. With q.shipment null every open box
            // stays, and the step hides when none remain.
            val others = boxes.filter { it.id != q.shipment?.id }
            if ("assign_shipment" in q.can && others.isNotEmpty()) Step("Move to another box") {
                val pick = SetShipmentBoxIdAction(shipBoxId)
                others.forEach { x -> Choice(shipBoxId.intValue == x.id, x.title, "${x.carts} carts · ${money(x.total)}") { pick(x.id) } }
                Btn("Move to box", Modifier.fillMaxWidth(), kind = BtnKind.Line, busy = busy.value == "assign_shipment",
                    onClick = AssignShipmentAction(shipBoxId, scope, busy, s, id, r))
            }
            if ("mark_ordered" in q.can) Step("Order it on Shein") {
                Field("Shein order number", sheinRef.value, SetSheinRefAction(sheinRef), placeholder = "GSH12345678")
                Btn("Mark ordered", Modifier.fillMaxWidth(), busy = busy.value == "mark_ordered",
                    onClick = MarkOrderedAction(sheinRef, scope, busy, s, id, r))
            }
            if ("mark_shipped" in q.can) Step("Shein shipped it?") {
                Btn("Mark shipped", Modifier.fillMaxWidth(), busy = busy.value == "mark_shipped", onClick = AgentDetailMarkShipped(scope, busy, s, id, r))
            }
            if ("mark_arrived" in q.can) Step("Did it arrive?") {
                Btn("Mark arrived", Modifier.fillMaxWidth(), busy = busy.value == "mark_arrived", onClick = MarkArrivedAction(scope, busy, s, id, r))
            }
            if ("mark_delivered" in q.can) Step("Handed to the buyer?") {
                Btn("Mark delivered", Modifier.fillMaxWidth(), busy = busy.value == "mark_delivered", onClick = MarkDeliveredAction(scope, busy, s, id, r))
            }
            // The Flag a problem button toggles the form under it. The form composes only while
            // showFlag is true, and its fields keep their text while it is hidden.
            if ("flag" in q.can) {
                Spacer(Modifier.height(16.dp))
                Btn("Flag a problem", Modifier.fillMaxWidth(), kind = BtnKind.Danger, onClick = ToggleShowFlagAction(showFlag))
                if (showFlag.value) Step("Tell the buyer") {
                    // Each flag type gets a choice with an empty second line, picked when flagType
                    // equals its key.
                    FLAG_TYPES.forEach { (k, label) -> Choice(flagType.value == k, label, "", SetFlagTypeAction(k, flagType)) }
                    Field("What is wrong", flagDetail.value, SetFlagDetailAction(flagDetail), placeholder = "The dress in M is sold out", lines = 3)
                    Field("New total (optional)", flagTotal.value, SetFlagTotalAction(flagTotal), keyboard = KeyboardType.Decimal)
                    Btn("Send to buyer", Modifier.fillMaxWidth(), busy = busy.value == "flag",
                        onClick = SendFlagAction(flagType, flagDetail, flagTotal, scope, busy, s, id, r))
                }
            }
            // Progress shows whatever q.can holds.
            Step("Progress") { Timeline(q) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
