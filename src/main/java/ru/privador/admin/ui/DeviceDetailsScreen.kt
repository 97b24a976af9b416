/*
 * Shows one device's details, command buttons and command history. On entry, and whenever deviceId
 * changes, it loads the device and then its commands. Each command button sends a command and
 * reloads the history. The route and SIM-history buttons only hand the id back to the caller.
 * Errors go to the screen's own snackbar.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.R
import ru.privador.admin.net.AdminDevice
import ru.privador.admin.net.DeviceCommand
import ru.privador.admin.theme.DangerRed
import ru.privador.admin.util.RelativeTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailsScreen(
    deviceId: String,
    onBack: () -> Unit,
    onTrack: (String) -> Unit,
    onSimHistory: (String) -> Unit,
) {
    // The cast fails with ClassCastException if the Application is another class.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    // This scope is cancelled when the screen leaves composition, so a command request still in
    // flight is cancelled too.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Null until the first load succeeds. While it is null the details card is hidden and the
    // title shows the fallback text.
    val device = remember { mutableStateOf<AdminDevice?>(null) }
    val commands = remember { mutableStateOf<List<DeviceCommand>>(emptyList()) }

    // Keyed on deviceId, so opening another device reruns the load. Both calls share one
    // runCatching: if getDevice fails, the commands are not fetched. If deviceCommands fails, the
    // device still shows.
    LaunchedEffect(deviceId) {
        runCatching {
            device.value = app.api.getDevice(deviceId)
            commands.value = app.api.deviceCommands(deviceId)
        }.onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
    }

    // Label resource to wire name (CommandType @SerialName).
    val actions = listOf(
        R.string.action_lock to "lock",
        R.string.action_locate to "locate",
        R.string.action_reboot to "reboot",
        R.string.action_wipe to "wipe",
        R.string.action_lost_mode to "lost_mode",
    )

    // The title falls back to a generic label until the device has loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device.value?.displayName ?: "Устройство") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Until the device loads, the list starts with the buttons.
            device.value?.let { d ->
                item {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        ),
                    ) {
                        Column(Modifier.padding(12.dp).fillMaxWidth()) {
                            // Joins manufacturer and model with a space and drops nulls. For
                            // example, manufacturer Google and model null give "Google"; both null
                            // give an empty string and so a dash.
                            InfoRow("Модель", listOfNotNull(d.manufacturer, d.model).joinToString(" ").ifBlank { "—" })
                            InfoRow("Версия ОС", d.osVersion ?: "—")
                            InfoRow("Серийный номер", d.serial ?: "—")
                            InfoRow("IMEI", d.imei ?: "—")
                            // The status line is a Row because StatusBadge draws its own coloured
                            // surface.
                            Row { Text("Статус: ", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); StatusBadge(d) }
                            // A battery of 87 prints as "87%", and null prints as a dash.
                            InfoRow("Батарея", d.lastBattery?.let { "$it%" } ?: "—")
                            InfoRow("Последняя связь", RelativeTime.format(d.lastSeenAt))
                            InfoRow("Последний IP", d.lastIp ?: "—")
                            InfoRow("Владелец", d.ownerLabel ?: "—")
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each pair becomes one button: the string resource is its label and the wire
                    // name is sent as the command type.
                    actions.forEach { (label, type) ->
                        OutlinedButton(onClick = {
                            scope.launch {
                                // Only a successful send reloads the history and shows the
                                // confirmation. A send failure shows the message cut to 140
                                // characters.
                                runCatching { app.api.sendCommand(deviceId, type) }
                                    .onSuccess {
                                        // A failed history reload is ignored; the command was sent.
                                        runCatching { commands.value = app.api.deviceCommands(deviceId) }
                                        snackbar.showSnackbar("Команда отправлена")
                                    }
                                    .onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
                    }
                    // These two buttons only navigate and make no API calls here.
                    OutlinedButton(onClick = { onTrack(deviceId) }, modifier = Modifier.fillMaxWidth()) { Text("Маршрут") }
                    OutlinedButton(onClick = { onSimHistory(deviceId) }, modifier = Modifier.fillMaxWidth()) { Text("История SIM") }
                }
            }
            item { Text("История команд", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp)) }
            // The placeholder also shows while the first load is pending or after it failed,
            // because the list is still empty then.
            if (commands.value.isEmpty()) {
                item { Text("Команд не было", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Keys must be unique within the list, since LazyColumn rejects duplicate keys.
            items(commands.value, key = { it.id }) { c ->
                Column(Modifier.fillMaxWidth()) {
                    Text("${c.type} — ${c.status}", fontSize = 14.sp)
                    Text(RelativeTime.format(c.createdAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The error line appears only when the command reported one.
                    c.error?.let { Text(it, fontSize = 12.sp, color = DangerRed) }
                }
            }
        }
    }
}

/**
 * Label and value on a single small line.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Text("$label: $value", fontSize = 13.sp)
}
