/*
 * Holds the Android boot-relative millisecond clock, which counts deep sleep, as a callable
 * function value.
 */
package sdk.network

import android.os.SystemClock

val elapsedRealtimeRef: () -> Long = SystemClock::elapsedRealtime
