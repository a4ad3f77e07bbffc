/*
 * Lets navigation code start an APK update download through a caller-supplied downloader.
 */
package com.dalrerex.scheduleapp.ui.navigation

import com.dalrerex.scheduleapp.data.versioncheck.ApkUpdateDownloader

/** Thin suspend adapter over [ApkUpdateDownloader.start]. */
internal suspend fun startApkDownload(
    downloader: ApkUpdateDownloader
) {
    downloader.start()
}
