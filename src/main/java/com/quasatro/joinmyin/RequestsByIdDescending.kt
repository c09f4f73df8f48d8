package com.quasatro.joinmyin

import kotlin.comparisons.compareValues

/**
 * Sorts by Request id, highest first.
 */
class RequestsByIdDescending : Comparator<Request> {
    override fun compare(a: Request, b: Request): Int = compareValues(
        b.id, a.id
    )
}
