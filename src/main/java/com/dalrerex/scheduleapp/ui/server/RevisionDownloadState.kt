/*
 * Describes a revision download as in progress, stored under a PDF filename, or failed with a
 * message.
 */
package com.dalrerex.scheduleapp.ui.server

sealed interface RevisionDownloadState {
    data object Downloading : RevisionDownloadState
    data class Stored(val pdfFilename: String) : RevisionDownloadState
    data class Failed(val message: ServerMessage) : RevisionDownloadState
}
