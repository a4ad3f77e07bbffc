@file:JvmName("ToolboxServerClientKt")

package com.dalrerex.scheduleapp.data.toolbox

/**
 * Null unless raw is a bare https origin; the result never ends with a slash.
 */
fun normalizeToolboxServerOrigin(raw: String): String? = ToolboxServerOrigin.parse(raw)?.origin
