/*
 * JSON-serializable command record holding an id, a CommandType and free-form JSON parameters.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * If params, status or created_at are absent from the JSON, they decode to these defaults.
 */
@Serializable
data class Command(
    val id: String,
    val type: CommandType,
    val params: Map<String, JsonElement> = emptyMap(),
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
