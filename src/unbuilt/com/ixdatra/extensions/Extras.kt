package com.ixdatra.extensions

import com.ixdatra.models.Extras

/**
 * 1. Creates and extras object using the given pairs of key-values.
 *
 * @param pairs `Array<out Pair<String, Any?>>`
 *
 * @return `Extras`
 */
internal fun extrasOf(vararg pairs: Pair<String, Any?>): Extras {
    // With duplicate keys, the last pair wins.
    return Extras(mapOf(*pairs))
}

/**
 * 1. Gets a key as a Map<String, T> where T is the inferred type.
 * 2. Entries whose values are not of type T are left out.
 *
 * @param key `String`
 *
 * @return `Map<String, T>?`
 */
internal inline fun <reified T : Any?> Extras.getMapWithType(key: String): Map<String, T>? {
    // The as? cast turns values of another type into null, and the filter then removes them.
    // Entries that were already null are removed too.
    return getMap(key)?.mapValues { it.value as? T }?.filterValues { it != null }?.mapValues { it.value as T }
}
