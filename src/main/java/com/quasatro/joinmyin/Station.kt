package com.quasatro.joinmyin

/** One station of a request's timeline: the status key it stands for and its label. */
class Station(val key: String, val label: String)
