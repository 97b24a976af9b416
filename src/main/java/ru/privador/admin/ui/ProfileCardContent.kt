/*
 * Draws a centered profile card with a tinted circular avatar, the email held by the token store,
 * and the role in capitals once it is known. The role is read through a MutableState, so the card
 * recomposes when loadProfile fills it in. If that request fails, the card stays without a role
 * line.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.admin.PrivadorAdminApp

@Composable
fun ColumnScope.ProfileCardContent(app: PrivadorAdminApp, role: MutableState<String?>) {
    Column(Modifier.padding(20.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping comes before background so the 15%-alpha primary tint fills only the 72dp
        // circle; in the other order the whole square would be tinted.
        Box(Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            // The null content description keeps this decorative icon out of accessibility output.
            Icon(Icons.Filled.Person, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(12.dp))
        // A missing email falls back to a dash so the line is never empty.
        Text(app.tokenStore.userEmail ?: "—", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The spacer sits inside the let, so no gap is left while the role is unknown.
        role.value?.let {
            Spacer(Modifier.height(4.dp))
            // For example, "admin" shows as ADMIN; Kotlin's uppercase() is locale-invariant.
            Text(it.uppercase(), color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
