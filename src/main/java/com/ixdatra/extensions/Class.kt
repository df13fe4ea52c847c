package com.ixdatra.extensions

/**
 * 1. Check if the class exists.
 *
 * @param className The name of the class to check.
 * @return True if the class exists, false otherwise.
 */
internal fun classExists(className: String): Boolean {
    // Any Throwable from loading counts as false. Class.forName also initializes the class, so its
    // static initializer runs here.
    return runCatching {
        Class.forName(className)
    }.isSuccess
}

/**
 * Instantiates an object of the given class type.
 *
 * @return An instance of the given class type.
 */
internal inline fun <reified T : Any> Class<*>.instantiate(): T {
    // Throws if there is no no-arg constructor or it is not accessible. Because T is reified, the
    // cast is checked and throws if the instance is not a T.
    return getDeclaredConstructor().newInstance() as T
}
