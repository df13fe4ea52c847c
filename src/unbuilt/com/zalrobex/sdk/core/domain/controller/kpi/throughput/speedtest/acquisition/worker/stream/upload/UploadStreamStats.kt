/*
 * Describes the per-stream results of an upload speed test and turns a list of them into JSON. It
 * uses the same lazy converter and list-type-token pattern as the download stats.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload

import com.zalrobex.weplansdk.HttpHeader
import com.zalrobex.weplansdk.JsonConverter
import com.zalrobex.weplansdk.JsonConverterFactory
import com.google.gson.reflect.TypeToken

interface UploadStreamStats {

    val statusCode: Int
    val threadCount: Int
    /**
     * This is nullable, unlike totalTime, so a stream may report no first-byte time at all.
     */
    val firstByteTime: Long?
    val totalTime: Long
    val bytes: Long
    val headers: List<HttpHeader>

    companion object {

        private val serializerProvider = lazy {
            JsonConverterFactory.create(UploadStreamStats::class.java)
        }

        private val listType = object : TypeToken<List<UploadStreamStats>>() {}

        private val Serializer: JsonConverter<UploadStreamStats>
            get() = serializerProvider.value

        fun toJson(list: List<UploadStreamStats>): String = Serializer.serialize(list, listType)
    }
}
