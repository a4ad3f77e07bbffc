/*
 * Two-value enum stating whether text extraction is supported or unsupported on the device.
 */
package com.dalrerex.scheduleapp.domain.model

enum class TextExtractionCapability {
    SUPPORTED,
    UNSUPPORTED_ON_DEVICE
}
