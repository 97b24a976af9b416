/*
 * Shows one device's track as a list of points loaded with app.api.deviceTrack, with a back
 * button, a refresh action and a snackbar for errors. The points and loading state holders are
 * shared by three parts: the initial load, the refresh button and the list. The list reads both
 * holders, and TrackHeader receives the points holder itself. The spinner replaces the list only
 * while a load runs and no points are held.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.TrackPoint

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceTrackScreen(deviceId: String, onBack: () -> Unit) {
    // Throws ClassCastException if the application class is not PrivadorAdminApp.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Neither holder is keyed by deviceId, so the effect below resets them when the id changes.
    val points = remember { mutableStateOf<List<TrackPoint>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }

    // Keyed on deviceId, so a new id cancels the running load and fetches again. The previous
    // device's points are cleared first, so neither the load nor its failure shows them.
    LaunchedEffect(deviceId) {
        points.value = emptyList()
        loading.value = true
        runCatching {
            points.value = app.api.deviceTrack(deviceId)
        }.onFailure { e ->
            snackbar.showSnackbar(e.message?.take(140) ?: "Ошибка")
        }
        // Reached after success or failure, but showSnackbar suspends until the snackbar is
        // dismissed or times out, so a failed load keeps the spinner up until then.
        loading.value = false
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Маршрут") },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // Unlike the initial load, refresh keeps the old points, so the
                            // spinner condition below stays false and the current list stays
                            // visible while it reloads.
                            loading.value = true
                            // On failure the earlier points remain on screen.
                            runCatching { points.value = app.api.deviceTrack(deviceId) }
                                .onFailure { e -> snackbar.showSnackbar(e.message?.take(140) ?: "Ошибка") }
                            loading.value = false
                        }
                    }) { Icon(Icons.Default.Refresh, contentDescription = "Обновить") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        if (loading.value && points.value.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Ends the content lambda here, so the list is not composed while the spinner shows.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header is always the first item, even when there are no points.
            item {
                TrackHeader(deviceId = deviceId, pointsHolder = points)
            }
            // Also shown after a failed first load, because loading is false by then and points is
            // still empty.
            if (points.value.isEmpty()) {
                item {
                    Text(
                        "За этот день трек не записан: устройство не передавало координаты " +
                            "(нет интернета или права «Только когда используется» вместо «Все время»).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The index is ignored, and each point is drawn in the order the API returned it.
            itemsIndexed(points.value) { _, point ->
                TrackPointRow(point)
            }
        }
    }
}
