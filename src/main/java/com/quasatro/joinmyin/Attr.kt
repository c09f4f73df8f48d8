/*
 * Describes one selectable attribute by its key, its display label and its option pairs.
 */
package com.quasatro.joinmyin

class Attr(val key: String, val label: String, val options: List<Pair<String, String>>)
