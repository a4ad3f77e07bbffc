/*
 * Serializable manifest section naming the prepared-data schema, preparation profile and validator
 * identifiers.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestContractDto(
    val prepared_data_schema: ManifestContractIdDto,
    val preparation_profile: ManifestContractIdDto,
    val validator: ManifestValidatorIdDto,
)
