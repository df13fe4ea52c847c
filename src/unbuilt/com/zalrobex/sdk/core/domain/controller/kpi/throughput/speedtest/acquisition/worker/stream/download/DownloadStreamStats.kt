/*
 * Describes the per-stream results of a download speed test and turns a list of them into JSON.
 * The companion creates its converter only on the first toJson call. It passes an explicit list
 * type so that the elements are handled as DownloadStreamStats.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download

import com.zalrobex.weplansdk.HttpHeader
import com.zalrobex.weplansdk.JsonConverter
import com.zalrobex.weplansdk.JsonConverterFactory
import com.google.gson.reflect.TypeToken

interface DownloadStreamStats {

    val statusCode: Int
    val threadCount: Int
    val startTime: Long
    val endTime: Long
    val throughput: Double
    val firstByteTime: Long
    val totalTime: Long
    val bytes: Long
    val headers: List<HttpHeader>
    val connectTime: Long
    val jitter: Double
    val waitTime: Long
    val errorCount: Int
    val timestamp: Long

    companion object {

        private val serializerProvider = lazy {
            JsonConverterFactory.create(DownloadStreamStats::class.java)
        }

        /**
         * The anonymous TypeToken subclass keeps the generic List<DownloadStreamStats> type at
         * runtime, which erasure would otherwise remove.
         */
        private val listType = object : TypeToken<List<DownloadStreamStats>>() {}

        private val Serializer: JsonConverter<DownloadStreamStats>
            get() = serializerProvider.value

        fun toJson(list: List<DownloadStreamStats>): String = Serializer.serialize(list, listType)
    }
}
