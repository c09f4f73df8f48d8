package com.quasatro.joinmyin

import kotlin.comparisons.compareValues

/**
 * Sorts by Request id, highest first. An element that is not a Request throws ClassCastException.
 */
class RequestsByIdDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as com.quasatro.joinmyin.Request).id, (a as com.quasatro.joinmyin.Request).id
    )
}
