package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Конфигурация VPN.
 *
 * @property type тип VPN
 * @property alwaysOn должен ли VPN оставаться включённым постоянно
 * @property server адрес VPN-сервера
 */
@Serializable
data class VpnConfig(
    val type: String? = null,
    @SerialName("always_on")
    val alwaysOn: Boolean = false,
    val server: String? = null,
)
