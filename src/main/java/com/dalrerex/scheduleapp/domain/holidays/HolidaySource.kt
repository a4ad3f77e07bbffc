package com.dalrerex.scheduleapp.domain.holidays

import kotlinx.serialization.Serializable

/** Serialized by constant name: DEFAULT entries are seeded by year, USER_ADDED ones come from the Rules tab. */
@Serializable
enum class HolidaySource {
    DEFAULT,
    USER_ADDED,
}
