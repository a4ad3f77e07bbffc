package com.dalrerex.scheduleapp.ui.mypdfs

import android.content.ContentResolver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.pdf.AndroidPdfRowLocator
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore

/** Builds a [ViewRevisionViewModel] with its dependencies wired, for a given saved revision. */
fun viewRevisionViewModelFactory(
    contentResolver: ContentResolver,
    revisionId: String,
    employeeId: String?,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
): ViewModelProvider.Factory = viewModelFactory {
    // Runs only when the ViewModelStore has no instance under this key, so a later call with
    // another revisionId returns the existing model.
    initializer {
        // Each new view model gets its own locator, built on the given resolver.
        ViewRevisionViewModel(
            AndroidPdfRowLocator(contentResolver),
            revisionId,
            employeeId,
            revisionStore,
            overlayStore,
        )
    }
}
