package ru.privador.admin.net

import kotlinx.serialization.Serializable

/**
 * A missing points key decodes as an empty list, not an error.
 */
@Serializable
data class TrackResponse(val points: List<TrackPoint> = emptyList())
