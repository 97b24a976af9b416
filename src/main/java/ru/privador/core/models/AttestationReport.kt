package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Клиентский результат key attestation.
 */
@Serializable
data class AttestationReport(
    val passed: Boolean,
    @SerialName("security_level") val securityLevel: String? = null,
    val error: String? = null,
)
