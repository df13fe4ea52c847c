/*
 * Converts ConsentSettings to and from a JSON object with the keys allowText, denyText, message
 * and required. The three strings must be present and non-null, and required is the only defaulted
 * property. Reading records in a bitmask whether required appeared. If it did, the primary
 * constructor is called; if not, a reflectively found defaults constructor cached in
 * constructorRef is used so the class's own default applies.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Contract for converting Java/Kotlin [ConsentSettings] into JSON and back
 */
class ConsentSettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConsentSettings>() {
  /**
   * The position of each name sets the index matched in fromJson, so reordering this list requires
   * reordering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("allowText", "denyText", "message",
      "required")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "allowText")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "required")

  override fun toString(): String = "GeneratedJsonAdapter(ConsentSettings)"

  /**
   * Looked up only when required is absent, then reused; concurrent first reads may each look it
   * up.
   */
  @Volatile
  private var constructorRef: Constructor<ConsentSettings>? = null

  override fun fromJson(reader: JsonReader): ConsentSettings {
    // Starts as false rather than null because the reflective call passes it as a primitive
    // boolean, and newInstance rejects null for a primitive parameter.
    var required: Boolean? = false
    reader.beginObject()
    var localAllowText: String? = null
    var localDenyText: String? = null
    var localMessage: String? = null
    // Only bit 3, matching the position of required as the fourth constructor parameter, is ever
    // cleared.
    var `mask$0`: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown names are skipped with their values so parsing continues at the next name.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          localAllowText = stringAdapter.fromJson(reader)
          if (localAllowText == null) {
            throw Util.unexpectedNull("allowText", "allowText", reader)
          }
        }
        1 -> {
          localDenyText = stringAdapter.fromJson(reader)
          if (localDenyText == null) {
            throw Util.unexpectedNull("denyText", "denyText", reader)
          }
        }
        2 -> {
          localMessage = stringAdapter.fromJson(reader)
          if (localMessage == null) {
            throw Util.unexpectedNull("message", "message", reader)
          }
        }
        3 -> {
          required = booleanAdapter.fromJson(reader)
          if (required == null) {
            throw Util.unexpectedNull("required", "required", reader)
          }
          // Reading required turns the mask from -1 into 0xfffffff7, the value tested after the
          // loop.
          `mask$0` = `mask$0` and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used directly
    return if (`mask$0` == 0xfffffff7.toInt()) {
      val tmpAllowText = localAllowText as String?
      if (tmpAllowText == null) {
        throw Util.missingProperty("allowText", "allowText", reader)
      }
      val tmpDenyText = localDenyText as String?
      if (tmpDenyText == null) {
        throw Util.missingProperty("denyText", "denyText", reader)
      }
      val tmpMessage = localMessage as String?
      if (tmpMessage == null) {
        throw Util.missingProperty("message", "message", reader)
      }
      ConsentSettings(
          allowText = tmpAllowText,
          denyText = tmpDenyText,
          message = tmpMessage,
          required = required!!
      )
    } else {
      // In this branch required was never read, so the mask is still -1; its set bit 3 makes the
      // synthetic constructor ignore the false placeholder and use the declared default.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef
          ?: ConsentSettings::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The string checks repeat in both branches so a missing string fails the same way whichever
      // constructor is chosen.
      val tmpAllowText = localAllowText as String?
      if (tmpAllowText == null) {
        throw Util.missingProperty("allowText", "allowText", reader)
      }
      val tmpDenyText = localDenyText as String?
      if (tmpDenyText == null) {
        throw Util.missingProperty("denyText", "denyText", reader)
      }
      val tmpMessage = localMessage as String?
      if (tmpMessage == null) {
        throw Util.missingProperty("message", "message", reader)
      }
      localConstructor.newInstance(
          /* allowText = */tmpAllowText,
          /* denyText = */tmpDenyText,
          /* message = */tmpMessage,
          /* required = */required,
          /* mask0 = */`mask$0`,
          /* constructorMarker = */null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConsentSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("allowText")
    stringAdapter.toJson(writer, value_.allowText)
    writer.name("denyText")
    stringAdapter.toJson(writer, value_.denyText)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("required")
    booleanAdapter.toJson(writer, value_.required)
    writer.endObject()
  }
}
