package com.quasatro.joinmyin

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

// ----------------------------------------------------------------- Home -----

@Composable
fun HomeScreen(s: AppState) {
    val ctx = LocalContext.current
    val linkInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    // This default is shown in the route step until /config answers, and it stays if that call
    // fails.
    val threshold = remember { mutableDoubleStateOf(139.9) }

    // Load the free-shipping threshold, then prefill a Shein link found on the clipboard.
    LaunchedEffect(Unit) {
        // Any network or parse failure is swallowed here, so the threshold keeps its default.
        // optDouble also falls back to 139.9 when the key is missing or not numeric, so the two
        // defaults must be changed together.
        runCatching { s.api.obj("GET", "/config").optDouble("threshold", 139.9).also { threshold.doubleValue = it } }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reading the clipboard can fail or yield nothing. Wrapping it means clip is simply null,
        // and the screen still opens with an empty field.
        val clip = runCatching { cm.primaryClip?.getItemAt(0)?.text?.toString() }.getOrNull()
        // The prefill only happens when the clipboard text mentions shein (any case) and the field
        // is still empty. A link the user already typed is never overwritten. The effect is keyed
        // on Unit, so this runs once each time the screen enters composition.
        if (clip != null && clip.contains("shein", ignoreCase = true) && linkInput.value.isEmpty()) {
            // This keeps only the first http or https address, up to the next whitespace, so text
            // around the link is dropped. If the clipboard mentions shein but holds no address,
            // the field is set back to empty.
            linkInput.value = Regex("""https?://\S+""").find(clip)?.value ?: ""
        }
    }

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

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(6.dp),
            ) {
                OutlinedTextField(
                    linkInput.value, { linkInput.value = it },
                    Modifier.fillMaxWidth(),
                    textStyle = T.body,
                    placeholder = { Text("Paste your Shein cart link") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent),
                )
                // Trimming drops spaces or a newline carried in from a paste before the link
                // reaches NewRequest.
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

            Route(Icons.Outlined.Link, "Share your Shein cart", "Build your bag on Shein, tap Share, paste the link.")
            Route(Icons.Outlined.Handshake, "An agent confirms the total", "Prices and stock are checked before you pay.")
            Route(Icons.Outlined.AccountBalanceWallet, "You pay, we hold it", "Pay by Whish. JoinMyIn keeps the money, not the agent.", true)
            // This label reads the state value, so it recomposes with the /config threshold once
            // that loads.
            Route(Icons.Outlined.LocalShipping, "One order ships", "Your cart joins others until the box reaches free shipping (${money(threshold.doubleValue)}).")
            Route(Icons.Outlined.Check, "You confirm, agent gets paid", "Tap \"I got my items\" and the agent is paid.", false, true)

            Spacer(Modifier.height(18.dp))
            // Track an existing order
            SheetBox {
                Text("Already sent a cart?", style = T.h3)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is upper-cased on every keystroke, so the code sent to Track is always
                    // upper-case; it is also trimmed when Track is tapped.
                    OutlinedTextField(
                        codeInput.value, { codeInput.value = it.uppercase() },
                        Modifier.weight(1f),
                        textStyle = T.body,
                        placeholder = { Text("Order code") },
                        singleLine = true,
                        shape = shape2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = C.cobalt, unfocusedBorderColor = C.ruleStrong,
                            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    Btn("Track", kind = BtnKind.Cobalt, onClick = { s.go(Screen.Track(codeInput.value.trim())) })
                }
            }
            Spacer(Modifier.height(14.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Btn("Find an agent", Modifier.weight(1f), kind = BtnKind.Line) { s.go(Screen.Agents) }
                Btn("Become an agent", Modifier.weight(1f), kind = BtnKind.Line) {
                    // Apply is only reached when logged in. Otherwise the user is sent to Account
                    // first.
                    s.go(if (s.api.loggedIn) Screen.Apply else Screen.Account)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
