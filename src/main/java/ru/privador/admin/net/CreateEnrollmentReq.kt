package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default, so an empty body decodes as platform "android" with a blank label.
 */
@Serializable
data class CreateEnrollmentReq(
    @SerialName("owner_label") val ownerLabel: String = "",
    val platform: String = "android",
)
