/*
 * Holds one admin alert decoded from JSON by kotlinx.serialization, with snake_case keys mapped to
 * properties.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails without id, event_type, severity, title or status; an absent count becomes 1.
 */
@Serializable
data class AdminAlert(
    val id: Long,
    @SerialName("event_type") val eventType: String,
    val severity: String,
    val title: String,
    val status: String,
    @SerialName("device_id") val deviceId: String? = null,
    val details: JsonElement? = null,
    val count: Int = 1,
    @SerialName("first_seen_at") val firstSeenAt: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
