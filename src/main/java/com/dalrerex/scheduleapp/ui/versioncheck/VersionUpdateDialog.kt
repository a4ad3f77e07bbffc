/*
 * Shows a modal dialog that lists each missed version entry with its notes, then a download
 * button, a later button and three link buttons that open web pages. The caller supplies the
 * entries and both callbacks. Tapping outside the dialog calls the same onLater callback as the
 * later button. Link taps go through openUrl, which starts a view intent from the context captured
 * during composition.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestEntryDto

private const val SITE_URL = "https://vendor.example/apps/schedule/"
private const val GUIDE_URL = "https://vendor.example/apps/schedule/guide.html"
private const val CHANGELOG_URL = "https://vendor.example/apps/schedule/changelog.html"

@Composable
fun VersionUpdateDialog(
    missedEntries: List<VersionManifestEntryDto>,
    onDownloadNow: () -> Unit,
    onLater: () -> Unit
) {
    // The context is read during composition because the click lambdas run outside it, and openUrl
    // needs a context to start an activity.
    val context = LocalContext.current

    // confirmButton and dismissButton are left empty, so all actions sit inside the text slot
    // below the entry list rather than in the dialog's own button row.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {},
        dismissButton = {},
        title = { Text(stringResource(R.string.version_check_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The entry list is capped at 260 dp and scrolls, so a long list cannot push the
                // buttons and links out of view.
                Column(
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A divider goes before every entry except the first, so three entries get two
                    // dividers, and an empty list shows nothing here.
                    missedEntries.forEachIndexed { index, entry ->
                        if (index > 0) HorizontalDivider()
                        Text(
                            stringResource(R.string.version_check_entry_header, entry.version, entry.versionCode),
                            fontWeight = FontWeight.Bold
                        )
                        // An entry with no notes still gets a placeholder line, so its header
                        // never stands alone.
                        if (entry.notes.isEmpty()) {
                            Text(stringResource(R.string.version_check_entry_no_notes))
                        } else {
                            entry.notes.forEach { Text("• $it") }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onDownloadNow) { Text(stringResource(R.string.version_check_download_now)) }
                    TextButton(onClick = onLater) { Text(stringResource(R.string.version_check_later)) }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The labels are resolved here because stringResource can only be called
                    // during composition; each click lambda captures just its url.
                    listOf(
                        stringResource(R.string.version_check_link_site) to SITE_URL,
                        stringResource(R.string.version_check_link_guide) to GUIDE_URL,
                        stringResource(R.string.version_check_link_changelog) to CHANGELOG_URL
                    ).forEach { (label, url) ->
                        TextButton(onClick = { openUrl(context, url) }) {
                            Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    )
}

// Failures such as a missing browser are ignored.
private fun openUrl(context: Context, url: String) {
    // The result of runCatching is discarded, so a failed launch gives no feedback and the dialog
    // stays open.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
