/*
 * Serializable email and password pair; neither has a default, so decoding requires both fields.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
