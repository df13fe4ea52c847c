/*
 * Uploads stored measurements in encrypted chunks. It first prunes rows older than the configured
 * retention period. It then repeatedly loads a batch, joins each row's data with newlines,
 * encrypts the text, sends it through HiveApi and deletes the rows it sent. The result is true
 * only if the loop ends on an empty load.
 */
package sdk.network

import sdk.network.data.local.db.Measurement
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.security.PayloadEncryptor

class MeasurementUploader(
    private val dbHelper: DatabaseHelper,
    private val hiveApi: HiveApi
):Uploader {

    companion object {
        private fun dataOf(it: Measurement) = it.data

        fun joinPayload(list: ArrayList<Measurement>): String {
            return list.joinToString(separator = "\n") {
                dataOf(it)
            }
        }
    }

    suspend fun uploadPending(): Boolean {
        // Without a usable public key nothing is encrypted or uploaded, and the call reports
        // false.
        if (BuildConfig.HIVE_EC_PUBLIC_KEY_BASE64.isBlank() || BuildConfig.HIVE_EC_PUBLIC_KEY_BASE64 == "PLACEHOLDER_HIVE_EC_PUBLIC_KEY_BASE64_PEM") {
            return false
        }
        RemoteConfig.config?.maxDataRetentionPeriodDays?.let { days ->
            if (days > 0) {
                // Example: days = 7 gives 7 × 86,400,000 = 604,800,000 ms, so rows older than one
                // week before now are deleted.
                val retentionMillis = days * 24 * 60 * 60 * 1000L
                val olderThan = System.currentTimeMillis() - retentionMillis
                dbHelper.deleteMeasurementsBefore(olderThan)
            }
        }
        var success = true
        var uploadedChunks = 0
        // Upload stored measurements chunk by chunk until none remain or a step fails.
        while (true) {
            // A failed load ends the loop and reports false.
            val loaded = try {
                dbHelper.loadMeasurements()
            } catch (e: Exception) {
                success = false
                break
            }

            // An empty load is the normal exit and leaves success true.
            if (loaded.isEmpty()) break

            val joined = joinPayload(loaded)
            val bytes = joined.toByteArray(Charsets.UTF_8)

           // Only rows with a non-null id are deleted after a successful upload.
           val ids = loaded.mapNotNull { it.id }
            val sizeBytes = bytes.size
            val measurementCount = loaded.size

            val encryptedObject = try {
                PayloadEncryptor.preparePayload(
                    jsonPayload = bytes.decodeToString(),
                    hivePublicKeyBase64 = BuildConfig.HIVE_EC_PUBLIC_KEY_BASE64
                )
            } catch (e: Exception) {
                success = false
                break
            }

            val networkResult = hiveApi.uploadEncryptedChunk(encryptedObject)

            val batchResult = networkResult.fold(
                onSuccess = {

                    try {
                        // The loop relies on this deletion so that the next load returns rows not
                        // yet sent.
                        dbHelper.deleteMeasurements(ids)
                        uploadedChunks++
                        Triple(true, sizeBytes, measurementCount)
                    } catch (e: Exception) {
                        success = false
                        Triple(false, 0, 0)
                    }
                },
                onFailure = { error ->
                    success = false
                    Triple(false, 0, 0)
                }
            )

            // A failed upload or deletion stops further chunks, and chunks deleted earlier in this
            // call stay deleted.
            if (!batchResult.first) {
                break
            }

        }
        return success
    }

}
