package com.quasatro.joinmyin

import androidx.compose.runtime.Composable

@Composable
fun MarketScreen(s: AppState) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun ProductScreen(s: AppState, id: Int) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun CartScreen(s: AppState) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun CheckoutScreen(s: AppState) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun OrdersScreen(s: AppState) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun OrderScreen(s: AppState, id: Int, placed: Boolean) {
    Empty("Not available yet", "This page is not in this version of the app.")
}
