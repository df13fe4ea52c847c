/*
 * A Gson-mapped flag that stays null when the "enabled" key is absent.
 */
package com.ixdatra.error.models

import com.google.gson.annotations.SerializedName

internal data class ErrorCollectorConfig(
    @SerializedName("enabled")
    val enabled: Boolean? = null
)
