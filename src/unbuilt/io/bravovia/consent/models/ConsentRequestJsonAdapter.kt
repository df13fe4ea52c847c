/*
 * Converts ConsentRequest to and from a JSON object with the keys asset, consent and uid. All
 * three properties are required and none has a default, so reading needs no mask and calls the
 * primary constructor directly, with no reflection. One string adapter serves both asset and uid.
 * The nested consent object is read and written by the adapter Moshi supplies for ConsentData.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConsentRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConsentRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("asset", "consent", "uid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val consentDataAdapter: JsonAdapter<ConsentData> = moshi.adapter(ConsentData::class.java,
      emptySet(), "consent")

  override fun toString(): String = "GeneratedJsonAdapter(ConsentRequest)"

  override fun fromJson(reader: JsonReader): ConsentRequest {
    reader.beginObject()
    var localAsset: String? = null
    var localConsent: ConsentData? = null
    var localUid: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value too keeps the reader aligned on the next name.
          reader.skipValue()
        }
        0 -> {
          localAsset = stringAdapter.fromJson(reader)
          if (localAsset == null) {
            // A key present with a JSON null fails here, while an absent key fails later as a
            // missing property.
            throw Util.unexpectedNull("asset", "asset", reader)
          }
        }
        1 -> {
          localConsent = consentDataAdapter.fromJson(reader)
          if (localConsent == null) {
            throw Util.unexpectedNull("consent", "consent", reader)
          }
        }
        2 -> {
          localUid = stringAdapter.fromJson(reader)
          if (localUid == null) {
            throw Util.unexpectedNull("uid", "uid", reader)
          }
        }
      }
    }
    reader.endObject()
    // Absence is checked in the order asset, consent, uid, so when several are missing only the
    // first of them in that order is reported.
    return if (localAsset == null) {
      throw Util.missingProperty("asset", "asset", reader)
    } else if (localConsent == null) {
      throw Util.missingProperty("consent", "consent", reader)
    } else if (localUid == null) {
      throw Util.missingProperty("uid", "uid", reader)
    } else {
      ConsentRequest(
          asset = localAsset,
          consent = localConsent,
          uid = localUid
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConsentRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("consent")
    consentDataAdapter.toJson(writer, value_.consent)
    writer.name("uid")
    // Keys are always written in the order asset, consent, uid, whatever order they were read in.
    stringAdapter.toJson(writer, value_.uid)
    writer.endObject()
  }
}
