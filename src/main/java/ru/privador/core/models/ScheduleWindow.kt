/*
 * Serializable window of day numbers with from and to strings, whose mode defaults to kiosk when
 * missing from input.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleWindow(
    val days: List<Int>,
    val from: String,
    val to: String,
    val mode: String = "kiosk"
)
