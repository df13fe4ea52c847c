/*
 * Sends leveled log calls to android.util.Log under one tag. Each String overload wraps its text
 * in a lambda, and every call ends in println, which checks the shared level before building the
 * message.
 */
package com.ixdatra

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.Keep

@SuppressLint("LogNotTimber")
@Keep
object IxdatraLog {
  private const val TAG = "Ixdatra"

  /**
   * Shared by all callers. With the default INFO, d and v calls print only when the device enables
   * the tag, since DEBUG 3 < INFO 4.
   */
  @JvmStatic
  var level = Level.INFO

  private fun isLoggable(priority: Int) = Log.isLoggable(TAG, priority)

  private fun println(priority: Int, t: Throwable?, lazyMessage: () -> String) {
    // Log when the priority reaches the configured level, or when the tag is enabled on the device
    if (level.priority > priority && !isLoggable(priority)) return
    // If building the message throws, the entry is dropped silently instead of propagating.
    var message = kotlin.runCatching { lazyMessage() }.getOrNull() ?: return
    if (t != null) {
      message += "\n"
      message += Log.getStackTraceString(t)
    }
    Log.println(priority, TAG, message)
  }

  fun d(message: String, t: Throwable? = null) = d(t) { message }

  fun e(message: String, t: Throwable? = null) = e(t) { message }

  fun i(message: String, t: Throwable? = null) = i(t) { message }

  fun v(message: String, t: Throwable? = null) = v(t) { message }

  fun w(message: String, t: Throwable? = null) = w(t) { message }

  fun d(t: Throwable? = null, lazyMessage: () -> String) =
      println(Log.DEBUG, t, lazyMessage)

  fun e(t: Throwable? = null, lazyMessage: () -> String) =
      println(Log.ERROR, t, lazyMessage)

  fun i(t: Throwable? = null, lazyMessage: () -> String) =
      println(Log.INFO, t, lazyMessage)

  fun v(t: Throwable? = null, lazyMessage: () -> String) =
      println(Log.VERBOSE, t, lazyMessage)

  fun w(t: Throwable? = null, lazyMessage: () -> String) =
      println(Log.WARN, t, lazyMessage)

  @Keep
  enum class Level(val priority: Int) {
    // There is no VERBOSE entry, so v output always depends on the device tag setting.
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR),
    INFO(Log.INFO),
    WARN(Log.WARN);
  }
}
