package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Периодическая телеметрия: заряд батареи в процентах и последняя известная точка.
 */
@Serializable
data class Heartbeat(
    val battery: Int? = null,
    val location: GeoLocation? = null,
)
