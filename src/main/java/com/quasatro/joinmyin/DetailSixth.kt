/*
 * Private function object that integer-divides its input by six, truncating toward zero, so 13
 * gives 2 and -7 gives -1.
 */
package com.quasatro.joinmyin

private object DetailSixth : (Int) -> Int {

    override fun invoke(n: Int): Int {
        return n / 6
    }

}
