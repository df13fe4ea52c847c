/*
 * Converts a Network to and from a JSON object with keys extras and id, passing each value to an
 * adapter taken from the Moshi instance. Reading accepts keys in any order, skips unknown ones and
 * records in a bit mask whether extras appeared. The primary constructor runs when it did;
 * otherwise a reflected constructor that fills defaults from the mask is looked up once and
 * cached. Writing always emits both keys.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import io.bravovia.models.Extras

import java.lang.reflect.Constructor

class NetworkJsonAdapter(moshi: Moshi) : JsonAdapter<Network>() {
  /**
   * The order of names here fixes what selectName returns: 0 for extras, 1 for id and -1 for any
   * other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("extras", "id")

  private val extrasAdapter: JsonAdapter<Extras> = moshi.adapter(Extras::class.java,
      emptySet(), "extras")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  @Volatile
  private var constructorRef: Constructor<Network>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Network").append(')')
    }

  override fun fromJson(reader: JsonReader): Network {
    var extras: Extras? = null
    var id: String? = null
    // All bits start set, and bit 0 is cleared once extras is read, so a bit still set tells the
    // constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          extras = extrasAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extras", "extras",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // An explicit null id fails here, while a missing id fails only after the whole object has
        // been read.
        1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"extras":{},"id":"a"} the mask is -2 and the plain constructor runs; for {"id":"a"} it
    // stays -1 and the reflected path supplies Extras().
    if (mask0 == 0xfffffffe.toInt()) {
      return Network(extras as Extras, id ?: throw Util.missingProperty("id", "id", reader))
    }
    val localConstructor: Constructor<Network> = this.constructorRef ?:
        Network::class.java.getDeclaredConstructor(Extras::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
          }
    return localConstructor.newInstance(
        extras,
        id ?: throw Util.missingProperty("id", "id", reader),
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Network?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("extras")
    extrasAdapter.toJson(writer, value_.extras)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.endObject()
  }
}
