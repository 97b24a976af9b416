/*
 * Enumerates the command kinds, each mapped to a lowercase snake_case JSON name through
 * SerialName.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, a type string not listed below fails to decode, since no fallback
 * entry exists.
 */
@Serializable
enum class CommandType {
    @SerialName("lock") LOCK,
    @SerialName("unlock") UNLOCK,
    @SerialName("wipe") WIPE,
    @SerialName("locate") LOCATE,
    @SerialName("reboot") REBOOT,
    /**
     * The JSON uses the serial names rather than the constant names, so a constant can be renamed
     * without changing the JSON, while editing a SerialName changes it.
     */
    @SerialName("request_inventory") REQUEST_INVENTORY,
    @SerialName("apply_policy") APPLY_POLICY,
    @SerialName("install_apk") INSTALL_APK,
    @SerialName("uninstall_apk") UNINSTALL_APK,
    @SerialName("update_apk") UPDATE_APK,
    @SerialName("send_message") SEND_MESSAGE,
    @SerialName("clear_passcode") CLEAR_PASSCODE,
    @SerialName("lost_mode") LOST_MODE,
    @SerialName("exit_lost_mode") EXIT_LOST_MODE,
    @SerialName("configure_wifi") CONFIGURE_WIFI,
    @SerialName("configure_vpn") CONFIGURE_VPN,
    @SerialName("configure_app_config") CONFIGURE_APP_CONFIG,
    @SerialName("request_attestation") REQUEST_ATTESTATION,
    @SerialName("remote_assist_request") REMOTE_ASSIST_REQUEST,
}
