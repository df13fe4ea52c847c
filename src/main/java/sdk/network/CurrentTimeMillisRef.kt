/*
 * Holds the system wall-clock millisecond reading as a callable function value.
 */
package sdk.network

val currentTimeMillisRef: () -> Long = System::currentTimeMillis
