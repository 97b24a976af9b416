/*
 * Serializable device inventory record in which serial and IMEI may be missing, while model,
 * manufacturer, os_version and a JSON attributes object are required when decoding.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Inventory(
    val serial: String? = null,
    val imei: String? = null,
    val model: String,
    val manufacturer: String,
    @SerialName("os_version")
    val osVersion: String,
    val attributes: JsonObject
)
