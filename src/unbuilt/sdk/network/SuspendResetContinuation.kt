/*
 * Carries the suspension state for BaseStateTracker.reset. Each resume stores the result, flags
 * label with its sign bit so that reset recognizes this object, and calls reset again.
 */
package sdk.network

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendResetContinuation (
    private val owner: BaseStateTracker,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var collector: BaseStateTracker? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = label or Integer.MIN_VALUE
        return owner.reset(this)
    }
}
