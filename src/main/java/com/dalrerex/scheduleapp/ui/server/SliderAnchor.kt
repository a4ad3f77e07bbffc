/*
 * Names the two positions a slider can be anchored to.
 */
package com.dalrerex.scheduleapp.ui.server

enum class SliderAnchor {
    Start,

    Confirmed,
}
