/*
 * A three-step form (cart, contact details, agent and payment) for sending a cart as a new
 * request, ending on a confirmation view with the tracking code. Each field lives in a remembered
 * state holder that is also read through a delegated local. The holders themselves go to
 * newRequestScreenCheck and newRequestSubmit, so those helpers read and write the same state the
 * UI shows. Agents and the cash-on-delivery flag load once on entry. Submission runs in the
 * screen's coroutine scope and fills done, which switches the view.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NewRequestScreen(s: AppState, args: Screen.NewRequest) {
  val scope = rememberCoroutineScope()
  val me = s.me
  // step indexes the stepper and the when below: 0 cart, 1 contact, 2 agent and pay.
  val stepState = remember { mutableIntStateOf(0) }; var step by stepState
  // Seeded from args.link only on first composition, because remember keeps the value even if args
  // changes later.
  val linkState = remember { mutableStateOf(args.link) }; var link by linkState
  val totalState = remember { mutableStateOf("") }; var total by totalState
  val itemsState = remember { mutableStateOf("") }; var items by itemsState
  val noteState = remember { mutableStateOf("") }; var note by noteState
  // Contact fields prefill from the signed-in profile when there is one, and start empty when me
  // is null.
  val nameState = remember { mutableStateOf(me?.optString("name") ?: "") }; var name by nameState
  val phoneState = remember { mutableStateOf(me?.optString("phone") ?: "") }; var phone by phoneState
  val cityState = remember { mutableStateOf(me?.optString("city") ?: "") }; var city by cityState
  val emailState = remember { mutableStateOf(me?.optString("email") ?: "") }; var email by emailState
  // An agentId of 0 is the "First available agent" choice in step 2, so any other value names one
  // agent.
  val agentIdState = remember { mutableIntStateOf(args.agentId) }; var agentId by agentIdState
  val payState = remember { mutableStateOf("escrow") }; var pay by payState
  // agents and allowCod are touched only by this composable, so they need no separately held state
  // object.
  var agents by remember { mutableStateOf<List<Agent>>(emptyList()) }
  var allowCod by remember { mutableStateOf(true) }
  val errState = remember { mutableStateOf<String?>(null) }; var err by errState
  val busyState = remember { mutableStateOf(false) }; var busy by busyState
  val doneState = remember { mutableStateOf<Request?>(null) }; var done by doneState

  // Keyed on Unit, so it runs once per entry into composition. Each call has its own runCatching,
  // so a failed agent list does not skip the config read. On failure the list stays empty and COD
  // stays allowed.
  LaunchedEffect(Unit) {
    runCatching { val a = s.api.arr("/agents"); agents = (0 until a.length()).map { Agent(a.getJSONObject(it)) } }
    // A config without allow_cod also leaves cash on delivery offered.
    runCatching { allowCod = s.api.obj("GET", "/config").optBoolean("allow_cod", true) }
  }

  // Validates the current step; sets err and returns false when something is missing.
  fun check(): Boolean = newRequestScreenCheck(errState, stepState, linkState, totalState, nameState, phoneState, emailState)

  // busy is set before launching so the send button shows busy at once. The helper receives
  // busyState along with every other holder it updates.
  fun submit() {
    busy = true
    scope.launch {
      newRequestSubmit(s, linkState, totalState, itemsState, noteState, nameState, phoneState, cityState, emailState,
        agentIdState, payState, doneState, errState, stepState, busyState)
    }
  }

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    PageHead("Send your cart", "Nothing is paid until your agent confirms the total.")
    Column(Modifier.padding(20.dp)) {
      // Copied to a local so the null check smart-casts, which a delegated property does not
      // allow.
      val d = done
      if (d != null) {
        Text("Cart sent", style = T.h2)
        Spacer(Modifier.height(8.dp))
        Text("Your tracking code", style = T.small)
        Text(d.code, style = T.code)
        Spacer(Modifier.height(8.dp))
        Text("Your agent checks prices and stock and confirms the final total. You get a notice and an email when it is time to pay.", style = T.body)
        Spacer(Modifier.height(16.dp))
        Btn("Open my request", Modifier.fillMaxWidth(), onClick = { s.replace(Screen.Detail(d.code)) })
        // Returning from the inner Column skips the stepper, form and buttons once the request has
        // been sent.
        return@Column
      }
      // Stepper
      Row(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The bar colour shows progress. For example, at step 1, "Cart" is teal (done), "You" is
        // orange (current) and "Agent & pay" uses the rule colour (ahead).
        listOf("Cart", "You", "Agent & pay").forEachIndexed { i, lab ->
          Column(Modifier.weight(1f)) {
            Box(Modifier.fillMaxWidth().height(6.dp).background(
              when {
                i < step -> C.teal
                i == step -> C.orange
                else -> C.rule
              }, Pill,
            ))
            Spacer(Modifier.height(6.dp))
            Text(lab, style = T.label.copy(color = if (i == step) C.ink else C.muted))
          }
        }
      }
      ErrorBox(err)
      when (step) {
        0 -> {
          Field("Shein share-cart link", link, { link = it }, placeholder = "https://m.shein.com/...",
            help = "In the Shein app open your bag, tap Share, then Copy link.", keyboard = KeyboardType.Uri)
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Field("Cart total (USD)", total, { total = it }, Modifier.weight(1f), placeholder = "45.90", keyboard = KeyboardType.Decimal)
            // Non-digits are dropped as typed, so "3a" becomes "3".
            Field("Items", items, { items = it.filter(Char::isDigit) }, Modifier.weight(1f), placeholder = "3", keyboard = KeyboardType.Number)
          }
          Field("Note for your agent (optional)", note, { note = it }, placeholder = "Sizes, colours, swaps if out of stock", lines = 3)
        }
        1 -> {
          Field("Full name", name, { name = it })
          Field("Phone (WhatsApp)", phone, { phone = it }, placeholder = "+961 70 123 456", keyboard = KeyboardType.Phone)
          Field("Area", city, { city = it }, placeholder = "Achrafieh, Beirut")
          Field("Email", email, { email = it }, help = "Your tracking code and payment link go here.", keyboard = KeyboardType.Email)
        }
        2 -> {
          Text("Who takes your cart", style = T.label)
          Spacer(Modifier.height(8.dp))
          Choice(agentId == 0, "First available agent", "Fastest. The first agent free in your area takes it.") { agentId = 0 }
          // Each subtitle joins only the parts present. The city appears unless it is blank, then
          // the rating to one decimal (or "new agent" when unrated), then box fill if the agent
          // has a box. For example, an unrated agent with no city or box shows just "new agent".
          agents.forEach { a ->
            Choice(agentId == a.id, a.name,
              listOfNotNull(a.city.takeUnless { it.isBlank() }, if (a.ratingCount > 0) "rated ${"%.1f".format(a.rating)} of 5" else "new agent", a.box?.let { "box ${it.percent}% full" }).joinToString(" · ")) { agentId = a.id }
          }
          Spacer(Modifier.height(12.dp))
          Text("How you pay", style = T.label)
          Spacer(Modifier.height(8.dp))
          Choice(pay == "escrow", "Whish, held by Basketly", "Pay after the agent confirms the total. The agent is paid only after you confirm you got your items.") { pay = "escrow" }
          // The COD option appears only while the config allows it. Escrow is always offered.
          if (allowCod) Choice(pay == "cod", "Cash on delivery", "Pay the agent in cash when you receive your bag.") { pay = "cod" }
        }
      }
      Spacer(Modifier.height(8.dp))
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Going back clears the error, so a message from a later step does not linger.
        if (step > 0) Btn("Back", kind = BtnKind.Line, onClick = { step -= 1; err = null })
        Spacer(Modifier.weight(1f))
        // Next advances only when check() passes for the current step. On the last step the button
        // submits instead.
        if (step < 2) Btn(if (step == 0) "Next: your details" else "Next: agent & pay") { if (check()) step += 1 }
        else Btn("Send my cart", busy = busy) { submit() }
      }
      // The sign-in hint shows only to signed-out users on the contact step. Tapping it switches
      // to the Account tab.
      if (!s.api.loggedIn && step == 1) {
        Spacer(Modifier.height(14.dp))
        Text("Have an account? Sign in to keep all your requests together.", style = T.small,
          modifier = Modifier.clickable { s.switchTab(Screen.Account) })
      }
      Spacer(Modifier.height(24.dp))
    }
  }
}
