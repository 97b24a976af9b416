/*
 * Wraps a list of AdminDevice for serialization; an absent "devices" field decodes as an empty
 * list.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceList(val devices: List<AdminDevice> = emptyList())
