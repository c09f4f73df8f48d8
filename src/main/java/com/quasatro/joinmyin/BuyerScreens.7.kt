package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

// The Agents screen loads the agents from the API and lists each one with its details
// and send-cart action, or shows a loading or empty state.
@Composable
fun AgentsScreen(s: AppState) {
    // Null means the request is still running. An empty list means it finished with no agents or
    // failed, so the screen can tell loading apart from empty.
    val agents = remember { mutableStateOf<List<Agent>?>(null) }
    // The Unit key runs this load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure while loading or parsing leaves an empty list
        agents.value = runCatching {
            val arr = s.api.call("GET", "/agents") as JSONArray
            (0 until arr.length()).map { Agent(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead(eyebrow = "Agents", title = "Local people who pool Shein carts and hand you your bag.")
        Column(Modifier.padding(20.dp)) {
            val list = agents.value
            if (list == null) Loading()
            else if (list.isEmpty()) {
                Empty(
                    title = "The first agents are joining now",
                    body = "Send your cart anyway. The first agent available takes it.",
                    action = { Btn("Send my cart", onClick = { sendCartAnyway(s) }) },
                )
            } else list.forEach { a ->
                SheetBox(Modifier.padding(bottom = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(48.dp).background(C.teal, CircleShape), contentAlignment = Alignment.Center) {
                            // take(1) gives an empty string for an empty name instead of throwing.
                            Text(a.name.take(1), style = T.h2.copy(color = Color.White, fontSize = 22.sp))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(a.name, style = T.h3)
                            // The city is dropped when blank, so no stray separator appears. For
                            // example, rating 4.66 from 12 ratings in "City" gives "City · rated
                            // 4.7 of 5 by 12".
                            val details = listOf(
                                a.city,
                                if (a.ratingCount > 0) "rated ${"%.1f".format(a.rating)} of 5 by ${a.ratingCount}" else "new agent",
                            ).filter { it.isNotBlank() }.joinToString(" · ")
                            Text(details, style = T.small)
                        }
                    }
                    if (a.bio.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(a.bio, style = T.body) }
                    // Copying box into a local lets the null check smart-cast it.
                    val b = a.box
                    if (b != null) {
                        Spacer(Modifier.height(10.dp))
                        FillBar(b.total, b.threshold, height = 14, showLabel = false)
                        Text("Current box ${b.percent}% to free shipping", style = T.small)
                    }
                    Spacer(Modifier.height(12.dp))
                    // substringBefore returns the whole name when it has no space.
                    Btn("Send my cart to ${a.name.substringBefore(' ')}", kind = BtnKind.Line, onClick = { sendCartTo(s, a) })
                }
            }
        }
    }
}
