package com.dalrerex.scheduleapp.domain.comparison

/**
 * How the timecard rows were located.
 */
enum class RowLocationKind {
    /** The rows were located automatically. */
    AUTOMATIC,

    /** The user located the rows by hand. */
    MANUAL,
}
