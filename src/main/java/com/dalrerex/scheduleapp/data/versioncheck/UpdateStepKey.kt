package com.dalrerex.scheduleapp.data.versioncheck

/** Identifies a step in the update download flow. */
enum class UpdateStepKey {
    /**
     * Declaration order sets checklist order, because default steps map entries in order.
     */
    CONNECTING,
    LOCATING_FILE,
    DOWNLOADING,
}
