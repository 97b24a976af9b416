/*
 * Wraps a list of DeviceCommand for serialization; an absent "commands" field decodes as an empty
 * list.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCommandList(val commands: List<DeviceCommand> = emptyList())
