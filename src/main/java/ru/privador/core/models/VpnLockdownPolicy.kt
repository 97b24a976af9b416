/*
 * Serializable VPN lockdown rule for one package; lockdown defaults to true, and allowed packages
 * are read from the allowed_packages key.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VpnLockdownPolicy(
    val `package`: String,
    val lockdown: Boolean = true,
    @SerialName("allowed_packages") val allowedPackages: List<String> = emptyList()
)
