/*
 * Serializable location policy whose defaults fill any omitted field: mode high_accuracy,
 * disabling location disallowed, and sharing not disallowed.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationPolicy(
    val mode: String = "high_accuracy",
    @SerialName("disallow_disable")
    val disallowDisable: Boolean = true,
    @SerialName("disallow_share")
    val disallowShare: Boolean = false
)
