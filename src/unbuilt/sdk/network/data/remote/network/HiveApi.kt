/*
 * Maps each backend endpoint to one HiveApiClient call. Configuration and registration serialize
 * their argument as a JSON body through post and decode a typed reply, network info is a plain
 * get, and measurement chunks go as raw bytes through postBinary.
 */
package sdk.network.data.remote.network

import androidx.annotation.Keep
import kotlin.Result
import sdk.data.DeviceRegistration
import sdk.data.model.network.NetworkInfo
import sdk.network.data.remote.model.ConfigurationRequestDto
import sdk.network.data.remote.model.RegistrationSuccessDto
import sdk.network.data.remote.model.RemoteConfigurationDto

/**
 * Internal HIVE backend API.
 *
 * This object is annotated with `@Keep` to prevent R8/ProGuard from renaming
 * or removing it.
 */
@Keep
object HiveApi {

    fun getConfiguration(requestDto: ConfigurationRequestDto): Result<RemoteConfigurationDto> {
        val url = "https://backend.example/api/v1/configuration/timber"
        // The reply is decoded into RemoteConfigurationDto only on a 2xx status; any other status,
        // connection error or decode error ends as a failed Result.
        return HiveApiClient.post(url, requestDto, RemoteConfigurationDto::class.java)
    }

    fun getNetworkInfo(): Result<NetworkInfo> {
        val url = "https://backend.example/api/v1/network-info"
        return HiveApiClient.get(url, NetworkInfo::class.java)
    }

    fun registerDevice(registration: DeviceRegistration): Result<RegistrationSuccessDto> {
        val url = "https://backend.example/api/v1/registration/timber"
        return HiveApiClient.post(url, registration, RegistrationSuccessDto::class.java)
    }

    /**
     * The chunk bytes are sent as given with an octet-stream content type, and the reply body
     * comes back as raw text rather than decoded JSON.
     */
    suspend fun uploadEncryptedChunk(chunk: ByteArray): Result<String> {
        val url = "https://backend.example/api/v1/measurement/timber"
        return HiveApiClient.postBinary(url, chunk)
    }
}
