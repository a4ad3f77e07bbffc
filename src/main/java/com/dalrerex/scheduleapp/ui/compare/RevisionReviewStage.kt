/*
 * Names the stages of a revision review, from loading to crop adjustment, including two error
 * stages.
 */
package com.dalrerex.scheduleapp.ui.compare

enum class RevisionReviewStage {
    LOADING, PARSE_ERROR, EMPLOYEE_SEARCH, EMPLOYEE_DATA_ERROR, COMPARING, ADJUSTING_CROP
}
