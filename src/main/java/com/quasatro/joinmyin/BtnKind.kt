/*
 * Enumerates the five button kinds used to choose a button's style.
 */
package com.quasatro.joinmyin

enum class BtnKind { Yellow, Cobalt, Line, Danger, LineLight }
