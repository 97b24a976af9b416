/*
 * Hosts the signed-in admin home: a scaffold whose bottom bar and body share one tab index, so
 * picking a tab in the bar swaps the screen in the content area. The open-alert count is fetched
 * once when the shell enters composition and passed to the bar. Navigation outside the tabs goes
 * through the caller's callbacks.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.privador.admin.PrivadorAdminApp

@Composable
fun HomeShell(
    onLogout: () -> Unit,
    onDeviceClick: (String) -> Unit,
    onDeviceTrack: (String) -> Unit = {},
    onDeviceSim: (String) -> Unit = {},
    onAlertsClick: () -> Unit = {},
    onGeofencesClick: () -> Unit = {},
) {
    // Throws ClassCastException if the application class is not PrivadorAdminApp.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    // Tab index shared by the bar and the body. Values 0 to 3 map to fixed screens, and any other
    // value shows the profile.
    var tab by remember { mutableIntStateOf(0) }
    // Stays 0 until the load below succeeds.
    var alertsCount by remember { mutableIntStateOf(0) }
    // Loads the open alert count once; failures leave the count unchanged.
    LaunchedEffect(Unit) { runCatching { alertsCount = app.api.dashboardKPI().alertsOpen } }
    Scaffold(
        bottomBar = {
            NavigationBar {
                homeShellNavigationBarContent(
                    selectedTab = tab,
                    onTabSelected = { tab = it },
                    alertsCount = alertsCount,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                // Opening alerts from the dashboard switches to tab 2 inside the shell instead of
                // calling a caller callback.
                0 -> DashboardScreen(onOpenAlerts = { tab = 2 }, onOpenGeofences = onGeofencesClick)
                1 -> DevicesScreen(onDeviceClick = onDeviceClick)
                2 -> AlertsScreen()
                3 -> EnrollmentScreen()
                else -> ProfileScreen(onLogout = onLogout)
            }
        }
    }
}
