/*
 * Fills a navigation bar row with five tabs whose indexes, 0 to 4, are fixed by their order here:
 * dashboard, devices, alerts, codes, profile. The caller owns both the selected index and the
 * alert count. Each item only compares selectedTab with its own index and reports that index back
 * through onTabSelected, so the highlight moves only when the caller updates selectedTab.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.privador.admin.R

// Tab order must match HomeShell's when (tab) branches.
@Composable
fun RowScope.homeShellNavigationBarContent(selectedTab: Int, onTabSelected: (Int) -> Unit, alertsCount: Int) {
    // A selectedTab outside 0..4 leaves every item unselected.
    NavigationBarItem(
        selected = selectedTab == 0,
        onClick = { onTabSelected(0) },
        icon = { Icon(Icons.Default.Dashboard, contentDescription = null) },
        label = { Text(stringResource(R.string.tab_dashboard)) },
    )
    NavigationBarItem(
        selected = selectedTab == 1,
        onClick = { onTabSelected(1) },
        icon = { Icon(Icons.Default.PhoneAndroid, contentDescription = null) },
        label = { Text(stringResource(R.string.tab_devices)) },
    )
    NavigationBarItem(
        selected = selectedTab == 2,
        onClick = { onTabSelected(2) },
        icon = {
            // The badge shows only while there are open alerts.
            BadgedBox(badge = { if (alertsCount > 0) Badge { Text(alertsCount.toString()) } }) {
                Icon(Icons.Default.Notifications, contentDescription = null)
            }
        },
        label = { Text("Тревоги") },
    )
    NavigationBarItem(
        selected = selectedTab == 3,
        onClick = { onTabSelected(3) },
        icon = { Icon(Icons.Default.QrCode, contentDescription = null) },
        label = { Text("Коды") },
    )
    NavigationBarItem(
        selected = selectedTab == 4,
        onClick = { onTabSelected(4) },
        icon = { Icon(Icons.Default.Person, contentDescription = null) },
        label = { Text(stringResource(R.string.tab_profile)) },
    )
}
