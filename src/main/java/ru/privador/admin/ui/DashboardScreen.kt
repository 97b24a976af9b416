/*
 * Shows a scrollable list of dashboard counters fetched once from the admin API. The figures live
 * in a remembered DashboardKPI state that starts at its defaults. Each row is a label, a number
 * and an optional tap handler. Only the open-alerts and geofences rows navigate, through callbacks
 * passed in by the caller.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.R
import ru.privador.admin.net.DashboardKPI

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(onOpenAlerts: () -> Unit, onOpenGeofences: () -> Unit) {
    // The cast fails with ClassCastException if the Application is another class.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val snackbar = remember { SnackbarHostState() }
    // remember keeps the counters across recompositions but not when the composition is recreated.
    // After that the LaunchedEffect runs again and reloads them.
    val kpi = remember { mutableStateOf(DashboardKPI()) }

    // Loads once; on failure the zero figures stay.
    LaunchedEffect(Unit) {
        // A null error message falls back to the fixed text, and a long one is cut to 140
        // characters.
        runCatching { kpi.value = app.api.dashboardKPI() }
            .onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
    }

    // Read once per recomposition, so every row shows the same snapshot.
    val k = kpi.value
    // Label, value, optional click.
    val rows: List<Triple<String, Int, (() -> Unit)?>> = listOf(
        Triple("Устройств всего", k.devicesTotal, null),
        Triple("Активных", k.devicesActive, null),
        Triple("Потеряно", k.devicesLost, null),
        Triple("Офлайн 24 ч", k.devicesOffline24h, null),
        Triple("Открытых тревог", k.alertsOpen, onOpenAlerts),
        Triple("Смена SIM 24 ч", k.simChanged24h, null),
        Triple("Вскрытий 24 ч", k.tamper24h, null),
        Triple("Событий геозон 24 ч", k.geofenceEvents24h, null),
        Triple("Геозон", k.geofencesTotal, onOpenGeofences),
        Triple("Отклонение от политики 24 ч", k.policyDriftDevices24h, null),
        Triple("Нарушений соответствия 24 ч", k.complianceFail24h, null),
        Triple("Команд 24 ч", k.commands24h, null),
        Triple("Команд в очереди", k.commandsPending, null),
        Triple("Ожидают регистрации", k.enrollmentsPending, null),
    )

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.dashboard_title)) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Destructures the Triple. Rows with a handler get clickable; the rest get an empty
            // Modifier, so they show no ripple and ignore taps.
            items(rows) { (label, value, onClick) ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth()
                        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ),
                ) {
                    Row(Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The raw integer is shown with no formatting; before the load it is the
                        // default value.
                        Text(value.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
