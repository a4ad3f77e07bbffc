/*
 * Checks which page and crop region the View and Review view models ask a PdfRowLocator to render,
 * using a recording locator in place of the framework renderer. The locator reports one page and
 * finds no text. It logs each render as a (page, region) pair and returns a blank bitmap of the
 * requested width, optionally suspending on slowRender first. An unconfined dispatcher is
 * installed as Main and also passed to the view models, so their work runs inside each call and
 * state can be read right after. Expected bands are compared with fixed regions, or with
 * CropCalculator.manual for manual adjustment.
 */
package com.dalrerex.scheduleapp.revisions

import android.graphics.Bitmap
import android.net.Uri
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.pdf.PdfRenderOutcome
import com.dalrerex.scheduleapp.data.pdf.PdfRowLocator
import com.dalrerex.scheduleapp.data.pdf.PdfSearchOutcome
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEmployeeIdentityStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.comparison.CropCalculator
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.comparison.NormalizedMatchBounds
import com.dalrerex.scheduleapp.ui.common.buildScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.ui.compare.RevisionReviewStage
import com.dalrerex.scheduleapp.ui.compare.RevisionReviewViewModel
import com.dalrerex.scheduleapp.ui.mypdfs.ViewRevisionStage
import com.dalrerex.scheduleapp.ui.mypdfs.ViewRevisionViewModel
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The PDF strips of View and Review are cut where the prepared data says: the header band of the
 * employee's page grid and the employee's row, full width, on the 1-based page. (The framework PDF
 * renderer does not run under Robolectric, so a recording locator stands in for it here.)
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PdfStripCropTest {
    /**
     * A fresh folder per test, so revisions stored by one test never reach another.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * Unconfined: launched work runs at once up to its first real suspension, so state read after
     * a call already reflects finished renders unless slowRender holds them.
     */
    private val dispatcher = UnconfinedTestDispatcher()
    /**
     * Recorded in call order. Tests compare it as a set where two strips load in no fixed order,
     * and as a list where exactly one render is expected.
     */
    private val requests = mutableListOf<Pair<Int, CropRegion>>()
    /** While set, renders wait on it, as a slow page does. */
    private var slowRender: CompletableDeferred<Unit>? = null
    private val locator = object : PdfRowLocator {
        override suspend fun pageCount(uri: Uri): Int? = 1
        // Text search finds nothing, so the bands the models request can only come from the stored
        // prepared data.
        override suspend fun searchEmployeeName(uri: Uri, query: String, preferredPage: Int?) = PdfSearchOutcome.NoMatches
        override suspend fun searchRawBounds(uri: Uri, query: String, pageNumber: Int) = emptyList<NormalizedMatchBounds>()
        override suspend fun renderRegion(uri: Uri, pageNumber: Int, cropRegion: CropRegion, maxWidthPx: Int): PdfRenderOutcome {
            // Recorded before any wait, so a held render still counts as requested.
            requests += pageNumber to cropRegion
            // Read when the render starts. A render already waiting stays suspended, since the
            // deferred is never completed; only renders started after it is cleared finish.
            slowRender?.await()
            return PdfRenderOutcome.Rendered(Bitmap.createBitmap(maxWidthPx, 40, Bitmap.Config.ARGB_8888))
        }
    }
    /**
     * Full-width band; this and jonasRow have the same height, 0.037f.
     */
    private val header = CropRegion(0f, 0.1176f, 1f, 0.1176f + 0.037f)
    private val jonasRow = CropRegion(0f, 0.1916f, 1f, 0.1916f + 0.037f)

    @Before fun setUp() = Dispatchers.setMain(dispatcher)
    /**
     * Restores Main so the test dispatcher does not carry over into other test classes.
     */
    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun viewCutsTheHeaderAndTheEmployeeRow() {
        val dir = temp.root
        RevisionFixtures.storePdfRevision(dir)
        // Loading starts during construction: no call is made before the state is read.
        val model = ViewRevisionViewModel(
            locator, "2026-12-a", "E002", RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), dispatcher,
        )
        // Read at once, which works only because of the unconfined dispatcher.
        val state = model.state.value
        assertEquals(ViewRevisionStage.VIEWING, state.stage)
        // Both strips are requested on page 1, the only page the locator reports.
        assertEquals(setOf(1 to jonasRow, 1 to header), requests.toSet())
        assertNotNull(state.stripBitmap)
        assertNotNull(state.headerStripBitmap)
    }

    /**
     * Builds the review model over the same stored revision, with file stores under the temporary
     * folder and the application context for the data-change trigger.
     */
    private fun reviewModel(): RevisionReviewViewModel {
        val dir = temp.root
        RevisionFixtures.storePdfRevision(dir)
        val context = RuntimeEnvironment.getApplication()
        return RevisionReviewViewModel(
            locator, "2026-12-a", RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir),
            FileActiveScheduleStore(File(dir, "active_schedule")), FileEmployeeIdentityStore(File(dir, "identity.json")),
            FileEffectiveScheduleStore(File(dir, "effective_schedule")), FileRulesDictionaryStore(File(dir, "rules_dictionary.json")),
            buildScheduleDataChangeTrigger(context), FileDualMonthPreferencesStore(File(dir, "dual_month_preferences.json")),
            dispatcher,
        )
    }

    @Test
    fun reviewCutsTheSameStripsAndAManualBandWhereTheUserPutsIt() {
        val model = reviewModel()
        // The query narrows the search to exactly one result; single() fails otherwise.
        model.onQueryChanged("lind")
        model.onEmployeeSelected(model.state.value.searchResults.single())
        assertEquals(setOf(1 to jonasRow, 1 to header), requests.toSet())

        // Cleared so the next assertion sees only the renders caused by the manual crop.
        requests.clear()
        model.onAdjustRowCrop()
        assertEquals(RevisionReviewStage.ADJUSTING_CROP, model.state.value.stage)
        // The same two numbers are passed to CropCalculator.manual below, so the expected band is
        // computed the same way the model computes it.
        model.onManualPositionChanged(0.4f, 0.05f)
        model.onConfirmManualCrop()
        assertEquals(RevisionReviewStage.COMPARING, model.state.value.stage)
        val band = CropCalculator.manual(0.4f, 0.05f)
        // Exactly one render, for the row; the header strip is not rendered again.
        assertEquals(listOf(1 to band), requests)
        assertEquals(band, model.state.value.rowCrop)
    }

    @Test
    fun stripsStillLoadingWhenAdjustmentBeginsAreRenderedOnReturn() {
        val model = reviewModel()
        model.onQueryChanged("lind")
        // Set before selecting, so both strip renders started by the selection suspend.
        slowRender = CompletableDeferred()
        model.onEmployeeSelected(model.state.value.searchResults.single())
        // Adjustment begins while both strips are still loading.
        model.onAdjustRowCrop()
        // Cleared so the renders started on return complete.
        slowRender = null
        model.onConfirmManualCrop()
        // The first header render never finishes, so a bitmap here proves the header was rendered
        // again when the crop was confirmed.
        assertEquals(false, model.state.value.headerStripLoading)
        assertNotNull(model.state.value.headerStripBitmap)

        slowRender = CompletableDeferred()
        model.onEmployeeSelected(model.state.value.searchResults.single())
        model.onAdjustHeaderCrop()
        slowRender = null
        // Cancelling must also restart both held renders; both loading flags end false.
        model.onCancelManualAdjustment()
        assertEquals(false to false, model.state.value.stripLoading to model.state.value.headerStripLoading)
    }
}
