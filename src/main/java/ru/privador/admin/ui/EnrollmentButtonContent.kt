/*
 * Draws the inside of the create-enrollment button as one row: an optional small spinner, then a
 * plus icon, then the label.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое кнопки «Создать код регистрации».
 */
@Composable
internal fun RowScope.EnrollmentButtonContent(creating: MutableState<Boolean>) {
    // Reading creating.value here makes the row recompose when the flag flips. While it is true,
    // the 18 dp spinner and its 8 dp gap push the icon and label to the right.
    if (creating.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    // The null contentDescription marks the icon as decorative, so the text alone names the
    // button.
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Создать код регистрации")
}
