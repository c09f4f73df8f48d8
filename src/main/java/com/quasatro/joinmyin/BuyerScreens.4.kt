package com.quasatro.joinmyin

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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

// Validates the fields of the current wizard step; on failure sets the error message and returns false.
private fun newRequestScreenCheck(error: MutableState<String?>, step: MutableIntState, cartLink: MutableState<String>, cartTotal: MutableState<String>, name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>
): Boolean {
    // Cleared first so a step that passes never shows a message left from an earlier failed
    // attempt.
    error.value = null
    when (readStep(step)) {
        0 -> {
            val link = readCartLink(cartLink)
            // Either test is enough: "shein" in any letter case, or "onelink.me" in lowercase
            // only.
            if (!link.contains("shein", ignoreCase = true) && !link.contains("onelink.me")) {
                error.value = "Paste the share link of your Shein cart. In the Shein app open your bag, tap Share, then Copy link."
                return false
            }
            // A comma is read as a decimal point, so "12,50" parses as 12.5. Blank or unparseable
            // text counts as 0.0 and fails, as do zero and negative totals.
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
            // After trimming, an optional leading "+" then 7 to 20 characters of digits, spaces,
            // parentheses or hyphens. Separators count toward the length: "+961 70 123 456" has 14
            // after the "+".
            if (!readPhone(phone).trim().matches(Regex("^\\+?[0-9 ()-]{7,20}$"))) {
                error.value = "Add a phone number your agent can reach, like +961 70 123 456."
                return false
            }
            // Trimmed first so stray spaces around a pasted address don't fail Android's email
            // pattern.
            if (!Patterns.EMAIL_ADDRESS.matcher(readEmail(email).trim()).matches()) {
                error.value = "Add a valid email. Your tracking code goes there."
                return false
            }
        }
    }
    // Steps other than 0 and 1 have no checks and always pass.
    return true
}

@Composable
fun Choice(selected: Boolean, title: String, sub: String, onClick: () -> Unit) {
    // One selectable card of a single-choice list. The selected card gets a tinted fill and a
    // thicker cobalt border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(shape2)
            .background(if (selected) Color(0xFFF3F6FD) else Color.White)
            .border(if (selected) 2.dp else 1.5.dp, if (selected) C.cobalt else C.ruleStrong, shape2)
            .selectable(selected = selected, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // onClick is null so the row's selectable handles the tap and the whole card is one
        // target.
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = C.cobalt))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, style = T.body.copy(fontWeight = FontWeight.Bold))
            // The second line is left out entirely when sub is blank.
            if (sub.isNotBlank()) Text(sub, style = T.small)
        }
    }
}
