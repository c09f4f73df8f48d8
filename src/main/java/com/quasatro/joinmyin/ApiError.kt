package com.quasatro.joinmyin

/** API failure with a message, a status and an error `code`. */
class ApiError(message: String, val status: Int = 0, val code: String = "") : Exception(message)
