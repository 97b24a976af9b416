package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Параметры парольной политики.
 * Все поля необязательны; значения по умолчанию не задают ограничений.
 */
@Serializable
data class PasswordPolicy(
    val quality: String = "none",
    @SerialName("min_length") val minLength: Int = 0,
    @SerialName("max_failed_attempts") val maxFailedAttempts: Int? = null,
    @SerialName("expiry_days") val expiryDays: Int? = null,
    @SerialName("require_digit") val requireDigit: Boolean = false,
    @SerialName("require_uppercase") val requireUppercase: Boolean = false,
    @SerialName("require_special") val requireSpecial: Boolean = false
)
