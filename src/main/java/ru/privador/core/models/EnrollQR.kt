/*
 * Holds four required strings as one record that kotlinx.serialization can encode and decode.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollQR(
    val api: String,
    val mqtt: String,
    val token: String,
    val code: String
)
