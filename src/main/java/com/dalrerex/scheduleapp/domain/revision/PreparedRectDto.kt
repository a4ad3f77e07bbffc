/*
 * Serializable value holding a rectangle's position and size as four floats.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedRectDto(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
