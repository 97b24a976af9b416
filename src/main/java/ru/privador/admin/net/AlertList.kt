/*
 * Wraps a list of AdminAlert, decoding to an empty list when the alerts field is missing.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class AlertList(
    val alerts: List<AdminAlert> = emptyList(),
)
