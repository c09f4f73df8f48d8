package com.quasatro.joinmyin

/** Timeline entry: actor + body + timestamp. */
class Event(val actor: String, val body: String, val at: String)
