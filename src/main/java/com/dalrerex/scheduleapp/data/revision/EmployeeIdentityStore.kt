package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EmployeeIdentity

/**
 * Persistence for the local [EmployeeIdentity] record.
 */
interface EmployeeIdentityStore {
    /**
     * Null when nothing has been stored or after clear.
     */
    fun get(): EmployeeIdentity?

    fun set(employeeId: String, displayName: String)

    fun clear()
}
