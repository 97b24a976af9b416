/*
 * Models one serializable device command; creation time, completion time and error are nullable
 * and default to null when missing from input.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCommand(
    val id: String,
    val type: String,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("done_at") val doneAt: String? = null,
    val error: String? = null
)
