/*
 * Three-value enum naming a page's shape, stored in PdfPageInfo.orientation.
 */
package com.dalrerex.scheduleapp.domain.model

enum class PageOrientation {
    PORTRAIT,
    LANDSCAPE,
    SQUARE
}
