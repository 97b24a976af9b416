/*
 * Provides pieces for the track screen: a back icon, a day header that fetches one device's points
 * for a local calendar day, and a row that prints one point. The header writes into a list state
 * owned by the caller and never loads on its own. A fetch starts only when an arrow is tapped, so
 * the initial points come from the caller.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.TrackPoint
import ru.privador.admin.util.RelativeTime
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Day, month and year, with two-digit day and month, separated by dots.
 */
private val DayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}

/** Day switcher above the track: shows the day and point count, loads the chosen day. */
@Composable
fun TrackHeader(deviceId: String, pointsHolder: MutableState<List<TrackPoint>>) {
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val scope = rememberCoroutineScope()
    // The zone and today are recomputed on every recomposition, so the forward limit moves past
    // midnight.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Saveable so the day survives the header scrolling out of the lazy list.
    val day = rememberSaveable { mutableStateOf(today) }
    // The job is remembered but not saved, so only the day survives the header leaving the list.
    val job = remember { mutableStateOf<Job?>(null) }

    // Sets the day before fetching, so if the fetch fails the header shows the new day with the
    // old points.
    fun load(d: LocalDate) {
        day.value = d
        // A newer step cancels the older load, so a late reply can't overwrite it.
        job.value?.cancel()
        job.value = scope.launch {
            // The window runs from local midnight to the next local midnight, as ISO-8601 UTC
            // instants. On a daylight-saving change day it covers 23 or 25 hours.
            val from = d.atStartOfDay(zone).toInstant().toString()
            val to = d.plusDays(1).atStartOfDay(zone).toInstant().toString()
            // On failure the old points stay.
            runCatching { app.api.deviceTrack(deviceId, from, to) }
                .onSuccess { pointsHolder.value = it }
        }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { load(day.value.minusDays(1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Предыдущий день")
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(day.value.format(DayFormat), fontWeight = FontWeight.SemiBold)
            // Counts whatever the caller's list holds, which may belong to an earlier day if the
            // last fetch failed.
            Text("Точек: ${pointsHolder.value.size}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Disabled on today, so future days cannot be chosen. The back arrow has no limit.
        IconButton(onClick = { load(day.value.plusDays(1)) }, enabled = day.value.isBefore(today)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Следующий день")
        }
    }
}

@Composable
fun TrackPointRow(point: TrackPoint) {
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(RelativeTime.absolute(point.recordedAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Locale.US keeps the decimal point, so the comma only separates lat and lon.
        val coords = String.format(Locale.US, "%.5f, %.5f", point.lat, point.lon)
        // Accuracy is rounded to whole metres, so 12.4 gives " ±12 м". A missing accuracy adds
        // nothing.
        Text(coords + (point.accuracy?.let { " ±${it.roundToInt()} м" } ?: ""), fontSize = 14.sp)
    }
}
