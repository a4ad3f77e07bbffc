/*
 * Storage contract for reading and replacing the saved shift-type anchors.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors

interface ShiftTypeAnchorStore {
    fun get(): ShiftTypeAnchors
    fun set(anchors: ShiftTypeAnchors)
}
