/*
 * Dialog modes: CONFIRM submits a confirmation, and STATUS only checks server history.
 */
package com.dalrerex.scheduleapp.ui.toolbox

enum class ToolboxServerDialogMode { CONFIRM, STATUS }
