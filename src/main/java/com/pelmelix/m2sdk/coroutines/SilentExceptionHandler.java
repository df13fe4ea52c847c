/*
 * Coroutine context element that takes uncaught coroutine exceptions and neither logs nor rethrows
 * them, so a failure ends quietly.
 */
package com.pelmelix.m2sdk.coroutines;

import kotlin.ExceptionsKt;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Handle exceptions silently
 */
public final class SilentExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Pass CoroutineExceptionHandler.Key so the context registers this element as its exception
     * handler.
     */
    public SilentExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        ExceptionsKt.stackTraceToString(exception);
    }
}
