package com.dalrerex.scheduleapp.data.pdf

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.models.PageMatchBounds
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi

import com.dalrerex.scheduleapp.domain.comparison.CropCalculator
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.comparison.NormalizedMatchBounds

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [PdfRowLocator] backed by the framework [PdfRenderer] over a SAF document: the document is opened
 * read-only and every page is closed as soon as it has been searched or rendered.
 *
 * Text search — and with it [PdfSearchOutcome.Found] — exists from
 * [android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM] (API 35) on. On lower platforms
 * [searchEmployeeName] degrades to [PdfSearchOutcome.UnsupportedOnDevice].
 *
 * Pages without a text layer yield no matches; [renderRegion] renders any given crop region
 * regardless. There is no OCR here.
 */
class AndroidPdfRowLocator(
    private val contentResolver: ContentResolver,
) : PdfRowLocator {

    override suspend fun searchEmployeeName(
        uri: Uri,
        query: String,
        preferredPage: Int?,
    ): PdfSearchOutcome = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return@withContext PdfSearchOutcome.UnsupportedOnDevice
        }
        // A blank query is not searched and reports no matches.
        if (query.isBlank()) return@withContext PdfSearchOutcome.NoMatches
        withRenderer(uri) { renderer ->
            val pageCount = renderer.pageCount
            if (pageCount == 0) return@withRenderer PdfSearchOutcome.NoMatches

            // Preferred page first: an unambiguous single hit there is final.
            if (preferredPage != null && preferredPage in 1..pageCount) {
                val onPreferred = searchPage(renderer, preferredPage, query)
                // Zero or several hits on the preferred page fall through to the full scan, which
                // searches that page again. Its hits are therefore listed once, in page order.
                if (onPreferred.size == 1) return@withRenderer PdfSearchOutcome.Found(onPreferred)
            }

            // Otherwise search the whole document.
            val matches = buildList {
                for (page in 1..pageCount) {
                    addAll(searchPage(renderer, page, query))
                }
            }
            if (matches.isEmpty()) PdfSearchOutcome.NoMatches else PdfSearchOutcome.Found(matches)
        } ?: PdfSearchOutcome.Unavailable("The document could not be opened for searching.")
    }

    /** Matches on one page as crop regions, indexed by occurrence. */
    private fun searchPage(
        renderer: PdfRenderer,
        pageNumber: Int,
        query: String,
    ): List<PdfPageMatch> =
        occurrenceBounds(renderer, pageNumber, query).mapIndexedNotNull { occurrenceIndex, bounds ->
            CropCalculator.fromMatchBounds(listOf(bounds))?.let { crop ->
                PdfPageMatch(
                    pageNumber = pageNumber,
                    matchIndex = occurrenceIndex,
                    cropRegion = crop,
                )
            }
        }

    /** Raw normalized match rectangles for one page (empty below API 35 / no matches). */
    private fun occurrenceBounds(
        renderer: PdfRenderer,
        pageNumber: Int,
        query: String,
    ): List<NormalizedMatchBounds> {
        // Repeats the API 35 guard so the call to the annotated renderedMatches is checked on
        // every path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return emptyList()
        // openPage is 0-based while page numbers here are 1-based.
        return renderer.openPage(pageNumber - 1).use { page -> renderedMatches(page, query) }
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun renderedMatches(
        page: PdfRenderer.Page,
        query: String,
    ): List<NormalizedMatchBounds> {
        val width = page.width.toFloat()
        val height = page.height.toFloat()
        if (width <= 0f || height <= 0f) return emptyList()
        // Any search failure on a page counts as no matches there instead of failing the whole
        // search.
        val matchBounds: List<PageMatchBounds> = try {
            page.searchText(query)
        } catch (e: Exception) {
            return emptyList()
        }
        // One match can span several rectangles, for example text wrapped over lines. Each match
        // becomes a single union box, and matches with no rectangles are dropped.
        return matchBounds.mapNotNull { match -> normalizedBounds(match.bounds, width, height) }
    }

    /** Unions all returned rectangles to one box normalized to the page size. */
    private fun normalizedBounds(
        rects: List<RectF>,
        width: Float,
        height: Float,
    ): NormalizedMatchBounds? {
        if (rects.isEmpty()) return null
        val left = rects.minOf { it.left }
        val top = rects.minOf { it.top }
        val right = rects.maxOf { it.right }
        val bottom = rects.maxOf { it.bottom }
        // Clamped because match rectangles can reach past the page edges.
        return NormalizedMatchBounds(
            left = (left / width).coerceIn(0f, 1f),
            top = (top / height).coerceIn(0f, 1f),
            right = (right / width).coerceIn(0f, 1f),
            bottom = (bottom / height).coerceIn(0f, 1f),
        )
    }

    /**
     * Raw match rectangles for one known page ([pageNumber], 1-based); never searches the whole
     * document.
     */
    override suspend fun searchRawBounds(
        uri: Uri,
        query: String,
        pageNumber: Int,
    ): List<NormalizedMatchBounds> = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || query.isBlank()) {
            return@withContext emptyList()
        }
        withRenderer(uri) { renderer ->
            if (pageNumber !in 1..renderer.pageCount) return@withRenderer emptyList()
            occurrenceBounds(renderer, pageNumber, query)
        } ?: emptyList()
    }

    override suspend fun pageCount(uri: Uri): Int? = withContext(Dispatchers.IO) {
        // Null means the document could not be opened, which is distinct from a 0-page document.
        withRenderer(uri) { it.pageCount }
    }

    override suspend fun renderRegion(
        uri: Uri,
        pageNumber: Int,
        cropRegion: CropRegion,
        maxWidthPx: Int,
    ): PdfRenderOutcome = withContext(Dispatchers.IO) {
        withRenderer(uri) { renderer ->
            if (pageNumber !in 1..renderer.pageCount) {
                return@withRenderer PdfRenderOutcome.Unavailable(
                    "The requested page no longer exists in this document.",
                )
            }
            // The page is closed after rendering. The returned bitmap outlives it and belongs to
            // the caller.
            renderer.openPage(pageNumber - 1).use { page -> renderCropToBitmap(page, cropRegion, maxWidthPx) }
        } ?: PdfRenderOutcome.Unavailable("The document could not be reopened for rendering.")
    }

    /**
     * Renders the crop band (white background) with a clip, a scale, and a post-scale vertical
     * translate; the bitmap is bounded at [MAX_RENDER_WIDTH_PX]/[MAX_RENDER_PIXELS].
     */
    private fun renderCropToBitmap(
        page: PdfRenderer.Page,
        cropRegion: CropRegion,
        maxWidthPx: Int,
    ): PdfRenderOutcome {
        val pageWidth = page.width.toFloat()
        val pageHeight = page.height.toFloat()
        if (pageWidth <= 0f || pageHeight <= 0f) {
            return PdfRenderOutcome.Unavailable("This page has no usable dimensions.")
        }

        // A zero or negative caller width still yields a 1 px wide bitmap.
        var bitmapWidth = maxWidthPx.coerceIn(1, MAX_RENDER_WIDTH_PX)
        val cropHeightPt = (cropRegion.bottom - cropRegion.top) * pageHeight
        // Height is the crop band's height in points at the width scale. For a 612 × 792 pt page,
        // a crop from 0.25 to 0.30 and width 1000, that is 39.6 × 1.634 ≈ 64 px. An empty or
        // inverted band still yields 1 px.
        var bitmapHeight = (cropHeightPt * (bitmapWidth / pageWidth)).toInt().coerceAtLeast(1)
        val totalPixels = bitmapWidth.toLong() * bitmapHeight
        if (totalPixels > MAX_RENDER_PIXELS) {
            // The sqrt factor shrinks both sides equally and keeps the aspect ratio. For example,
            // 2000 × 5000 = 10 MP gives sqrt(0.8) ≈ 0.894, so the bitmap becomes 1788 × 4472 ≈
            // 7.996 MP.
            val shrink = kotlin.math.sqrt(MAX_RENDER_PIXELS / totalPixels.toDouble())
            bitmapWidth = (bitmapWidth * shrink).toInt().coerceAtLeast(1)
            bitmapHeight = (bitmapHeight * shrink).toInt().coerceAtLeast(1)
        }
        // Recomputed after any shrink so the full page width always maps onto the final bitmap
        // width.
        val scale = bitmapWidth / pageWidth

        val bitmap = try {
            // Allocation failure becomes an Unavailable outcome rather than crashing the caller.
            Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return PdfRenderOutcome.Unavailable("Not enough memory to render this page region.")
        }
        Canvas(bitmap).drawColor(Color.WHITE)

        val matrix = Matrix().apply {
            setScale(scale, scale)
            // Shift the crop band's top edge to the bitmap's top edge (the translate is applied
            // after the scale, so it is given in scaled pixels).
            postTranslate(0f, -cropRegion.top * pageHeight * scale)
        }
        val clip = Rect(0, 0, bitmapWidth, bitmapHeight)

        return try {
            page.render(bitmap, clip, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            PdfRenderOutcome.Rendered(bitmap)
        } catch (e: Exception) {
            PdfRenderOutcome.Unavailable("This page region could not be rendered.")
        }
    }

    /**
     * Opens a fresh short-lived [PdfRenderer] over a throwaway read-only descriptor; both are
     * guaranteed closed when [block] returns or throws. Returns null when the document cannot be
     * opened (stale grant, corrupt file) or is encrypted (the constructor rejects encrypted PDFs).
     */
    private fun <T> withRenderer(uri: Uri, block: (PdfRenderer) -> T): T? {
        val descriptor = try {
            contentResolver.openFileDescriptor(uri, "r")
        } catch (e: Exception) {
            null
        } ?: return null
        // The descriptor stays open until the renderer has been closed inside it.
        return descriptor.use { fd ->
            val renderer = try {
                PdfRenderer(fd)
            } catch (e: SecurityException) {
                null
            } catch (e: IOException) {
                null
            }
            // A renderer that fails to open gives null, the same result as a descriptor that
            // cannot be opened.
            renderer?.use(block)
        }
    }

    private companion object {
        /** Ceiling for a crop render's width, whatever the caller passes. */
        const val MAX_RENDER_WIDTH_PX = 2000

        /** Ceiling for a crop render's total pixel window (8 MP ≈ 32 MB at ARGB_8888). */
        const val MAX_RENDER_PIXELS = 8_000_000L
    }
}
