/*
 * Serializable screen lock settings stored under snake_case serial names, with timeout zero and
 * credential requirement false when missing from input.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScreenLock(
    @SerialName("timeout_seconds") val timeoutSeconds: Int = 0,
    @SerialName("require_unlock_credentials") val requireUnlockCredentials: Boolean = false
)
