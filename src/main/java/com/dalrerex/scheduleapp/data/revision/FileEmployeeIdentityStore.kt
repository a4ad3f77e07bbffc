package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EmployeeIdentity
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Provides an app-private single-file implementation for active employee identity.
 *
 * Promise: Persists only the lightweight profile selected through onboarding.
 * Assumption: The injected file lives under app-owned storage.
 * Danger if broken: The active employee could be lost or stored outside app control.
 */
internal class FileEmployeeIdentityStore(
    private val file: File,
) : EmployeeIdentityStore {
    /**
     * Unknown keys are ignored so a file with extra fields still decodes instead of reading as no
     * identity.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Reads the current active employee identity.
     *
     * Promise: Returns `null` only when no identity has been persisted or the file is unreadable.
     * Assumption: The file contains one serialized [EmployeeIdentity].
     * Danger if broken: Onboarding could repeat unnecessarily after app restart.
     */
    override fun get(): EmployeeIdentity? {
        // A missing file and corrupt contents both return null, so callers see no active identity
        // in either case.
        if (!file.isFile) return null
        return runCatching {
            json.decodeFromString<EmployeeIdentity>(file.readText())
        }.getOrNull()
    }

    /**
     * Persists the selected employee identity.
     *
     * Promise: Overwrites any previously stored active employee.
     * Assumption: The caller has chosen the employee explicitly.
     * Danger if broken: Downstream surfaces could load the wrong employee schedule.
     */
    override fun set(employeeId: String, displayName: String) {
        // Creates the parent directory so the first write succeeds on a fresh install. writeText
        // replaces the whole file.
        file.parentFile?.mkdirs()
        file.writeText(
            json.encodeToString(
                EmployeeIdentity(
                    employeeId = employeeId,
                    employeeDisplayName = displayName,
                ),
            ),
        )
    }

    /**
     * Clears the active employee identity intentionally.
     *
     * Promise: Does not delete imported schedule data.
     * Assumption: Only stored identity should be removed.
     * Danger if broken: Callers might forget that schedules remain locally available.
     */
    override fun clear() {
        // A no-op when nothing is stored; the delete result is not checked.
        if (file.isFile) file.delete()
    }
}
