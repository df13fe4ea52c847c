package com.ixdatra.extensions

/**
 * 1. Execute the given [block] only if the [condition] boolean is true.
 *
 * @param condition The condition to check.
 */
internal inline fun <T> onlyIf(condition: Boolean, block: () -> T): T? {
    // A null result cannot tell a skipped block from a block that returned null.
    return if (condition) {
        block()
    } else {
        null
    }
}

/**
 * 1. Throw an IllegalArgumentException when a boolean value is explicitly `false`.
 * 2. No action is taken if the value is true or null.
 *
 * @param value The boolean value to check. Can be true, false, or null.
 * @param lazyMessage A lambda that provides the exception message, evaluated only if the value is false.
 * @throws IllegalArgumentException if `value` is false.
 */
internal inline fun requireNotFalse(
    value: Boolean?,
    lazyMessage: () -> String = { "Failed requirement." }
) {
    // Only an explicit false fails. Null passes, so a missing value is accepted.
    if (value == false) {
        throw IllegalArgumentException(lazyMessage())
    }
}
