package com.dalrerex.scheduleapp.domain.gate

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedChecks
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences

/**
 * Tells an install that was already using the toolbox before the Toolbox gate existed: the user
 * made a configuration choice, or checks were already confirmed. Such an install is unlocked
 * without a prompt.
 */
object ToolboxGateMigration {
    fun detectAlreadyConfigured(prefs: ToolboxPreferences, checks: ToolboxConfirmedChecks): Boolean =
        prefs.configured || checks.checks.isNotEmpty()
}
