/*
 * Current admin profile: email is required, while role and tenant_name default to null.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val email: String,
    val role: String? = null,
    @SerialName("tenant_name") val tenantName: String? = null,
)
