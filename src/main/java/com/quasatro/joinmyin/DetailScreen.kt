/*
 * Builds the buyer's view of one cart, looked up by its ref string: the status, pay and receive
 * buttons, an answer to an agent's flag, totals, box progress, a timeline and the event log.
 * detailAct runs a buyer action through s.api.action. Its result is either a String, opened as a
 * URL, or an updated Request that replaces the one shown. Two dialogs hang off screen state:
 * confirm holds a question and the action to run on yes, and askLink opens a field for a new cart
 * link kept in nl.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs a buyer action on request ref: busy names the running action; a pay_url that comes back opens
// in the browser, a Request replaces the one shown, an ApiError becomes the toast.
fun detailAct(scope: CoroutineScope, busy: MutableState<String?>, s: AppState, ref: String, ctx: Context,
              r: MutableState<Request?>, action: String, body: JSONObject = JSONObject()) {
    // Busy is set before the launch so the button shows as busy at once. The finally block clears
    // it after success or an ApiError.
    busy.value = action
    scope.launch {
        try {
            // A String result opens as a URL and a Request replaces the shown one. A result of any
            // other type changes nothing on screen.
            when (val res = s.api.action(ref, action, body)) {
                is String -> openUrl(ctx, res)
                is Request -> r.value = res
            }
        } catch (e: ApiError) {
            s.toast = e.message
        } finally {
            busy.value = null
        }
    }
}

// Readers and writers for the state held by the request detail screen.
fun setConfirm(state: MutableState<Pair<String, () -> Unit>?>, v: Pair<String, () -> Unit>?) { state.value = v }
fun setAskLink(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun readNewLink(state: MutableState<String>): String { return state.value }
fun writeNewLink(state: MutableState<String>, v: String) { state.value = v }

@Composable
fun DetailScreen(s: AppState, ref: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val r = remember { mutableStateOf<Request?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    // Holds a question and the action to run if the buyer says yes; null hides the dialog.
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val askLink = remember { mutableStateOf(false) }
    // Holds the new cart link typed in the askLink dialog.
    val nl = remember { mutableStateOf("") }
    // Loads on open and again on every return to the app (from Whish, say); a failed reload keeps
    // the cart already shown under the server's message.
    LaunchedEffect(s.refreshTick) {
        try { r.value = s.api.request(ref); err.value = null } catch (e: ApiError) { err.value = e.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Your cart", "Where it is, what it costs, and what is up to you.")
        Column(Modifier.padding(20.dp)) {
            ErrorBox(err.value)
            val q = r.value
            // return@Column ends only this inner column, so the dialogs below still compose.
            if (q == null) { if (err.value == null) Loading(); return@Column }
            val b = busy.value
            Text("Tracking code", style = T.small)
            Text(q.code, style = T.code)
            Spacer(Modifier.height(6.dp))
            StatusStamp(q)
            Spacer(Modifier.height(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each button shows only when its action name is in q.can. b is read once per
                // composition and marks the running action's button as busy.
                if ("pay" in q.can) Btn("Pay ${money(q.amount)} with Whish", Modifier.fillMaxWidth(), busy = b == "pay",
                    onClick = DetailPayAction(scope, busy, s, ref, ctx, r))
                if ("confirm_received" in q.can) Btn("I got my items", Modifier.fillMaxWidth(), busy = b == "confirm_received",
                    onClick = DetailConfirmReceived(scope, busy, s, ref, ctx, r))
                val f = q.flag
                if (f != null) SheetBox {
                    Text(f.label, style = T.h3.copy(color = C.warn))
                    if (f.detail.isNotBlank()) Text(f.detail, style = T.body)
                    f.newTotal?.let { KV("New total", money(it)) }
                    // Both answers are the one respond_flag action, so both show its busy state.
                    if ("respond_flag" in q.can) {
                        Spacer(Modifier.height(10.dp))
                        // This button only opens the link dialog; the request itself goes out from
                        // that dialog's Send link button.
                        Btn("Send a new link", Modifier.fillMaxWidth(), busy = b == "respond_flag") { setAskLink(askLink, true) }
                        Spacer(Modifier.height(8.dp))
                        Btn("Cancel instead", Modifier.fillMaxWidth(), kind = BtnKind.Danger, busy = b == "respond_flag",
                            onClick = DetailRespondCancel(scope, busy, s, ref, ctx, r))
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            SheetBox {
                // Until an agent sets the final total, the estimate shows with "about" in front.
                KV("Total", q.finalTotal?.let { money(it) } ?: ("about " + money(q.estimate)))
                KV("Pay by", if (q.payMethod == "cod") "Cash on delivery" else "Whish, held until you get your items")
                KV("Payment", q.payLabel)
                // A cart with no agent shows First available agent.
                KV("Agent", q.agent?.let { listOf(it.name, it.city).filter(String::isNotBlank).joinToString(" · ") } ?: "First available agent")
                if (q.note.isNotBlank()) KV("Note", q.note)
            }
            q.shipment?.let { x ->
                Spacer(Modifier.height(14.dp))
                SheetBox {
                    Text(x.title, style = T.h3)
                    Spacer(Modifier.height(8.dp))
                    FillBar(x.total, x.threshold)
                    Spacer(Modifier.height(6.dp))
                    Text("${money(x.total)} of ${money(x.threshold)} for free shipping · ${x.carts} carts", style = T.small)
                }
            }
            Spacer(Modifier.height(14.dp))
            SheetBox { Timeline(q) }
            if (q.events.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                SheetBox {
                    Text("What happened", style = T.h3)
                    q.events.forEach { e ->
                        Spacer(Modifier.height(8.dp))
                        Text(e.body, style = T.body)
                        // at is cut to its first 16 characters with T turned into a space, so a
                        // time like YYYY-MM-DDThh:mm:ss shows as YYYY-MM-DD hh:mm.
                        Text(e.actor + " · " + e.at.take(16).replace('T', ' '), style = T.small)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // The Shein button shows only when the cart has a link.
            if (q.cartLink.isNotBlank()) Btn("Open the cart on Shein", Modifier.fillMaxWidth(), kind = BtnKind.Line, onClick = DetailOpenCart(ctx, q))
            if ("cancel" in q.can) {
                Spacer(Modifier.height(10.dp))
                // The cancel action also receives confirm, the state that opens the yes/no dialog
                // below.
                Btn("Cancel this cart", Modifier.fillMaxWidth(), kind = BtnKind.Danger, busy = b == "cancel",
                    onClick = DetailCancelPrompt(scope, busy, s, ref, ctx, r, confirm))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog shows while confirm holds a pair, and the pair's question becomes its title.
    confirm.value?.let { (question, action) ->
        AlertDialog(
            onDismissRequest = DetailClearConfirm(confirm),
            shape = Shape2,
            containerColor = C.sheet,
            title = { Text(question, style = T.h3) },
            text = { Text("Your agent stops working on it. This cannot be undone.", style = T.body) },
            confirmButton = { Btn("Yes, cancel", kind = BtnKind.Danger, onClick = DetailRunAndClear(action, confirm)) },
            dismissButton = { TextButton(onClick = DetailClearConfirm(confirm)) { Text("Keep it", style = T.label) } },
        )
    }
    // The dialog shows while askLink is true. Not now and a tap outside get only askLink, so the
    // link typed in nl stays for the next opening.
    if (askLink.value) AlertDialog(
        onDismissRequest = DetailHideAskLink(askLink),
        shape = Shape2,
        containerColor = C.sheet,
        title = { Text("Send a new cart link", style = T.h3) },
        text = {
            Field("New Shein share-cart link", readNewLink(nl), DetailSetNewLink(nl), placeholder = "https://m.shein.com/...",
                help = "Fix the bag in the Shein app, tap Share, then Copy link.", keyboard = KeyboardType.Uri)
        },
        confirmButton = { Btn("Send link", onClick = DetailNewLink(askLink, nl, scope, busy, s, ref, ctx, r)) },
        dismissButton = { TextButton(onClick = DetailHideAskLink(askLink)) { Text("Not now", style = T.label) } },
    )
}
