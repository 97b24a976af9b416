/*
 * Describes a serializable enrollment response carrying a code, enroll token, expiry kept as raw
 * text, and nested qr object.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateEnrollmentResp(
    val code: String,
    @SerialName("enroll_token") val enrollToken: String,
    @SerialName("expires_at") val expiresAt: String,
    val qr: EnrollQR
)
