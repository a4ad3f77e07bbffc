/*
 * Plain value pairing a mechanic ID with a PIN, with data-class equality.
 */
package com.dalrerex.scheduleapp.domain.toolbox

data class ToolboxCredentials(
    val mechanicId: String,
    val pin: String
)
