/*
 * Holds one device record decoded from snake_case JSON, with derived properties for a display
 * title and a status badge.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id and status are required; every other field defaults to null when absent. lastLocation
 * and attributes stay raw JsonElement. In displayName, an owner label containing the U+FFFD
 * replacement character is skipped, and blank manufacturer or model parts are dropped.
 */
@Serializable
data class AdminDevice(
    val id: String,
    val serial: String? = null,
    val imei: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("owner_label") val ownerLabel: String? = null,
    val status: String,
    @SerialName("last_ip") val lastIp: String? = null,
    @SerialName("last_battery") val lastBattery: Int? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("enrolled_at") val enrolledAt: String? = null,
    @SerialName("last_location") val lastLocation: JsonElement? = null,
    val attributes: JsonElement? = null,
) {
    /** Удобный заголовок: owner_label, затем производитель и модель, затем serial, затем начало id */
    val displayName: String
        get() = ownerLabel?.takeIf { it.isNotBlank() && !it.contains('\uFFFD') }
            ?: listOfNotNull(manufacturer?.takeIf { it.isNotBlank() }, model?.takeIf { it.isNotBlank() })
                .joinToString(" ").takeIf { it.isNotBlank() }
            ?: serial
            ?: id.take(8)

    /**
     * Matching is case-insensitive and recomputed on each access, so "Lost" gives LOST, while an
     * empty or unknown status gives OTHER.
     */
    val statusBadge: DeviceStatus get() = when (status.lowercase()) {
        "active" -> DeviceStatus.ACTIVE
        "lost" -> DeviceStatus.LOST
        "wiped" -> DeviceStatus.WIPED
        "retired" -> DeviceStatus.RETIRED
        else -> DeviceStatus.OTHER
    }
}
