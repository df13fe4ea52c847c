/*
 * Mutable code-and-message pair; instance() gives code -1 with an empty message.
 */
package com.pelmeren.traceroute

data class TraceRouteResult(var code: Int, var message: String) {
  companion object {
    fun instance(): TraceRouteResult {
      return TraceRouteResult(-1, "")
    }
  }
}
