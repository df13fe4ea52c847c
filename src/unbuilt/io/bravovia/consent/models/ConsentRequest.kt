/*
 * Holds the asset key, consent record and device identifier sent together as one request,
 * serialized under the JSON names asset, consent and uid.
 */
package io.bravovia.consent.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.identifier.IdentifierManager

@JsonClass(generateAdapter = true)
data class ConsentRequest(
  @Json(name = "asset") val asset: String,
  @Json(name = "consent") val consent: ConsentData,
  @Json(name = "uid") val uid: String
) {
  companion object {
    /**
     * Suspends while IdentifierManager fetches the device identifier, then pairs its id with the
     * given asset key and consent.
     */
    suspend fun create(context: Context, assetKey: String, consent: ConsentData): ConsentRequest {
      // Get the identifier of the device.
      val identifier = IdentifierManager.fetch(context)

      // Create a new consent request
      return ConsentRequest(assetKey, consent, identifier.id)
    }
  }
}
