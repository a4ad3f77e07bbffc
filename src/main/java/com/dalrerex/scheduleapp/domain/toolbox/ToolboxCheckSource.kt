package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

/** Where a per-shift confirmation came from. */
@Serializable
enum class ToolboxCheckSource {
    /**
     * Serialized by name, so renaming a value breaks stored data.
     */
    LOCAL_BUTTON,
    SERVER_RECONCILED,
    SERVER_VERIFIED
}
