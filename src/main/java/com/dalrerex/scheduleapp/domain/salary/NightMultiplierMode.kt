package com.dalrerex.scheduleapp.domain.salary

import kotlinx.serialization.Serializable

/** How the night-hours rate is derived. */
@Serializable
enum class NightMultiplierMode {
    /**
     * Serialized by constant name, so renaming a constant breaks previously stored values.
     */
    LM,

    BM,
}
