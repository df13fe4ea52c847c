/*
 * Reads a value of any type under the key, so an int 5 comes back as "5".
 */
package com.ixdatra.internal.extensions

import android.os.Bundle

/** The value under [key] as text, or null when there is none. */
internal fun Bundle.getStringValue(key: String): String? {
    @Suppress("DEPRECATION")
    return get(key)?.toString()
}
