package com.dalrerex.scheduleapp.data.versioncheck

/** Lifecycle of one download step in the in-app updater UI. */
enum class UpdateStepStatus {
    /**
     * Every step in a default UpdateDownloadUiState starts here.
     */
    PENDING,
    IN_PROGRESS,
    OK,
    FAILED,
}
