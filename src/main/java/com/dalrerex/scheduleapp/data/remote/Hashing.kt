/*
 * Turns bytes into lowercase hex, two characters per byte, high nibble first.
 */
package com.dalrerex.scheduleapp.data.remote

/** Lowercase hex encoding of the bytes. */
internal fun ByteArray.toHexLower(): String {
    val out = CharArray(size * 2)
    val digits = "0123456789abcdef"
    for (i in indices) {
        // Masking stops sign extension, so byte -1 becomes 255 and is written as "ff".
        val v = this[i].toInt() and 0xFF
        out[i * 2] = digits[v ushr 4]
        out[i * 2 + 1] = digits[v and 0x0F]
    }
    return String(out)
}
