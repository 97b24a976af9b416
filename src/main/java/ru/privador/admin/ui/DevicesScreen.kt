/*
 * Lists every device fetched once from the admin API and opens a device when its card is tapped. A
 * loading flag and the device list are remembered together, and the body shows a spinner, an empty
 * message or the list depending on both. StatusBadge maps a device's status category to a Russian
 * label and colour; the details screen uses it too.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.R
import ru.privador.admin.net.AdminDevice
import ru.privador.admin.net.DeviceStatus
import ru.privador.admin.theme.DangerRed
import ru.privador.admin.theme.successGreen
import ru.privador.admin.util.RelativeTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(onDeviceClick: (String) -> Unit) {
    // The cast fails with ClassCastException if the Application is another class.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val snackbar = remember { SnackbarHostState() }
    val devices = remember { mutableStateOf<List<AdminDevice>>(emptyList()) }
    // Starts true so the spinner shows before the first reply arrives.
    val loading = remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        runCatching { devices.value = app.api.listDevices() }
            .onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
        // Cleared after success and after failure alike, so a failed load shows the empty message
        // instead of an endless spinner.
        loading.value = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.devices_title)) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                // The spinner shows only while loading with nothing to display. A non-empty list
                // always wins.
                loading.value && devices.value.isEmpty() -> CircularProgressIndicator()
                devices.value.isEmpty() -> Text("Нет устройств", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by id so each row keeps its state when the list changes; ids must be
                    // unique.
                    items(devices.value, key = { it.id }) { d -> DeviceRow(d, onClick = { onDeviceClick(d.id) }) }
                }
            }
        }
    }
}

@Composable
private fun DeviceRow(d: AdminDevice, onClick: () -> Unit) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is cut to one line. weight with fill = false lets it shrink without
                // stretching, so the badge stays visible next to it.
                Text(d.displayName, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(8.dp))
                StatusBadge(d)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null battery shows a dash; otherwise the percentage follows the battery emoji.
                Text(d.lastBattery?.let { "🔋 $it%" } ?: "—", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(12.dp))
                Text(RelativeTime.format(d.lastSeenAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Small coloured label for the device status. */
@Composable
internal fun StatusBadge(d: AdminDevice) {
    // The when has no else branch, so it must cover every DeviceStatus value. OTHER shows the raw
    // status string in grey.
    val (text, color) = when (d.statusBadge) {
        DeviceStatus.ACTIVE -> "активно" to successGreen
        DeviceStatus.LOST -> "потеряно" to DangerRed
        DeviceStatus.WIPED -> "стёрто" to Color.Gray
        DeviceStatus.RETIRED -> "списано" to Color.Gray
        DeviceStatus.OTHER -> d.status to Color.Gray
    }
    // The background is the same colour at 15% alpha, behind text in the full colour.
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.15f)) {
        Text(text, color = color, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp))
    }
}
