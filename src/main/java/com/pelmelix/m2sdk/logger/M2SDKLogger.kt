/*
 * Wraps android.util.Log. An instance logs debug lines under its own name as the log tag, with the
 * caller's tag put before the message. The static logError logs at error level directly under the
 * tag it is given.
 */
package com.pelmelix.m2sdk.logger

import android.util.Log

/** Writes the SDK's messages to the system log under a logger tag. */
class M2SDKLogger private constructor(private val name: String) {

    fun d(tag: String, message: String) {
        Log.d(name, "$tag: $message")
    }

    companion object {
        @JvmStatic
        fun getLogger(name: String) = M2SDKLogger(name)

        fun logError(tag: String, message: String, error: Throwable, report: Boolean) {
            Log.e(tag, message, error)
        }
    }
}
