package com.dalrerex.scheduleapp.domain.toolbox

/**
 * Outcome of checking whether every upcoming toolbox reminder is actually armed with the
 * system.
 *
 * `totalEnabled` only counts *upcoming* enabled sets — already-fired sets correctly have
 * nothing scheduled, so they are reported separately in [expiredCount] rather than counted
 * as a failure.
 */
data class ToolboxStateReport(
    val permissionGranted: Boolean,
    val totalEnabled: Int,
    val armedConfirmed: Int,
    val expiredCount: Int = 0,
)

/**
 * Pure formatter for the "what is armed with the system" report — a [ToolboxStateReport] in,
 * one human-readable string out.
 */
fun formatToolboxStateReport(report: ToolboxStateReport): String {
    // Without the permission the counts mean nothing, so this returns before any of them is read.
    if (!report.permissionGranted) {
        return "Alarms & reminders permission is not granted — no toolbox reminders can be " +
            "armed with the system right now. Grant it from the Alarms tab, then try again."
    }

    // The leading space lets this append straight after a full sentence. It is empty when nothing
    // has fired.
    val expiredNote = if (report.expiredCount > 0) {
        " ${report.expiredCount} reminder(s) already fired earlier and are correctly no " +
            "longer armed."
    } else {
        ""
    }

    // This check runs before the equality test below, so zero upcoming never reads as "All 0 ...
    // armed". Expired-only counts still get their note.
    if (report.totalEnabled == 0) {
        return if (report.expiredCount > 0) {
            "Nothing upcoming to confirm.$expiredNote"
        } else {
            "No toolbox reminders are scheduled right now — nothing to confirm."
        }
    }

    return if (report.armedConfirmed == report.totalEnabled) {
        "All ${report.totalEnabled} upcoming toolbox reminder(s) are confirmed armed with " +
            "the system.$expiredNote"
    } else {
        // Worked example: 5 upcoming with 3 confirmed gives "3 of 5 ... 2 could not be confirmed".
        val denied = report.totalEnabled - report.armedConfirmed
        "${report.armedConfirmed} of ${report.totalEnabled} upcoming toolbox reminder(s) are " +
            "confirmed armed with the system; $denied could not be confirmed. Try again, or " +
            "check the device's battery/permission settings for this app.$expiredNote"
    }
}

/** Same treatment for a report taken after withdrawal — reports what is *still* armed. */
fun formatToolboxWithdrawalReport(report: ToolboxStateReport): String {
    if (!report.permissionGranted) {
        return "Alarms & reminders permission was not granted, so nothing could have stayed " +
            "armed with the system either way."
    }

    val expiredNote = if (report.expiredCount > 0) {
        " ${report.expiredCount} reminder(s) had already fired earlier and are correctly no " +
            "longer armed."
    } else {
        ""
    }

    if (report.totalEnabled == 0) {
        return "No toolbox reminders were scheduled — nothing to withdraw.$expiredNote"
    }

    // This is the reverse of the armed report. Success here means nothing is still armed, so zero
    // confirmed is the good outcome.
    return if (report.armedConfirmed == 0) {
        "All ${report.totalEnabled} toolbox reminder(s) confirmed withdrawn from the system.$expiredNote"
    } else {
        "${report.armedConfirmed} of ${report.totalEnabled} toolbox reminder(s) could not be " +
            "confirmed withdrawn — still armed with the system. Try again, or check the " +
            "device's battery/permission settings for this app.$expiredNote"
    }
}
