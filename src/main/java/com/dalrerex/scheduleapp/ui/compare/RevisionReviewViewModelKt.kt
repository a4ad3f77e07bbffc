@file:JvmName("RevisionReviewViewModelKt")

package com.dalrerex.scheduleapp.ui.compare

import android.content.ContentResolver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.pdf.AndroidPdfRowLocator
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger

/**
 * Builds the factory for RevisionReviewViewModel; the caller passes in every store, and only the
 * PDF row locator is created here, from contentResolver.
 */
fun revisionReviewViewModelFactory(
    contentResolver: ContentResolver,
    revisionId: String,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
    activeScheduleStore: ActiveScheduleStore,
    identityStore: EmployeeIdentityStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
): ViewModelProvider.Factory {
    return viewModelFactory {
        // Runs only when the ViewModelStoreOwner holds no instance for the key, so revisionId is
        // read once; a later call with another revisionId under the same key gets the existing
        // ViewModel.
        initializer {
            RevisionReviewViewModel(
                locator = AndroidPdfRowLocator(contentResolver),
                revisionId = revisionId,
                revisionStore = revisionStore,
                overlayStore = overlayStore,
                activeScheduleStore = activeScheduleStore,
                identityStore = identityStore,
                effectiveScheduleStore = effectiveScheduleStore,
                rulesDictionaryStore = rulesDictionaryStore,
                scheduleDataChangeTrigger = scheduleDataChangeTrigger,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
            )
        }
    }
}
