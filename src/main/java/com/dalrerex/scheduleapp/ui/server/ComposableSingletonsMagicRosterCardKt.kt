/*
 * Supplies fixed composable contents for the magic roster card, each a top-level lambda built once
 * and reused on every composition. stringResource looks the text up each time the lambda composes,
 * so it follows the current locale.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalrerex.scheduleapp.R

internal val magicRosterEditName: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Edit,
        contentDescription = stringResource(R.string.magic_roster_edit_name),
    )
}

internal val magicRosterNameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.magic_roster_name_label))
}

internal val magicRosterOpenRosterButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.magic_roster_open_roster),
        modifier = Modifier.padding(start = 8.dp),
    )
}
