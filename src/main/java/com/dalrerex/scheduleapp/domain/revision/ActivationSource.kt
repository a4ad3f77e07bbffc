package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/**
 * Provenance flag recording how an [ActiveSchedule] row became active.
 *
 * - [USER_REVIEWED] – the user reviewed and activated it.
 * - [MAGIC_UNVERIFIED] – activated automatically without verification.
 * - [MANUALLY_ENTERED] – entered manually by the user.
 */
@Serializable
enum class ActivationSource {
    /**
     * Serialized by constant name, so renaming or removing an entry breaks decoding previously
     * stored values.
     */
    USER_REVIEWED,
    MAGIC_UNVERIFIED,
    MANUALLY_ENTERED,
}
