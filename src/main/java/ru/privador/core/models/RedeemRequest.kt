/*
 * Serializable request carrying a code, an enroll token under the snake_case key, and optional
 * device details that default to an empty map.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(
    val code: String,
    @SerialName("enroll_token") val enrollToken: String,
    val device: Map<String, String> = emptyMap(),
)
