/*
 * Holds the suspended state of MobileCollector.reset. On each resume, invokeSuspend saves the
 * result and sets the sign bit of label so that reset reuses this object, then re-enters reset.
 */
package sdk.network

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import sdk.network.repository.collectors.mobile.MobileCollector

class CollectorResetContinuation(
    private val owner: MobileCollector,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var mobileCollector: MobileCollector? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = label or Integer.MIN_VALUE
        return owner.reset(this)
    }
}
