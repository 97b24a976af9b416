/*
 * Describes one device as a kotlinx.serialization record, mapping snake_case JSON keys like
 * os_version onto camelCase properties.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and status lack defaults, so decoding fails without them; other absent keys become null.
 */
@Serializable
data class Device(
    val id: String,
    val serial: String? = null,
    val imei: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("owner_label") val ownerLabel: String? = null,
    val status: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("last_battery") val lastBattery: Int? = null,
    val platform: String? = null,
)
