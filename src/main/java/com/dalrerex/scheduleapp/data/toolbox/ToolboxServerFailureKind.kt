/*
 * Lists the kinds of failure that a toolbox server call can report.
 */
package com.dalrerex.scheduleapp.data.toolbox

enum class ToolboxServerFailureKind {
    INVALID_CONFIGURATION,
    SERVER_UNREACHABLE,
    MECHANIC_ID_NOT_FOUND,
    INVALID_CREDENTIALS,
    CONFIRMATION_REJECTED,
    SERVER_RESPONSE_CHANGED,
}
