package com.dalrerex.scheduleapp.ui.toolbox

/** One line in the server request/response log. */
data class ToolboxPipelineLogLine(
    val text: String,
    val isError: Boolean = false,
)
