package com.ixdatra.extensions

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 1. Creates an empty coroutine exception handler.
 */
internal val emptyErrorHandler = CoroutineErrorHandler { /* EMPTY BODY */ }

/**
 * 1. Creates a coroutine exception handler.
 *
 * @param handler `(Throwable) -> Unit` The handler to be invoked when an exception is thrown.
 */
internal inline fun CoroutineErrorHandler(
    crossinline handler: (Throwable) -> Unit
): CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {

    // Every exception this handler receives goes to handler and is not rethrown, so with
    // emptyErrorHandler failures are dropped silently.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        handler(exception)
    }
}
