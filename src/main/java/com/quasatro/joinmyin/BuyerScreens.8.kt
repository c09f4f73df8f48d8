package com.quasatro.joinmyin

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small top-level helpers that read or write the Compose state values used by the buyer screens.

private fun readAgents(state: State<List<Agent>>): List<Agent> = state.value
private fun setHomeText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setHomeText2(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Writing doubleValue stores a primitive double, so no boxing happens on each update. Readers of
 * this state recompose when the value changes.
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
 * intValue holds a primitive int, so frequent updates avoid boxing, as with the double setter.
 */
private fun setNewRequestIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewRequestIndex2(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewRequestAgents(state: MutableState<List<Agent>>, value: List<Agent>) { state.value = value }
private fun setNewRequestResult(state: MutableState<Request?>, value: Request?) { state.value = value }
/**
 * Readers are notified only when a value is assigned here; changing the contents of a list the
 * state already holds does not notify them.
 */
private fun setRequestsList(state: MutableState<List<Request>>, value: List<Request>) { state.value = value }
private fun setRequestsText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDetailRequest(state: MutableState<Request?>, value: Request?) { state.value = value }
private fun setDetailText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDetailText2(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * The action pairs a label with a callback; passing null clears both together, so one cannot be
 * left without the other.
 */
private fun setDetailAction(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) { state.value = value }
private fun setDetailText3(state: MutableState<String?>, value: String?) { state.value = value }
private fun setAgentsList(state: MutableState<List<Agent>>, value: List<Agent>) { state.value = value }
