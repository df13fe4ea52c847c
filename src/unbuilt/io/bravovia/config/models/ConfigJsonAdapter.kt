/*
 * Reads and writes Config objects as JSON objects with the keys consent and networks, passing each
 * value to a child adapter taken from the Moshi instance at construction. While reading, a bit
 * mask tracks which keys appeared. When both appeared, the plain constructor runs; otherwise a
 * reflective constructor lets Kotlin fill in defaults for the missing ones. Unknown keys are
 * skipped, and an explicit null for networks throws.
 */
package io.bravovia.config.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.bravovia.api.models.Network
import io.bravovia.consent.models.ConsentData
import java.lang.reflect.Constructor

internal class ConfigJsonAdapter(moshi: Moshi) : JsonAdapter<Config>() {
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Config").append(')')
    }

    /**
     * Order matters here, because selectName returns 0 for consent and 1 for networks, matching
     * the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("consent", "networks")

    private val nullableConsentDataAdapter: JsonAdapter<ConsentData?> =
        moshi.adapter(ConsentData::class.java, emptySet(), "consent")

    private val listOfNetworkAdapter: JsonAdapter<List<Network>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Network::class.java),
            emptySet(), "networks")

    @Volatile
    private var constructorRef: Constructor<Config>? = null

    override fun fromJson(reader: JsonReader): Config {
        var networks: List<Network>? = null
        var consent: ConsentData? = null

        // Starts with all bits set; bit 0 is cleared once consent is read and bit 1 once networks
        // is read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {

                0 -> {
                    consent = nullableConsentDataAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    networks = listOfNetworkAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("networks", "networks", reader)
                    mask = mask and 0xfffffffd.toInt()
                }

                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -4 means both bits were cleared. For example, JSON holding only consent leaves the mask
        // at -2, so the default path runs and networks becomes an empty list.
        if (mask == -4) {
            @Suppress("UNCHECKED_CAST")
            return Config(
                consent = consent,
                networks = networks as List<Network>
            )
        } else {
            // Looked up once and then cached. The extra int and marker parameters make up the
            // defaults constructor, where each set mask bit makes Kotlin use that parameter's
            // default.
            val localConstructor: Constructor<Config> = this.constructorRef ?:
                Config::class.java.getDeclaredConstructor(ConsentData::class.java,
                    List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(
                consent,
                networks,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Config?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("consent")
        nullableConsentDataAdapter.toJson(writer, value.consent)

        writer.name("networks")
        listOfNetworkAdapter.toJson(writer, value.networks)

        writer.endObject()
    }
}
