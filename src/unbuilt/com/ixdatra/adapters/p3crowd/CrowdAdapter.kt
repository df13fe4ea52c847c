/*
 * Connects the P3Crowd SDK to the consent-partner framework. onStart turns the SDK's
 * callback-based init into a suspending call, then passes the success flag to test. onStop stops
 * the SDK. Below Android O, both methods return at once and never touch the SDK.
 */
package com.ixdatra.adapters.p3crowd

import android.content.Context
import android.os.Build
import com.ixdatra.IxdatraLog
import com.ixdatra.partners.ConsentPartnerAdapter
import com.ixdatra.partners.extensions.test
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import sdk.network.CrowdSDK

class CrowdAdapter : ConsentPartnerAdapter(
    "p3crowd", "P3Crowd", "1.2.0"
) {

    override val consentConfig = CrowdConsent

    /**
     * The coroutine suspends until one of the two callbacks runs: success resumes with true and
     * failure with false. If neither callback runs, onStart stays suspended.
     */
    private suspend fun initializeSdk(context: Context) =
        suspendCoroutine<Boolean> { continuation ->
            val applicationContext = context.applicationContext
            CrowdSDK.init(
                applicationContext,
                {
                    IxdatraLog.v("P3Crowd SDK has been initialized successfully: $it")
                    continuation.resume(true)
                },
                {
                    IxdatraLog.v("P3Crowd SDK could not be initialized", it)
                    continuation.resume(false)
                }
            )
        }

    override suspend fun onStart(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val result = initializeSdk(context)
        test(result)
    }

    override suspend fun onStop(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        CrowdSDK.stop(context)
    }

}
