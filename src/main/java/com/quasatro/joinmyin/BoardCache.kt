package com.quasatro.joinmyin

// Process-wide holder for the last loaded board.
object BoardCache { var board: Board? = null }
