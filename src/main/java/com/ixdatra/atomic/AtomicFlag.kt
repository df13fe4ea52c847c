/*
 * A one-time switch: across threads, compareAndSet lets exactly one set call return true, and the
 * flag never resets.
 */
package com.ixdatra.atomic

import java.util.concurrent.atomic.AtomicBoolean

/** A flag that only the first [set] call turns on. */
class AtomicFlag {
    private val flag = AtomicBoolean(false)

    /** True for the first call only. */
    fun set(): Boolean = flag.compareAndSet(false, true)
}
