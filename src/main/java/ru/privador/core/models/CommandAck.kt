/*
 * JSON-serializable acknowledgement of a command: an AckStatus plus an optional result map and
 * error text.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CommandAck(
    val status: AckStatus,
    val result: Map<String, JsonElement> = emptyMap(),
    val error: String? = null,
)
