/*
 * A Gson-serializable error report whose JSON keys match its property names; only asset may be
 * null, so the adapter, client, device, stack trace and version must all be supplied.
 */
package com.ixdatra.error.models

import com.google.gson.annotations.SerializedName
import com.ixdatra.models.ClientModel
import com.ixdatra.models.DeviceModel
import com.ixdatra.models.PartnerAdapterModel

internal data class ErrorRequest(
    @SerializedName("adapter")
    val adapter: PartnerAdapterModel,

    @SerializedName("asset")
    val asset: String?,

    @SerializedName("client")
    val client: ClientModel,

    @SerializedName("device")
    val device: DeviceModel,

    @SerializedName("stackTrace")
    val stackTrace: String,

    @SerializedName("version")
    val version: String
)
