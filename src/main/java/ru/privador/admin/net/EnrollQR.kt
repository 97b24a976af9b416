/*
 * Holds four serializable strings; none has a default, so decoding fails if any is missing.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class EnrollQR(val api: String, val mqtt: String, val token: String, val code: String)
