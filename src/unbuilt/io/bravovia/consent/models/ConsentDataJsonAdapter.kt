/*
 * Converts ConsentData to and from JSON objects with the keys date, granted, iabString and source,
 * handing each value to an adapter obtained from Moshi at construction. Reading fills one local
 * per key and records in a bitmask which defaulted properties were seen. It then calls either the
 * primary constructor or a defaults constructor found by reflection, whose lookup is cached in
 * constructorRef. Writing always emits all four keys in a fixed order.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class ConsentDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConsentData>() {
  /**
   * The index order here must match the when branches in fromJson: selectName returns 0 for date
   * through 3 for source, or -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("date", "granted", "iabString",
      "source")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "granted")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "iabString")

  private val nullableConsentSourceAdapter: JsonAdapter<ConsentSource?> =
      moshi.adapter(ConsentSource::class.java, emptySet(), "source")

  /**
   * Filled on the first read that lacks a defaulted property; concurrent first reads may each
   * perform the lookup, and each stores a constructor for the same signature.
   */
  @Volatile
  private var constructorRef: Constructor<ConsentData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ConsentData)"

  override fun fromJson(reader: JsonReader): ConsentData {
    reader.beginObject()
    var localDate: Date? = null
    var localGranted: Boolean? = null
    var localIabString: String? = null
    var localSource: ConsentSource? = null
    // All bits start set; clearing bit 0, 2 or 3 records that date, iabString or source was read,
    // and granted clears nothing because it has no default.
    var `mask$0`: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed so the reader stays positioned at the
          // next name.
          reader.skipValue()
        }
        0 -> {
          localDate = dateAdapter.fromJson(reader)
          if (localDate == null) {
            throw Util.unexpectedNull("date", "date", reader)
          }
          `mask$0` = `mask$0` and 0xfffffffe.toInt()
        }
        1 -> {
          localGranted = booleanAdapter.fromJson(reader)
          if (localGranted == null) {
            throw Util.unexpectedNull("granted", "granted", reader)
          }
        }
        2 -> {
          localIabString = nullableStringAdapter.fromJson(reader)
          // An explicit JSON null still clears the bit, so it replaces the property's default with
          // null.
          `mask$0` = `mask$0` and 0xfffffffb.toInt()
        }
        3 -> {
          localSource = nullableConsentSourceAdapter.fromJson(reader)
          `mask$0` = `mask$0` and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used directly
    return if (`mask$0` == 0xfffffff2.toInt()) {
      val tmpDate = localDate as Date
      val tmpGranted = localGranted as Boolean?
      if (tmpGranted == null) {
        throw Util.missingProperty("granted", "granted", reader)
      }
      ConsentData(
          date = tmpDate,
          granted = tmpGranted,
          iabString = localIabString,
          source = localSource
      )
    } else {
      // For a read of only date and granted the mask is 0xfffffffe, so bits 2 and 3 stay set and
      // Kotlin's synthetic defaults constructor substitutes the defaults for iabString and source.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef
          ?: ConsentData::class.java.getDeclaredConstructor(Date::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, ConsentSource::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      val tmpGranted_1 = localGranted as Boolean?
      if (tmpGranted_1 == null) {
        throw Util.missingProperty("granted", "granted", reader)
      }
      // The trailing null fills the DefaultConstructorMarker slot required by that synthetic
      // signature.
      localConstructor.newInstance(
          /* date = */localDate,
          /* granted = */tmpGranted_1,
          /* iabString = */localIabString,
          /* source = */localSource,
          /* mask0 = */`mask$0`,
          /* constructorMarker = */null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConsentData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    dateAdapter.toJson(writer, value_.date)
    writer.name("granted")
    booleanAdapter.toJson(writer, value_.granted)
    writer.name("iabString")
    nullableStringAdapter.toJson(writer, value_.iabString)
    writer.name("source")
    nullableConsentSourceAdapter.toJson(writer, value_.source)
    writer.endObject()
  }
}
