package com.quasatro.joinmyin

// Mutable app version name and code.
object BuildConfigLite { var VERSION = "1.0.0"; var CODE = 1 }
