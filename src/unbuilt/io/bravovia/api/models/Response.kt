/*
 * Holds an API reply's untyped error, its typed result and a success flag, all optional.
 */
package io.bravovia.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Response<T>(
    @Json(name = "error") val error: Any? = null,
    @Json(name = "result") val result: T? = null,
    @Json(name = "success") val success: Boolean = false
)
