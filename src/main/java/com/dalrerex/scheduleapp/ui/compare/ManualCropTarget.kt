package com.dalrerex.scheduleapp.ui.compare

/** The manual-capture crop overlay's two targets: one person's row and the header region. */
enum class ManualCropTarget { ROW, HEADER }
