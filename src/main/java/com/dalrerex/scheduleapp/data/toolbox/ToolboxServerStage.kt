package com.dalrerex.scheduleapp.data.toolbox

/** Progress steps a toolbox server call reports, in the order they are reached. */
enum class ToolboxServerStage {
    SERVER_FOUND,
    CREDENTIALS_SENT,
    AUTHENTICATED,
    CONFIRMATION_SENT,
    HISTORY_RECEIVED,
}
