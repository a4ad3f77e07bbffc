package com.dalrerex.scheduleapp.domain.alarms

/**
 * The alarm state read back from the system. [armedConfirmed] counts upcoming alarms confirmed armed out of
 * [totalEnabled]; [expiredCount] counts alarms that already fired and is reported separately.
 */
data class AlarmsStateReport(
    val permissionGranted: Boolean,
    val totalEnabled: Int,
    val armedConfirmed: Int,
    val expiredCount: Int = 0,
)

/**
 * Formats the message telling the user how many upcoming alarms are confirmed armed. Alarms that already
 * fired are mentioned separately and never counted as failing to arm.
 */
fun formatAlarmsStateReport(report: AlarmsStateReport): String {
    // Without permission the counts are ignored.
    if (!report.permissionGranted) {
        return "Alarms & reminders permission is not granted — no alarms can be armed with the system right now. Grant it above, then try again."
    }
    val expiredNote = if (report.expiredCount > 0) {
        " ${report.expiredCount} alarm(s) already fired earlier and are correctly no longer armed."
    } else {
        ""
    }
    return when {
        // Must come before the plain zero case, or the expired note is lost.
        report.totalEnabled == 0 && report.expiredCount > 0 ->
            "Nothing upcoming to confirm.$expiredNote"
        report.totalEnabled == 0 -> "No alarms are scheduled right now — nothing to confirm."
        // Expired alarms are not in totalEnabled, so they never count as missing.
        report.armedConfirmed == report.totalEnabled ->
            "All ${report.totalEnabled} upcoming alarm(s) are confirmed armed with the system.$expiredNote"
        else -> {
            val missing = report.totalEnabled - report.armedConfirmed
            "${report.armedConfirmed} of ${report.totalEnabled} upcoming alarm(s) are confirmed armed with the system; $missing could not be confirmed. Try again, or check the device's battery/permission settings for this app.$expiredNote"
        }
    }
}

/**
 * Formats the message telling the user whether alarms were withdrawn from the system; the counterpart of
 * [formatAlarmsStateReport]. Here [AlarmsStateReport.armedConfirmed] counts alarms still armed.
 */
fun formatAlarmsWithdrawalReport(report: AlarmsStateReport): String {
    if (!report.permissionGranted) {
        return "Alarms & reminders permission was not granted, so nothing could have stayed armed with the system either way."
    }
    val expiredNote = if (report.expiredCount > 0) {
        " ${report.expiredCount} alarm(s) had already fired earlier and are correctly no longer armed."
    } else {
        ""
    }
    return when {
        // Checked first so zero alarms never read as "All 0 withdrawn".
        report.totalEnabled == 0 -> "No alarms were scheduled — nothing to withdraw.$expiredNote"
        // Here zero still armed means success, unlike the arming report where armed equal to total
        // does.
        report.armedConfirmed == 0 ->
            "All ${report.totalEnabled} alarm(s) confirmed withdrawn from the system.$expiredNote"
        else ->
            "${report.armedConfirmed} of ${report.totalEnabled} alarm(s) could not be confirmed withdrawn — still armed with the system. Try again, or check the device's battery/permission settings for this app.$expiredNote"
    }
}
