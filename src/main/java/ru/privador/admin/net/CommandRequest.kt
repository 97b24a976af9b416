package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Sent as "device_id"; empty params are dropped from JSON unless encodeDefaults is set.
 */
@Serializable
data class CommandRequest(
    @SerialName("device_id") val deviceId: String,
    val type: String,
    val params: Map<String, JsonElement> = emptyMap(),
)
