/*
 * Holds one policy decoded by kotlinx.serialization from JSON with snake_case keys: typed nested
 * sections sit alongside restrictions and call_policy, which stay raw JSON and are not checked
 * against any schema here.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only id, name and version lack defaults, so JSON missing any of them fails to decode; other
 * absent keys become null, empty, false or "open". frp_accounts and schedule default to null, not
 * an empty list, so an absent key stays distinct from an explicit [].
 */
@Serializable
data class Policy(
    val id: String,
    val name: String,
    val version: Int,
    val status: String? = null,
    @SerialName("kiosk_apps") val kioskApps: List<String> = emptyList(),
    val restrictions: Map<String, JsonElement> = emptyMap(),
    val wifi: WifiConfig? = null,
    val vpn: VpnConfig? = null,
    val password: PasswordPolicy? = null,
    @SerialName("screen_lock") val screenLock: ScreenLock? = null,
    @SerialName("required_apps") val requiredApps: List<String> = emptyList(),
    @SerialName("allowed_packages") val allowedPackages: List<String> = emptyList(),
    @SerialName("blocked_packages") val blockedPackages: List<String> = emptyList(),
    @SerialName("location_policy") val locationPolicy: LocationPolicy? = null,
    @SerialName("install_mode") val installMode: String = "open",
    @SerialName("frp_accounts") val frpAccounts: List<String>? = null,
    @SerialName("vpn_policy") val vpnPolicy: VpnLockdownPolicy? = null,
    val schedule: List<ScheduleWindow>? = null,
    @SerialName("tracking_enabled") val trackingEnabled: Boolean = false,
    @SerialName("network_logging_enabled") val networkLoggingEnabled: Boolean = false,
    @SerialName("security_logging_enabled") val securityLoggingEnabled: Boolean = false,
    @SerialName("call_policy") val callPolicy: JsonObject? = null,
    @SerialName("browser_policy") val browserPolicy: BrowserPolicy? = null
)
