/*
 * Runs the admin app's single activity, whose Compose UI is the app theme wrapped around one
 * navigation host. The start route is chosen from the application's shared token store: "home" if
 * a session token is saved, otherwise "login". Signing in replaces login with home, and logging
 * out wipes the store and replaces home with login, so the back stack never holds both. Device
 * routes carry the device id in the path, and each one returns to the screen below it with
 * popBackStack.
 */
package ru.privador.admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.privador.admin.theme.PrivadorTheme
import ru.privador.admin.ui.DeviceDetailsScreen
import ru.privador.admin.ui.DeviceTrackScreen
import ru.privador.admin.ui.HomeShell
import ru.privador.admin.ui.LoginScreen
import ru.privador.admin.ui.SimHistoryScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { AdminApp() }
    }
}

@Composable
fun AdminApp() {
    PrivadorTheme { RootNav() }
}

@Composable
private fun RootNav() {
    // Throws ClassCastException unless the manifest's application class is PrivadorAdminApp.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    // The controller is remembered across recompositions, so the back stack survives redraws of
    // RootNav.
    val navController = rememberNavController()

    // Start on the home screen when a session token is already stored
    val start = remember { if (app.tokenStore.sessionJwt != null) "home" else "login" }

    // startDestination is read once from the remembered value, so later token changes only move
    // the user through explicit navigate calls.
    NavHost(navController = navController, startDestination = start) {
        composable("login") {
            LoginScreen(onLoggedIn = {
                navController.navigate("home") {
                    // Removing "login" itself from the stack means pressing back on home leaves
                    // the app rather than showing the login form again.
                    popUpTo("login") { inclusive = true }
                }
            })
        }
        composable("home") {
            // Logout calls clear(), which wipes the whole store, including the saved email and
            // chosen API URL, not just the token.
            HomeShell(
                onLogout = {
                    app.tokenStore.clear()
                    navController.navigate("login") {
                        // Inclusive pop drops home, so back from login cannot reach the signed-out
                        // home screen.
                        popUpTo("home") { inclusive = true }
                    }
                },
                onDeviceClick = { id -> navController.navigate("device/$id") },
                onDeviceTrack = { id -> navController.navigate("deviceTrack/$id") },
                onDeviceSim = { id -> navController.navigate("deviceSim/$id") },
                onGeofencesClick = { navController.navigate("geofences") }
            )
        }
        // The id is inserted into the route as-is, and if the argument is missing the destination
        // draws nothing instead of failing.
        composable("device/{id}") { entry ->
            val id = entry.arguments?.getString("id") ?: return@composable
            DeviceDetailsScreen(
                deviceId = id,
                onBack = { navController.popBackStack() },
                onTrack = { deviceId -> navController.navigate("deviceTrack/$deviceId") },
                onSimHistory = { deviceId -> navController.navigate("deviceSim/$deviceId") }
            )
        }
        composable("deviceTrack/{id}") { entry ->
            val id = entry.arguments?.getString("id") ?: return@composable
            DeviceTrackScreen(
                deviceId = id,
                onBack = { navController.popBackStack() }
            )
        }
        composable("deviceSim/{id}") { entry ->
            val id = entry.arguments?.getString("id") ?: return@composable
            SimHistoryScreen(
                deviceId = id,
                onBack = { navController.popBackStack() }
            )
        }
        composable("geofences") {
            Text("Geofences (WEB)")
        }
    }
}
