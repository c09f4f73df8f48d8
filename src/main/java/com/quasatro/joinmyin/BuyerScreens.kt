/*
 * Builds the buyer-side screens: a home page that starts a cart request, step validation and
 * submission for a new request, the list of sent carts, a status timeline and the agents list.
 * Screens hold their values in Compose state. RequestsScreen and AgentsScreen load data in a
 * LaunchedEffect and show Loading while their list is still null. newRequestScreenCheck validates
 * one step's fields at a time. newRequestSubmit sends every field in one call, records guest
 * access when signed out, and moves step back to the step the server rejected.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import android.util.Patterns
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.State

/**
 * Sends the whole form as one POST to /requests and reports back only through the passed states:
 * done gets the created Request and err gets the server message. The estimate is sent as a string
 * with commas turned into dots, so "12,50" goes out as "12.50". Only ApiError is caught. Any other
 * exception leaves this function, but finally still clears busy.
 */
suspend fun newRequestSubmit(
    s: AppState,
    link: MutableState<String>,
    total: MutableState<String>,
    items: MutableState<String>,
    note: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    city: MutableState<String>,
    email: MutableState<String>,
    agentId: MutableIntState,
    pay: MutableState<String>,
    done: MutableState<Request?>,
    err: MutableState<String?>,
    step: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        val body = JSONObject()
            .put("cart_link", link.value.trim())
            .put("estimate", total.value.replace(",", "."))
            .put("item_count", items.value)
            .put("note", note.value)
            .put("name", name.value)
            .put("phone", phone.value)
            .put("city", city.value)
            .put("email", email.value)
            .put("agent_id", agentId.intValue)
            .put("pay_method", pay.value)
        val r = Request(s.api.obj("POST", "/requests", body))
        // A signed-out user has no account to hold the request, so its code and access key go to
        // addGuest. RequestsScreen later reads guest entries back through guestRequests.
        if (!s.api.loggedIn) s.api.addGuest(r.code, r.accessKey)
        done.value = r
    } catch (e: ApiError) {
        err.value = e.message
        // Jump back to the step whose field the server rejected.
        step.intValue = when (e.code) {
            "bad_link", "bad_total" -> 0
            "no_name", "bad_phone", "bad_email" -> 1
            else -> step.intValue
        }
    } finally {
        // Runs after success, a handled error or an unexpected exception alike, so the form never
        // stays locked.
        busy.value = false
    }
}

// ----------------------------------------------------------------- Home -----

@Composable
fun HomeScreen(s: AppState) {
    val ctx = LocalContext.current
    val linkInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    // Starts at 139.9 so the free-shipping text below has a figure before /config answers. The
    // figure stays if that call fails.
    val threshold = remember { mutableDoubleStateOf(139.9) }

    // Load the free-shipping threshold, then prefill a Shein link found on the clipboard.
    LaunchedEffect(Unit) {
        // runCatching swallows network and parse failures. A reply without threshold also yields
        // 139.9 through the optDouble default.
        runCatching { s.api.obj("GET", "/config").optDouble("threshold", 139.9).also { threshold.doubleValue = it } }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A failed clipboard read, an empty clip or a non-text item all give null, and the prefill
        // is then skipped.
        val clip = runCatching { cm.primaryClip?.getItemAt(0)?.text?.toString() }.getOrNull()
        // The field must still be empty because the user may have typed while /config was loading.
        // Checking it keeps their input from being overwritten.
        if (clip != null && clip.contains("shein", ignoreCase = true) && linkInput.value.isEmpty()) {
            // Takes the first http or https URL, up to the next whitespace, out of the shared
            // text. Text with no URL writes an empty string, which leaves the field as it was.
            linkInput.value = Regex("""https?://\S+""").find(clip)?.value ?: ""
        }
    }

    // The page scrolls as one column: brand strip, hero with the link field, the route of steps,
    // then the tracking box and the agent buttons.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Brand strip.
        Box(
            Modifier
                .fillMaxWidth()
                .background(C.sheet)
                .padding(start = 8.dp, top = 6.dp, bottom = 2.dp)
        ) {
            Image(painter = painterResource(R.drawable.logo), contentDescription = "JoinMyIn", Modifier.height(72.dp))
        }

        // Hero
        Column(
            Modifier
                .fillMaxWidth()
                .container()
                .padding(horizontal = 20.dp, vertical = 26.dp)
        ) {
            // Only the second phrase gets its own colour span; the rest keeps the white display
            // colour.
            Text(
                buildAnnotatedString {
                    append("Join your cart with others. ")
                    withStyle(SpanStyle(color = Color(0xFFFFD2AD))) { append("Ship free.") }
                },
                style = T.display.copy(color = Color.White),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Share your Shein cart link. A local agent pools it with others, and we hold your money until your bag arrives.",
                style = T.body.copy(color = C.onCobalt),
            )
            Spacer(Modifier.height(18.dp))

            // The white rounded panel frames the link field and its button as one input on the
            // hero background.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(6.dp),
            ) {
                // Borders are transparent because the surrounding white panel already frames the
                // field.
                OutlinedTextField(
                    linkInput.value, { linkInput.value = it },
                    Modifier.fillMaxWidth(),
                    textStyle = T.body,
                    placeholder = { Text("Paste your Shein cart link") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent),
                )
                // The link is only trimmed here. newRequestScreenCheck holds the rule for what
                // counts as a cart link.
                Btn("Send to an agent", Modifier.fillMaxWidth()) { s.go(Screen.NewRequest(linkInput.value.trim())) }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Shield, null, Modifier.size(16.dp), tint = C.onCobalt2)
                Spacer(Modifier.width(6.dp))
                Text("Tip: in the Shein app, share your bag and pick JoinMyIn.", style = T.small.copy(color = C.onCobalt2))
            }
        }

        // How it works
        Column(Modifier.padding(20.dp)) {
            Text("From your cart to your hands", style = T.h2)
            Spacer(Modifier.height(14.dp))

            // Five steps in order. Only the payment step sets money, so it is drawn orange. Only
            // the last step sets last, so no connector hangs below it.
            Route(Icons.Outlined.Link, "Share your Shein cart", "Build your bag on Shein, tap Share, paste the link.")
            Route(Icons.Outlined.Handshake, "An agent confirms the total", "Prices and stock are checked before you pay.")
            Route(Icons.Outlined.AccountBalanceWallet, "You pay, we hold it", "Pay by Whish. JoinMyIn keeps the money, not the agent.", true)
            // Reads threshold, so this text redraws when /config returns a different figure.
            Route(Icons.Outlined.LocalShipping, "One order ships", "Your cart joins others until the box reaches free shipping (${money(threshold.doubleValue)}).")
            Route(Icons.Outlined.Check, "You confirm, agent gets paid", "Tap \"I got my items\" and the agent is paid.", false, true)

            Spacer(Modifier.height(18.dp))
            // Track an existing order
            SheetBox {
                Text("Already sent a cart?", style = T.h3)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // HomeUpperCase(codeInput) is passed as this field's value-change handler.
                    // HomeOpenDetail gets the same codeInput state for the Track button.
                    OutlinedTextField(
                        codeInput.value, HomeUpperCase(codeInput),
                        Modifier.weight(1f),
                        textStyle = T.body,
                        placeholder = { Text("Order code") },
                        singleLine = true,
                        shape = Shape2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = C.cobalt, unfocusedBorderColor = C.ruleStrong,
                            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    Btn("Track", kind = BtnKind.Cobalt, onClick = HomeOpenDetail(s, codeInput))
                }
            }
            Spacer(Modifier.height(14.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Btn("Find an agent", Modifier.weight(1f), kind = BtnKind.Line) { s.go(Screen.Agents) }
                Btn("Become an agent", Modifier.weight(1f), kind = BtnKind.Line) {
                    // Signed-in users go straight to Apply; signed-out users get the Account
                    // screen instead.
                    s.go(if (s.api.loggedIn) Screen.Apply else Screen.Account)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one step: a 46 dp circled icon with a 2 dp line under it, and title and text beside it.
 * The row's IntrinsicSize.Min height gives the weighted line a bounded height to fill, so it
 * stretches to the text column and consecutive steps look joined. money switches fill and border
 * to orange with an ink icon.
 */
@Composable
private fun Route(icon: ImageVector, title: String, text: String, money: Boolean = false, last: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(46.dp).background(if (money) C.orange else C.sheet, CircleShape).border(3.dp, if (money) C.orange else C.teal, CircleShape),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = if (money) C.ink else C.tealDeep, modifier = Modifier.size(21.dp)) }
            // Connector line down to the next step, omitted after the last one
            if (!last) Box(modifier = Modifier.width(2.dp).weight(1f).background(C.ruleStrong))
        }
        Spacer(Modifier.width(14.dp))
        // The bottom padding sits inside the text column, so it adds to the row height the
        // connector fills and leaves the gap between steps bridged.
        Column(modifier = Modifier.padding(bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = T.h3)
            Text(text, style = T.small)
        }
    }
}

// Readers and writers for the state held by the new request form.
private fun readStep(state: MutableIntState): Int { return state.intValue }

private fun readCartLink(state: MutableState<String>): String { return state.value }

private fun readCartTotal(state: MutableState<String>): String { return state.value }

private fun readCartDetails(state: MutableState<String>): String { return state.value }

private fun readCartNotes(state: MutableState<String>): String { return state.value }

private fun readName(state: MutableState<String>): String { return state.value }

private fun readPhone(state: MutableState<String>): String { return state.value }

private fun readContactExtra(state: MutableState<String>): String { return state.value }

private fun readEmail(state: MutableState<String>): String { return state.value }

private fun readSelectedIndex(state: MutableIntState): Int { return state.intValue }

private fun readSelectionText(state: MutableState<String>): String { return state.value }

private fun readAgents(state: MutableState<List<Agent>>): List<Agent> {  return state.value }

private fun readBusy(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readError(state: MutableState<String?>): String? { return state.value }

private fun readDone(state: MutableState<Boolean>): Boolean { return state.value }

private fun setDone(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readRequest(state: MutableState<Request>): Request { return state.value }

fun readCode(state: MutableState<String>): String { return state.value }

fun writeCode(state: MutableState<String>, v: String) { state.value = v }

// Validates the fields of the current wizard step; on failure sets the error message and returns false.
fun newRequestScreenCheck(error: MutableState<String?>, step: MutableIntState, cartLink: MutableState<String>, cartTotal: MutableState<String>, name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>
): Boolean {
    // The error is cleared first so a step that now passes shows no stale message. Steps other
    // than 0 and 1 fall through to true.
    error.value = null
    when (readStep(step)) {
        0 -> {
            val link = readCartLink(cartLink)
            // The link passes if it contains shein in any letter case, or the exact text
            // onelink.me. The second test is case-sensitive.
            if (!link.contains("shein", ignoreCase = true) && !link.contains("onelink.me")) {
                error.value = "Paste the share link of your Shein cart. In the Shein app open your bag, tap Share, then Copy link."
                return false
            }
            // A comma counts as the decimal mark, so 12,50 reads as 12.5 and passes. Empty or
            // non-numeric text becomes 0.0 and fails, as do zero and negative totals.
            if ((readCartTotal(cartTotal).replace(",", ".").toDoubleOrNull() ?: 0.0) <= 0.0) {
                error.value = "Enter the cart total in USD, as shown in your Shein bag."
                return false
            }
        }
        1 -> {
            if (readName(name).isBlank()) {
                error.value = "Add your name."
                return false
            }
            // After trimming, allows one optional leading plus, then 7 to 20 digits, spaces,
            // parentheses or hyphens. The sample number in the message has 14 such characters
            // after its plus and passes, while 12345 has only 5 and fails.
            if (!readPhone(phone).trim().matches(Regex("^\\+?[0-9 ()-]{7,20}$"))) {
                error.value = "Add a phone number your agent can reach, like +961 70 123 456."
                return false
            }
            // Uses Android's Patterns.EMAIL_ADDRESS on the trimmed text, so leading or trailing
            // spaces are not an error.
            if (!Patterns.EMAIL_ADDRESS.matcher(readEmail(email).trim()).matches()) {
                error.value = "Add a valid email. Your tracking code goes there."
                return false
            }
        }
    }
    return true
}

/**
 * Draws one option as a selectable card. clip comes before background and selectable, so the fill
 * and the touch ripple keep the Shape2 corners, and the bottom padding stays outside the card. The
 * whole row handles the click, so the RadioButton gets a null onClick and only mirrors the state.
 * Selection thickens the border from 1.5 to 2 dp and tints the background. A blank sub line is
 * left out.
 */
@Composable
fun Choice(selected: Boolean, title: String, sub: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(Shape2)
            .background(if (selected) Color(0xFFF3F6FD) else Color.White)
            .border(if (selected) 2.dp else 1.5.dp, if (selected) C.cobalt else C.ruleStrong, Shape2)
            .selectable(selected = selected, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = C.cobalt))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, style = T.body.copy(fontWeight = FontWeight.Bold))
            if (sub.isNotBlank()) Text(sub, style = T.small)
        }
    }
}

/**
 * Lists the user's carts, newest first: account carts when signed in, plus guest carts not already
 * in that list. reqs starts as null so Loading shows until the first load ends. An ApiError sets
 * an empty list, and the message shows above it.
 */
@Composable fun RequestsScreen(s: AppState) {
  val reqs = remember { mutableStateOf<List<Request>?>(null) }
  val err = remember { mutableStateOf<String?>(null) }
  // Reload when the refresh tick or the sign-in state changes.
  LaunchedEffect(s.refreshTick, s.api.loggedIn) {
    try {
      // Clearing at the start of each reload drops a message left by an earlier failed attempt.
      err.value = null
      // List my carts only when signed in.
      val mine = if (s.api.loggedIn) {
        val arr = s.api.arr("/requests")
        (0 until arr.length()).map { Request(arr.getJSONObject(it)) }
      } else emptyList()

      // Also fetch guest carts that are not already listed, each one by its code;
      // a cart that fails to load is skipped.
      val knownCodes = mine.map { it.code }.toSet()
      // Guest codes already in the account list are skipped, so a cart known both ways appears
      // once. Each remaining code costs one separate request call.
      val guestExtra = s.api.guestRequests()
        .filter { (code, _) -> code !in knownCodes }
        .mapNotNull { (code, _) ->
          runCatching { s.api.request(code) }.getOrNull()
        }

      // Both sources are merged before sorting by createdAt, highest first, so the order does not
      // depend on where a cart came from.
      reqs.value = (mine + guestExtra).sortedByDescending { it.createdAt }
    } catch (e: ApiError) { err.value = e.message; reqs.value = emptyList() }
  }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    PageHead("My carts", "Every Shein cart you sent, and where it is now.")
    Column(Modifier.padding(20.dp)) {
      ErrorBox(err.value)
      val list = reqs.value
      // null means the load has not finished. An empty list, after success or after an error,
      // shows the empty state with a button to start a cart.
      if (list == null) Loading()
      else if (list.isEmpty()) Empty("No carts yet", "Paste a Shein cart link and an agent takes it from there."
        ) { Btn("Send your first cart") { RequestsScreenGoNewRequest(s)() } }
      else list.forEach { r ->
        val total = r.finalTotal?.let { money(it) } ?: "about " + money(r.estimate)
        // Each row shows the final total once set, otherwise the estimate with about in front,
        // then the agent name or no agent yet.
        val agent = r.agent?.name ?: "no agent yet"
        // The whole card is clickable and opens the detail screen by the request's code.
        Row(
          Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(Shape2)
            .background(C.sheet).border(1.dp, C.rule, Shape2)
            .clickable { s.go(Screen.Detail(r.code)) }.padding(16.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(r.code, style = T.h3); Spacer(Modifier.width(8.dp))
              StatusStamp(r)
            }
            Spacer(Modifier.height(4.dp))
            Text("$total · $agent", style = T.small)
            // Only requests whose can list contains pay get the extra bold warning line.
            if (r.can.contains("pay")) {
              Spacer(Modifier.height(6.dp))
              Text("Ready to pay", style = T.small.copy(color = C.warn, fontWeight = FontWeight.Bold))
            }
          }
          Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = C.ink)
        }
      }
      // When signed out, offer a way to sign in.
      if (!s.api.loggedIn) {
        Spacer(Modifier.height(10.dp))
        Text("Sign in to see carts you sent from the website too.", style = T.small)
        Spacer(Modifier.height(8.dp))
        Btn("Sign in", kind = BtnKind.Line) { s.switchTab(Screen.Account) }
      }
    }
  }
}

/**
 * Draws the stations as a vertical list, each with a dot and a connector. curIdx is the station
 * whose key equals the status. Stations before it are done and it is current, except that
 * completed marks it done too. Cancelled marks nothing, and so does an unknown status, which gives
 * index -1. For example, with the status at index 2, stations 0 and 1 are teal, 2 is orange and
 * bold, and later ones are grey.
 */
@Composable
fun Timeline(r: Request) {
    // Match stations by status key. The action_required state is shown on the "accepted" station.
    val keys = r.stations.map { it.key }
    var curIdx = keys.indexOf(r.status)
    // The override runs after the lookup, so action_required shows on accepted even if it has a
    // station of its own. It gives -1 when there is no accepted station.
    if (r.status == "action_required") curIdx = keys.indexOf("accepted")
    Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
        r.stations.forEachIndexed { i, s ->
            val done = r.status != "cancelled" && (i < curIdx || (i == curIdx && r.status=="completed"))
            val current = r.status != "cancelled" && i == curIdx && r.status != "completed"
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) {
                Column(horizontalAlignment=Alignment.CenterHorizontally, modifier=Modifier) {
                    Box(Modifier.size(22.dp).background(
                        if (done) C.teal else if (current) C.orange else C.sheet, CircleShape
                    ).border(2.5.dp, if (done) C.teal else if (current) C.orange else C.ruleStrong, CircleShape))

                    // The line below a done station is teal, so the segment leading into the
                    // current station is coloured. The last station gets no line.
                    if (i < r.stations.lastIndex) Box(Modifier.width(2.dp).weight(1f).background(if (done) C.teal else C.ruleStrong))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    s.label,
                    modifier=Modifier.padding(bottom=14.dp),
                    style=T.body.copy(
                        color=if (done||current) C.ink else C.muted,
                        fontWeight=if (current) FontWeight.Bold else FontWeight.Normal
                    )
                )
            }
        }
    }
}

// The Agents screen loads the agents from the API and lists each one with its details
// and send-cart action, or shows a loading or empty state.
@Composable
fun AgentsScreen(s: AppState) {
    // null until the load ends, so Loading shows first and an empty result shows the empty state
    // instead.
    val agents = remember { mutableStateOf<List<Agent>?>(null) }
    LaunchedEffect(Unit) {
        // Any failure while loading or parsing leaves an empty list
        agents.value = runCatching {
            val arr = s.api.arr("/agents")
            (0 until arr.length()).map { Agent(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead(title = "Agents", lead = "Local people who pool Shein carts and hand you your bag.")
        Column(Modifier.padding(20.dp)) {
            val list = agents.value
            if (list == null) Loading()
            else if (list.isEmpty()) {
                Empty(
                    title = "The first agents are joining now",
                    text = "Send your cart anyway. The first agent available takes it.",
                    action = { Btn("Send my cart", onClick = AgentsScreenNewRequest(s)) },
                )
            } else list.forEach { a ->
                SheetBox(Modifier.padding(bottom = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(48.dp).background(C.teal, CircleShape), contentAlignment = Alignment.Center) {
                            // The avatar shows the first character of the name; an empty name
                            // leaves the circle blank.
                            Text(a.name.take(1), style = T.h2.copy(color = Color.White, fontSize = 22.sp))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(a.name, style = T.h3)
                            // City and rating are joined with a middle dot, and a blank city is
                            // dropped. A rating of 4.66 shows as 4.7, and an agent with no ratings
                            // shows new agent.
                            val details = listOf(
                                a.city,
                                if (a.ratingCount > 0) "rated ${"%.1f".format(a.rating)} of 5 by ${a.ratingCount}" else "new agent",
                            ).filter { it.isNotBlank() }.joinToString(" · ")
                            Text(details, style = T.small)
                        }
                    }
                    if (a.bio.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(a.bio, style = T.body) }
                    // The fill bar and percentage appear only when the agent has a current box.
                    val b = a.box
                    if (b != null) {
                        Spacer(Modifier.height(10.dp))
                        FillBar(b.total, b.threshold, height = 14, showLine = false)
                        Text("Current box ${b.percent}% to free shipping", style = T.small)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The button names the agent by the text before the first space, or by the
                    // whole name when it has no space.
                    Btn("Send my cart to ${a.name.substringBefore(' ')}", kind = BtnKind.Line, onClick = AgentsScreenOpenAgent(s, a))
                }
            }
        }
    }
}

// Small top-level helpers that read or write the Compose state values used by the buyer screens.

private fun readAgents(state: State<List<Agent>>): List<Agent> = state.value
private fun setHomeText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setHomeText2(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Writes doubleValue on a MutableDoubleState, so the Double is stored without boxing.
 */
private fun setHomeAmount(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun setNewRequestText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText2(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText3(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText4(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText5(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText6(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText7(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText8(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText9(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNewRequestText10(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Index setters write intValue on a MutableIntState, storing the Int without boxing.
 */
private fun setNewRequestIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewRequestIndex2(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewRequestAgents(state: MutableState<List<Agent>>, value: List<Agent>) { state.value = value }
private fun setNewRequestResult(state: MutableState<Request?>, value: Request?) { state.value = value }
private fun setRequestsList(state: MutableState<List<Request>>, value: List<Request>) { state.value = value }
private fun setRequestsText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDetailRequest(state: MutableState<Request?>, value: Request?) { state.value = value }
private fun setDetailText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDetailText2(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDetailAction(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) { state.value = value }
private fun setDetailText3(state: MutableState<String?>, value: String?) { state.value = value }
private fun setAgentsList(state: MutableState<List<Agent>>, value: List<Agent>) { state.value = value }
