/*
 * Serializable coordinate pair; accuracy and timestamp default to null, so decoding accepts input
 * without them.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class GeoLocation(
    val lat: Double,
    val lon: Double,
    val accuracy: Float? = null,
    val timestamp: Long? = null
)
