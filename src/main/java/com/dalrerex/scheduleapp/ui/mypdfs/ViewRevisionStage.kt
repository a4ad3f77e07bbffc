/*
 * Enumerates the View Revision screen's stages, including two error stages.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

enum class ViewRevisionStage {
    LOADING,
    PARSE_ERROR,
    EMPLOYEE_SEARCH,
    EMPLOYEE_DATA_ERROR,
    VIEWING
}
