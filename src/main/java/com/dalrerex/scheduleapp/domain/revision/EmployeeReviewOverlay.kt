package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/**
 * 직원별 개인 검토 오버레이.
 */
@Serializable
data class EmployeeReviewOverlay(
    val revisionId: String,
    val pdfSha256: String?,
    val jsonSha256: String,
    val employeeId: String,
    /** 셀별 필터 결과. */
    val resolutions: Map<String, DayCellResolution> = emptyMap(),
    /** 노름 셀에 대한 필터 결과. */
    val normResolution: NormResolution? = null,
)
