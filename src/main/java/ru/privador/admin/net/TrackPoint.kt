/*
 * One recorded location. recorded_at is required and kept as a string, and accuracy is optional.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val accuracy: Float? = null,
    @SerialName("recorded_at") val recordedAt: String,
)
