/*
 * Holds everything the revision review screen shows as one immutable value: the loading stage, the
 * schedule and employee search, day cells, header and row crops with their strip images, manual
 * crop settings, vocabulary corrections, and confirmation and activation status. Because it is a
 * data class, each change is made through copy, and every field not named keeps its value.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.graphics.Bitmap
import com.dalrerex.scheduleapp.domain.comparison.ComparisonConfirmation
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.PreparedScheduleBlockDto
import com.dalrerex.scheduleapp.domain.revision.PreparedVocabularyEntryDto
import java.time.LocalDate

/**
 * Every field has a default, so a bare constructor gives the starting state. That state is the
 * LOADING stage with no schedule, employee or errors, empty lists, a ROW manual target at centre
 * 0.5 with height fraction 0.03, and NotConfirmed and NotActivated status. The header strip and
 * the row strip each have their own bitmap, loading flag and error, so the state of one can be
 * held apart from the other.
 */
data class RevisionReviewUiState(
    val stage: RevisionReviewStage = RevisionReviewStage.LOADING,
    val loadError: String? = null,
    val schedule: PreparedScheduleBlockDto? = null,
    val query: String = "",
    val searchResults: List<PreparedEmployeeDto> = emptyList(),
    val selectedEmployee: PreparedEmployeeDto? = null,
    val employeeDataError: String? = null,
    val days: List<ReviewDayCell> = emptyList(),
    val headerCrop: CropRegion? = null,
    val rowCrop: CropRegion? = null,
    val headerStripBitmap: Bitmap? = null,
    val headerStripLoading: Boolean = false,
    val headerStripError: String? = null,
    val stripBitmap: Bitmap? = null,
    val stripLoading: Boolean = false,
    val stripError: String? = null,
    val manualTarget: ManualCropTarget = ManualCropTarget.ROW,
    val manualCenterY: Float = 0.5f,
    val manualHeightFraction: Float = 0.03f,
    val vocabulary: List<PreparedVocabularyEntryDto> = emptyList(),
    val correctingDate: LocalDate? = null,
    val correctionFreeText: String = "",
    val confirmation: ComparisonConfirmation = ComparisonConfirmation.NotConfirmed,
    val norm: ReviewNormField? = null,
    val activation: ActivationState = ActivationState.NotActivated,
    val currentlyActiveSchedule: ActiveSchedule? = null,
    val pendingDropNextActivation: PendingDropNextActivation? = null,
    val activationBlocked: ActivationBlockedReason? = null,
)
