package com.dalrerex.scheduleapp.domain.revision

/**
 * Generic first-wins merge across several date-keyed maps: for each date, the value from the earliest map in
 * [merge]'s input list is kept.
 */
object CombinedDateKeyedMap {
    /**
     * Ordered by first appearance: [{a=1}, {a=2, b=3}] gives {a=1, b=3}.
     */
    fun <T : Any> merge(maps: List<Map<String, T>>): Map<String, T> =
        linkedMapOf<String, T>().apply {
            maps.forEach { map -> map.forEach { (date, value) -> putIfAbsent(date, value) } }
        }
}
