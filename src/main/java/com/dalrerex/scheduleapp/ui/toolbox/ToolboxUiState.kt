package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPhase
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCompletionSummary
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedCheck
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerEffectiveConfirmation
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxStateReport
import com.dalrerex.scheduleapp.domain.toolbox.TrackedShiftRow

/**
 * Immutable snapshot of the toolbox screen state. Because this is a data class, a change means
 * building a new instance with copy(), and equality compares every field, with lists compared by
 * content. The lead time is held as raw text ("30" by default) rather than a number, so input that
 * does not parse can stay on screen next to leadTimeError. A fresh state has the alarm on, the
 * notification off and vibration on. The main card and the confirmation card start expanded; the
 * upcoming, log and cleanup cards start collapsed. For the nullable fields, null means nothing is
 * pending, open or loaded, such as no delete awaiting confirmation, no server dialog and no
 * tracked row.
 */
data class ToolboxUiState(
    val leadTimeMinutesText: String = "30",
    val leadTimeError: String? = null,
    val alarmChecked: Boolean = true,
    val notificationChecked: Boolean = false,
    val cardExpanded: Boolean = true,
    val confirmation: String? = null,
    val upcomingReminders: List<ToolboxReminder> = emptyList(),
    val upcomingCardExpanded: Boolean = false,
    /** Eintragungs-Log. */
    val confirmedChecks: List<ToolboxConfirmedCheck> = emptyList(),
    val logCardExpanded: Boolean = false,
    /** Log-Zeile, deren Löschung gerade bestätigt werden soll. */
    val pendingLogDeleteDate: String? = null,
    /** false → Eintragungs-Log aus. */
    val recordsEnabled: Boolean = true,
    /** Aktuell getrackte Schicht-Zeile. */
    val trackedRow: TrackedShiftRow? = null,
    /** Phase der getrackten Zeile. */
    val trackedPhase: ShiftPhase? = null,
    /** Block-Code der getrackten Zeile. */
    val trackedRowCode: String? = null,
    /** Schicht-Endzeit der getrackten Zeile als Text. */
    val shiftEndTimeText: String? = null,
    /** Datum, dessen Löschung gerade bestätigt werden soll. Nicht mit
     *  [pendingLogDeleteDate] verwechseln. */
    val pendingDeleteDate: String? = null,
    /** false → Bestätigungs-Fortschrittskarte eingeklappt. */
    val confirmationCardExpanded: Boolean = true,
    /** Abschluss-Zusammenfassung für heute. */
    val todayCompletion: ToolboxCompletionSummary? = null,
    /** Aktiver Server-Dialog. */
    val serverDialogMode: ToolboxServerDialogMode? = null,
    val statementVisible: Boolean = false,
    val statementAccepted: Boolean = false,
    val statementError: String? = null,
    val mechanicIdText: String = "",
    val pinText: String = "",
    val mechanicIdError: String? = null,
    val pinError: String? = null,
    val credentialsSaved: Boolean = false,
    val credentialSaveError: String? = null,
    val handshakeChecking: Boolean = false,
    val handshakeError: String? = null,
    val serverPipelineRunning: Boolean = false,
    val serverPipelineLog: List<ToolboxPipelineLogLine> = emptyList(),
    val serverPipelineError: String? = null,
    val serverHistory: List<ToolboxServerHistoryEntry> = emptyList(),
    /** Wirksame Bestätigungen laut Server. */
    val serverEffectiveConfirmations: List<ToolboxServerEffectiveConfirmation> = emptyList(),
    val serverConfirmationResult: ToolboxServerHistoryEntry? = null,
    /** Datum der Schicht, die gerade bestätigt wird. */
    val serverConfirmationShiftDate: String? = null,
    val localStatusSaved: Boolean =false,
    val reconciliationMessage: String? = null,
    /** Code der Schicht, deren Zeiten gerade bearbeitet werden. */
    val editingShiftTimeCode: String? = null,
    val editingShiftTimeDefaultStart: String? = null,
    val editingShiftTimeDefaultEnd: String? = null,
    val editingShiftTimeHours: Double? = null,
    /** false → Cleanup-Karte eingeklappt (Standard). */
    val cleanupCardExpanded: Boolean = false,
    /** Aufbewahrungsdauer in Tagen. */
    val cleanupRetentionDays: Int? = null,
    /** true → Gate freigeschaltet. */
    val gateUnlocked: Boolean = false,
    /** true → Gate-Dialog offen. */
    val gateDialogVisible: Boolean = false,
    /** Uri des gewählten Tons. */
    val soundUri: String? = null,
    val soundDisplayName: String? = null,
    val vibrationEnabled: Boolean = true,
    /** Lokaler Toolbox-Statusbericht. */
    val toolboxStateReport: ToolboxStateReport? =null,
    /** Toolbox-Statusbericht für den Rückzug. */
    val toolboxWithdrawalReport: ToolboxStateReport? =null,
    /** Hinweis auf den Zwei-Monats-Fallback. */
    val coverageNotice: DualMonthFallbackNotice? =null
)
