package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/**
 * How one day cell's value was derived:
 *  - PREPARED_CONFIRMED: a prepared value that was confirmed.
 *  - USER_SELECTED_FROM_VOCABULARY: chosen by the user from the vocabulary.
 *  - USER_FREE_TEXT: typed by the user.
 */
@Serializable
enum class DayCellProvenance {
    /**
     * Serialized by constant name, so renaming a constant breaks previously stored values.
     */
    PREPARED_CONFIRMED,
    USER_SELECTED_FROM_VOCABULARY,
    USER_FREE_TEXT,
}
