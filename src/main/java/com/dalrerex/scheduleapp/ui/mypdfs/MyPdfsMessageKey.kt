/*
 * Lists the kinds of My PDFs message: activation failures, blocks and rejections, plus a
 * matching-status reset.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

enum class MyPdfsMessageKey {
    ACTIVATE_FAILED,
    MATCHING_STATUS_RESET,
    ACTIVATE_BLOCKED_OLDER_MONTH,
    ACTIVATE_REJECTED_ACTIVE_NOT_CURRENT_MONTH,
    ACTIVATE_REJECTED_CANDIDATE_NOT_NEXT_MONTH,
    ACTIVATE_REJECTED_CANDIDATE_NOT_CURRENT_MONTH,
}
