/*
 * Closed set of app destinations: objects are screens without arguments, data classes carry the id
 * or reference a screen needs, and a `when` over Screen must cover every case.
 */
package com.quasatro.joinmyin

sealed class Screen {
    data object Home : Screen()
    data object Market : Screen()
    data object Agents : Screen()
    data object Orders : Screen()
    data object Requests : Screen()
    data object Account : Screen()
    data object Cart : Screen()
    data class Detail(val ref: String) : Screen()
    data class Product(val id: Int) : Screen()
    data object Agent : Screen()
    data class AgentDetail(val id: Int) : Screen()
    /**
     * Both arguments default, so NewRequest() means an empty link and agent id 0.
     */
    data class NewRequest(val link: String = "", val agentId: Int = 0) : Screen()
    data object Apply : Screen()
    data object Checkout : Screen()
    data class Order(val id: Int, val placed: Boolean = false) : Screen()
}
