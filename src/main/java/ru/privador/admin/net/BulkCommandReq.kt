package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Device ids go out as "device_ids"; empty params are omitted under default Json settings.
 */
@Serializable
data class BulkCommandReq(
    @SerialName("device_ids") val deviceIds: List<String>,
    val type: String,
    val params: Map<String, JsonElement> = emptyMap(),
)
