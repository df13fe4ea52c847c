/*
 * Immutable data: the partner list, each partner an id with its string settings.
 */
package com.ixdatra.config.models

/** The partners to initialize, each with its own settings. */
data class PartnerConfig(val partners: List<Partner>) {
    data class Partner(val id: String, val settings: Map<String, String>)
}
