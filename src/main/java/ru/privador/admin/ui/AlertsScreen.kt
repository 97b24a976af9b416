/*
 * Shows open admin alerts as cards, with a segmented filter by event type, pull-to-refresh and
 * snackbar error reporting. AlertsScreen keeps the alert list, a loading flag and the selected
 * filter index in remembered state. Changing the index restarts a LaunchedEffect that calls
 * reload, which fetches through app.api.listAlerts with status "open" and the chosen event type;
 * pulling down runs the same reload in the screen's coroutine scope. The list body comes from
 * PullToRefreshAlertsContent, which is handed those same state holders, and AlertItem renders a
 * single alert tinted by its severity.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminAlert
import ru.privador.admin.theme.DangerRed
import ru.privador.admin.theme.WarnAmber
import ru.privador.admin.util.RelativeTime

/**
 * Keys are lowercase because AlertItem lowercases the severity before looking it up; any other
 * severity falls back to gray.
 */
private val SeverityColors = mapOf(
    "critical" to DangerRed,
    "high" to Color(0xFFFF6B00),
    "medium" to WarnAmber,
    "low" to Color(0xFF9CA3AF),
)

/**
 * Each pair is a chip label and the event type passed to listAlerts, where null sends no
 * event-type filter. selectedFilter stores a position in this list, so reordering it changes which
 * filter the default index 0 selects.
 */
internal val FilterChips: List<Pair<String, String?>> = listOf(
    "Все" to null,
    "SIM" to "sim_changed",
    "Tamper" to "tamper",
    "Geo" to "geofence_breach",
    "Offline" to "device_offline",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen() {
    // The cast throws ClassCastException if the application object is not a PrivadorAdminApp.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    val alerts = remember { mutableStateOf<List<AdminAlert>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    // Index into FilterChips; starting at 0 means the screen first loads with no event-type
    // filter.
    val selectedFilter = remember { mutableIntStateOf(0) }

    // alerts is replaced only on success, so a failed request keeps the previous list.
    // showSnackbar suspends until the snackbar is dismissed, so after a failure loading stays
    // true, and the refresh indicator stays visible, until then. The message is cut to 140
    // characters, with a fixed fallback when the exception has none.
    suspend fun reload() {
        loading.value = true
        runCatching {
            alerts.value = app.api.listAlerts("open", FilterChips[selectedFilter.intValue].second)
        }.onFailure {
            snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка")
        }
        loading.value = false
    }

    // Runs on first composition and again whenever the index changes; a change cancels the running
    // effect before starting a new reload.
    LaunchedEffect(selectedFilter.intValue) { reload() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Тревоги") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // One button per FilterChips entry; clicking only updates the index, and the
                // LaunchedEffect above performs the reload.
                FilterChips.forEachIndexed { i, (label, _) ->
                    SegmentedButton(
                        selected = selectedFilter.intValue == i,
                        onClick = { selectedFilter.intValue = i },
                        shape = SegmentedButtonDefaults.itemShape(i, FilterChips.size),
                    ) {
                        Text(label)
                    }
                }
            }

            // Bound to loading, so the indicator appears for filter-triggered reloads as well as
            // for pulls.
            PullToRefreshBox(
                isRefreshing = loading.value,
                onRefresh = { scope.launch { reload() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The call returns a block that is invoked with this box's content scope as its
                // receiver.
                PullToRefreshAlertsContent(scope, app, alerts, loading, selectedFilter, snackbar).invoke(this)
            }
        }
    }
}

@Composable
internal fun AlertItem(alert: AdminAlert) {
    // Lowercasing makes "HIGH" and "high" map to the same color.
    val sevColor = SeverityColors[alert.severity.lowercase()] ?: Color.Gray

    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Severity-tinted circular icon
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(sevColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Notifications, contentDescription = null, modifier = Modifier.size(18.dp), tint = sevColor)
            }
            Spacer(Modifier.width(10.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        alert.severity.uppercase(),
                        color = sevColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Underscores become spaces, so "geofence_breach" shows as "geofence breach".
                    Text(alert.eventType.replace("_", " "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                }
                Text(alert.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2)
                Row(verticalAlignment = Alignment.Top) {
                    // With no device id, both the id and its spacer are skipped, and the time
                    // moves to the start of the row.
                    alert.deviceId?.let {
                        // Shows at most the first eight characters; shorter ids appear whole.
                        Text(it.take(8), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Spacer(Modifier.width(8.dp))
                    }
                    // Prefers lastSeenAt and falls back to firstSeenAt when it is null.
                    Text(RelativeTime.format(alert.lastSeenAt ?: alert.firstSeenAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }

            // The badge shows only for repeated alerts, e.g. count 3 renders "x3", while a count
            // of 1 shows nothing.
            if (alert.count > 1) {
                Surface(
                    modifier = Modifier.padding(start = 6.dp),
                    shape = CircleShape,
                    color = sevColor.copy(alpha = 0.15f),
                ) {
                    Text("x${alert.count}", color = sevColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}
