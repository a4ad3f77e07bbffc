/*
 * Returns the manifest entries newer than the installed version, taken from latest plus history,
 * with the highest version code first.
 */
package com.dalrerex.scheduleapp.domain.versioncheck

import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestDto
import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestEntryDto

fun missedVersionEntries(
    manifest: VersionManifestDto,
    installedVersionCode: Int
): List<VersionManifestEntryDto> {
    val allEntries = listOf(manifest.latest) + manifest.history
    return allEntries
        .filter { it.versionCode > installedVersionCode }
        .sortedByDescending { it.versionCode }
}
