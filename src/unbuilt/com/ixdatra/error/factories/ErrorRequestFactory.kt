/*
 * Builds an ErrorRequest for a failure by collecting the asset key and the adapter, client and
 * device models from their factories, then adding the error's full stack trace text and a fixed
 * version string.
 */
package com.ixdatra.error.factories

import android.content.Context
import com.ixdatra.Settings
import com.ixdatra.error.models.ErrorRequest
import com.ixdatra.models.factories.ClientModelFactory
import com.ixdatra.models.factories.DeviceModelFactory
import com.ixdatra.models.factories.PartnerAdapterModelFactory
import com.ixdatra.partners.PartnerAdapter

internal object ErrorRequestFactory {

    /**
     * This is a suspend function, so it can only be called from a coroutine or another suspend
     * function.
     */
    suspend fun createErrorRequest(context: Context, adapter: PartnerAdapter, error: Throwable): ErrorRequest = ErrorRequest(
        asset = Settings.getAssetKey(context),
        adapter = PartnerAdapterModelFactory.createPartnerAdapterModel(context, adapter),
        client = ClientModelFactory.createClientModel(context),
        device = DeviceModelFactory.createDeviceModel(),
        stackTrace = error.stackTraceToString(),
        version = "2.1.0"
    )
}
