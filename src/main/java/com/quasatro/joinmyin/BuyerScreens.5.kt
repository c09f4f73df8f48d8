package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONArray

@Composable fun RequestsScreen(s: AppState) {
  // Null means not loaded yet and shows Loading; an empty list means loaded with nothing to show.
  // Reloads keep the previous list on screen until the new one arrives.
  val reqs = remember { mutableStateOf<List<Request>?>(null) }
  val err = remember { mutableStateOf<String?>(null) }
  // Reload when the refresh tick or the sign-in state changes.
  LaunchedEffect(s.refreshTick, s.api.loggedIn) {
    // Only ApiError is caught; it shows the message and sets an empty list, so the page leaves the
    // Loading state.
    try {
      // Clears the previous error so it does not linger after a successful reload.
      err.value = null
      // List my carts only when signed in.
      val mine = if (s.api.loggedIn) {
        val arr = s.api.call("GET", "/requests") as JSONArray
        (0 until arr.length()).map { Request(arr.getJSONObject(it)) }
      } else emptyList()

      // Also fetch guest carts that are not already listed, each one by its code;
      // a cart that fails to load is skipped.
      val knownCodes = mine.map { it.code }.toSet()
      // Only the per-cart fetch is guarded; an ApiError from guestRequests() itself ends the whole
      // load in the catch below.
      val guestExtra = s.api.guestRequests()
        .filter { (code, _) -> code !in knownCodes }
        .mapNotNull { (code, _) ->
          runCatching { s.api.request(code) }.getOrNull()
        }

      // Signed-in and guest carts are merged into one list, newest first by created.
      reqs.value = (mine + guestExtra).sortedByDescending { it.created }
    } catch (e: ApiError) { err.value = e.message; reqs.value = emptyList() }
  }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    PageHead("My carts", "Every Shein cart you sent, and where it is now.")
    Column(Modifier.padding(20.dp)) {
      ErrorBox(err.value)
      val list = reqs.value
      if (list == null) Loading()
      else if (list.isEmpty()) Empty("No carts yet", "Paste a Shein cart link and an agent takes it from there."
        ) { Btn("Send your first cart") { sendFirstCartAction(s) } }
      else list.forEach { r ->
        val total = r.finalTotal?.let { money(it) } ?: "about " + money(r.estimate)
        val agent = r.agent?.name ?: "no agent yet"
        Row(
          Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(shape2)
            .background(C.sheet).border(1.dp, C.rule, shape2)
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
            // A cart is payable only when the server lists "pay" among its allowed actions.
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
