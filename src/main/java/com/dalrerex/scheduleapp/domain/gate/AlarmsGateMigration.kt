package com.dalrerex.scheduleapp.domain.gate

import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet

/**
 * Tells an install that was already using alarms before the Alarms gate existed: a shift card was
 * configured, or alarms were already computed. Such an install is unlocked without a prompt.
 */
object AlarmsGateMigration {
    fun detectAlreadyConfigured(persisted: AlarmPreferences, existingAlarmRow: AlarmSet?): Boolean =
        persisted.dayConfigured || persisted.nightConfigured || persisted.trConfigured ||
            existingAlarmRow?.alarms?.isNotEmpty() == true
}
