/*
 * Serializable policy record where id and name are required, while version and status default to
 * null when missing.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class AdminPolicy(
    val id: String,
    val name: String,
    val version: Int? = null,
    val status: String? = null,
)
