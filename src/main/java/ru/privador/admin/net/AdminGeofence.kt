/*
 * Serializable geofence from the admin API; coordinates and radius_m may be absent.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminGeofence(
    val id: String,
    val name: String,
    val lat: Double? = null,
    val lon: Double? = null,
    @SerialName("radius_m") val radiusM: Double? = null,
)
