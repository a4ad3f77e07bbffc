package com.dalrerex.scheduleapp.data.versioncheck

/**
 * Per-step checklist and progress shown during an update download.
 *
 * @property steps Ordered checklist rows for the download flow.
 * @property downloadPercent Download progress in percent, or null when unknown.
 * @property readyToInstall True when the download is complete and ready to install.
 * @property failed True when the flow stopped after a step error.
 */
data class UpdateDownloadUiState(
    val steps: List<UpdateStep> = UpdateStepKey.entries.map { key ->
        UpdateStep(key, UpdateStepStatus.PENDING)
    },
    val downloadPercent: Int? = null,
    val readyToInstall: Boolean = false,
    val failed: Boolean = false,
)
