package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * device_id is set once a device has redeemed the code.
 */
@Serializable
data class AdminEnrollment(
    val code: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("owner_label") val ownerLabel: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
