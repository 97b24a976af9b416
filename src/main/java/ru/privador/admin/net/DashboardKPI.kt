/*
 * Holds the dashboard's summary counters as a data class that kotlinx.serialization decodes from
 * JSON, mapping each snake_case key to a camelCase Int property.
 */
package ru.privador.admin.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to 0, so any key can be missing when decoding: a payload of
 * {"devices_total":5} gives devicesTotal 5 and all other counts 0.
 */
@Serializable
data class DashboardKPI(
    @SerialName("devices_total") val devicesTotal: Int = 0,
    @SerialName("devices_active") val devicesActive: Int = 0,
    @SerialName("devices_lost") val devicesLost: Int = 0,
    @SerialName("devices_offline_24h") val devicesOffline24h: Int = 0,
    @SerialName("alerts_open") val alertsOpen: Int = 0,
    @SerialName("sim_changed_24h") val simChanged24h: Int = 0,
    @SerialName("tamper_24h") val tamper24h: Int = 0,
    @SerialName("geofence_events_24h") val geofenceEvents24h: Int = 0,
    @SerialName("geofences_total") val geofencesTotal: Int = 0,
    @SerialName("policy_drift_devices_24h") val policyDriftDevices24h: Int = 0,
    @SerialName("commands_24h") val commands24h: Int = 0,
    @SerialName("commands_pending") val commandsPending: Int = 0,
    @SerialName("enrollments_pending") val enrollmentsPending: Int = 0,
    @SerialName("compliance_fail_24h") val complianceFail24h: Int = 0,
)
