/*
 * Converts a Response<T> to and from JSON, reading result through an adapter built from the single
 * type argument given at construction. Reading records in a three-bit mask which of error, result
 * and success appeared. The primary constructor runs only when all three did; otherwise a cached
 * reflected constructor applies the defaults for the missing ones. Writing always emits all three
 * keys.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<Response<T>>() {
  /**
   * Any type array whose length is not one is rejected, because only types[0] is used, and only
   * for the result adapter.
   */
  init {
    require(types.size == 1) {
        "TypeVariable mismatch: Expecting 1 type for generic type variables [T], " +
        "but received ${types.size}"
      }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("error", "result", "success")

  private val nullableAnyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(),
      "error")

  private val nullableTAnyAdapter: JsonAdapter<T> = moshi.adapter(types[0], emptySet(), "result")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  @Volatile
  private var constructorRef: Constructor<Response<T>>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("Response").append(')')
    }

  override fun fromJson(reader: JsonReader): Response<T> {
    var error: Any? = null
    var result: T? = null
    var success: Boolean = false
    // Bits 0, 1 and 2 stand for error, result and success, and each is cleared when its key is
    // read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is accepted for error and result, unlike success, which throws on null.
          error = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          result = nullableTAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only -8 means all three keys were present; {"success":true} leaves the mask at -5, so error
    // and result take their null defaults through the reflected constructor.
    if (mask0 == 0xfffffff8.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return Response<T>(
          error = error,
          result = result,
          success = success
      )
    }
    // The cached constructor takes both values as Any, followed by the primitive flag, the mask
    // and a null marker.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<Response<T>> = this.constructorRef ?:
        (Response::class.java.getDeclaredConstructor(
            Any::class.java,
            Any::class.java,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<Response<T>>).also { this.constructorRef = it }
    return localConstructor.newInstance(
        error,
        result,
        success,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Response<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("error")
    nullableAnyAdapter.toJson(writer, value_.error)
    writer.name("result")
    nullableTAnyAdapter.toJson(writer, value_.result)
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.endObject()
  }
}
