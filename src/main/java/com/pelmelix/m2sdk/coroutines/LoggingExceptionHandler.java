/*
 * Installed in a coroutine context, it receives each exception that no coroutine caught and hands
 * it to the SDK logger as an error under the tag "CoroutineScope", with the full stack trace text
 * as the message.
 */
package com.pelmelix.m2sdk.coroutines;

import com.pelmelix.m2sdk.logger.M2SDKLogger;

import kotlin.ExceptionsKt;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Logs uncaught coroutine exceptions together with their stack trace.
 */
public final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * The key is passed up so the context stores this element under it; callers pass
     * CoroutineExceptionHandler.Key so coroutines find it as their handler.
     */
    public LoggingExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        M2SDKLogger.Companion.logError("CoroutineScope", ExceptionsKt.stackTraceToString(exception), exception, true);
    }
}
