package ru.privador.admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before setContent so AdminApp draws behind the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { AdminApp() }
    }
}
