/*
 * Holds one SNTP outcome: offset, round-trip delay, corrected time and server name.
 */
package sdk.network

data class SNTPResult(val offsetMillis: Long, val delayMillis: Long, val ntpTimeMillis: Long, val server: String)
