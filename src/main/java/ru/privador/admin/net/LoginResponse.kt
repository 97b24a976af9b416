package ru.privador.admin.net

import kotlinx.serialization.Serializable

/**
 * The session token is required; decoding fails without it.
 */
@Serializable
data class LoginResponse(val token: String)
