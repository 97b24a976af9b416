package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// =====================================================================
//  SIM history
// =====================================================================

@Serializable
data class SimHistoryEntry(
    @SerialName("detected_at")  val detectedAt: String,
    @SerialName("imsi_hash")    val imsiHash: String,
    @SerialName("iccid_hash")   val iccidHash: String = "",
    @SerialName("sim_operator") val simOperator: String = "",
)
