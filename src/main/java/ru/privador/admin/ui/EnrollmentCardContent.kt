/*
 * Shows a freshly created enrollment as a centered column: a QR icon, the code in large bold
 * primary text, its expiry time formatted by RelativeTime.absolute, and the QR payload string
 * under a small caption. The caller supplies both the response and the finished QR string, and
 * nothing here changes them.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.admin.net.CreateEnrollmentResp
import ru.privador.admin.util.RelativeTime

/**
 * Содержимое карточки сразу после создания enrollment:
 * крупный код, expires-at, QR-payload строка.
 */
@Composable
internal fun ColumnScope.EnrollmentCardContent(result: CreateEnrollmentResp, qrString: String) {
    // The inner Column adds 20 dp of padding and fills the width, so every child is centered
    // across the whole card.
    Column(
        Modifier.padding(20.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.QrCode, null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        // The code is the focal element: 32 sp bold with 4 sp letter spacing, so each character
        // stands apart from its neighbours.
        Text(
            result.code,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 32.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The expiry is shown as an absolute time rather than a relative one, in small muted text.
        Text(
            "Действует до: ${RelativeTime.absolute(result.expiresAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "QR-строка:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp, fontWeight = FontWeight.Medium,
        )
        // The payload uses 10 sp centered text with a 4 dp gap under its caption. Because the
        // column has a fixed width, a long string wraps into several centered lines instead of
        // widening the card.
        Text(
            qrString,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
        )
    }
}
