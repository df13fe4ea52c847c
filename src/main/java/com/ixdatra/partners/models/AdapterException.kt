package com.ixdatra.partners.models

import androidx.annotation.Keep

import com.ixdatra.partners.PartnerAdapter

/**
 * Exception for Adapters.
 */
@Keep
class AdapterException(
    /**
     * Adapter that throw the exception.
     */
    val adapter: PartnerAdapter,

    /**
     * Optional exception details.
     */
    message: String? = null,

    /**
     * Optional causing exception.
     */
    cause: Throwable? = null,
) : Exception(message, cause)
