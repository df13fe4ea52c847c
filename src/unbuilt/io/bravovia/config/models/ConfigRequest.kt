/*
 * Models a JSON request body whose top-level fields are all non-null with no defaults, so every
 * one must be given at construction. Only the nested adapter entries allow null values.
 */
package io.bravovia.config.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.identifier.IdentifierType
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork
import io.bravovia.models.Extras

@JsonClass(generateAdapter = true)
internal data class ConfigRequest(
    @Json(name = "adapters")
    val adapters: List<Adapter>,
    @Json(name = "asset")
    val asset: String,
    @Json(name = "client")
    val client: ClientInfo,
    @Json(name = "device")
    val device: DeviceInfo,
    @Json(name = "network")
    val network: DeviceNetwork,
    @Json(name = "uid")
    val uid: String,
    @Json(name = "uidType")
    val uidType: IdentifierType,
    @Json(name = "version")
    val version: String
) {
    /**
     * One entry per adapter: id is required, while extras and version may be null, but both must
     * still be passed explicitly.
     */
    @JsonClass(generateAdapter = true)
    internal data class Adapter(
        @Json(name = "extras")
        val extras: Extras?,
        @Json(name = "id")
        val id: String,
        @Json(name = "version")
        val version: String?
    )
}
