/*
 * Three orphan states: not yet known, present on the server, or orphaned.
 */
package com.dalrerex.scheduleapp.domain.revision

enum class OrphanStatus {
    UNKNOWN,
    PRESENT_ON_SERVER,
    ORPHANED,
}
