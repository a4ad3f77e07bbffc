/*
 * Reduces a user-entered address to a bare https origin made of the scheme, a lowercase host and
 * an optional explicit port. Builds request URLs from that origin and checks redirect locations
 * against it.
 */
package com.dalrerex.scheduleapp.data.toolbox

import java.net.URI

internal data class ToolboxServerOrigin(val origin: String) {
    val rootUrl: String
        get() = "$origin/"

    fun url(pathAndQuery: String): String =
        if (pathAndQuery.startsWith('/')) "$origin$pathAndQuery" else "$origin/$pathAndQuery"

    /**
     * True only when the location, resolved against the origin so that relative paths count, stays
     * on https and on this exact origin, and its decoded path equals expectedPath. Null or
     * unparsable locations give false.
     */
    fun isExpectedLocation(location: String?, expectedPath: String): Boolean {
        if (location == null) return false
        val resolved = runCatching { URI(origin).resolve(location) }.getOrNull() ?: return false
        return resolved.scheme == "https" &&
            "${resolved.scheme}://${resolved.authority}" == origin &&
            resolved.path == expectedPath
    }

    companion object {
        fun parse(raw: String): ToolboxServerOrigin? =
            runCatching {
                val uri = URI(raw.trim())
                if (uri.scheme != "https" ||
                    uri.host.isNullOrBlank() ||
                    uri.userInfo != null ||
                    uri.rawQuery != null ||
                    uri.rawFragment != null ||
                    uri.path.isNotEmpty() && uri.path != "/"
                ) {
                    return null
                }
                val port = if (uri.port == -1) "" else ":${uri.port}"
                ToolboxServerOrigin("https://${uri.host.lowercase()}$port")
            }.getOrNull()
    }
}
