package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

private const val MAX_LONG_EDGE_PX = 1600
private const val JPEG_QUALITY = 80
private const val DCIM_RELATIVE_PATH = "DCIM/ToolboxCheck"
private const val MEDIA_STORE_AUTHORITY = "media"

/**
 * Photo capture lifecycle. Decides bucket per OS version:
 *
 * - Android 10+ (API 29+): MediaStore.Images into DCIM/ToolboxCheck.
 * - Android 9 and below: app-private filesDir, exposed via FileProvider.
 *
 * Bitmap caps, enforced by [decodeSampledBitmap] and [scaleToLongEdge]:
 * - Long edge ≤ [MAX_LONG_EDGE_PX] pixels
 * - JPEG quality ≈ [JPEG_QUALITY]
 */
class ToolboxPhotoStorage(private val context: Context) {

    /**
     * mkdirs runs on every access, so the folder is recreated if it has been removed.
     */
    private val photoDir: File
        get() = File(context.filesDir, "toolbox_photos").apply { mkdirs() }

    /**
     * Creates an empty camera-capture destination file in app-private storage
     * and returns a FileProvider content URI for it.
     */
    fun createCameraCaptureTarget(date: String): Uri {
        // createNewFile leaves an existing file alone, so the same date reuses one capture target.
        val file = File(photoDir, "${date}_capture.jpg").apply { createNewFile() }
        return fileProviderUri(file)
    }

    /**
     * Reads the camera-captured full-res photo, resamples it to
     * [MAX_LONG_EDGE_PX], writes it to the canonical bucket, and returns
     * a URI for the persisted file. Replaces [previousPhotoUri] if non-null
     * (deleted before the new file is written; failure to delete the old
     * file is treated as non-fatal).
     */
    fun storeProcessedPhoto(
        date: String,
        sourceUri: Uri,
        previousPhotoUri: Uri? = null,
    ): Uri? {
        val resampled = decodeSampledBitmap(sourceUri, MAX_LONG_EDGE_PX) ?: return null
        val scaled = scaleToLongEdge(resampled, MAX_LONG_EDGE_PX)

        // The old photo is deleted before the new one is stored. If storing then fails, null is
        // returned and the previous photo is already gone.
        previousPhotoUri?.let { deletePhoto(it) }

        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storeToMediaStore(date, scaled)
        } else {
            storeToAppPrivateFile(date, scaled)
        }
        // scaleToLongEdge returns the same instance when no scaling was needed. Only a distinct
        // intermediate is recycled here.
        if (scaled !== resampled) resampled.recycle()
        scaled.recycle()
        return result
    }

    /** Delete a previously-stored photo (best-effort). */
    fun deletePhoto(uri: Uri) {
        // Only MediaStore entries are deleted; other URIs are left untouched.
        if (uri.authority == MEDIA_STORE_AUTHORITY) {
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }

    /** Cleanup the per-date camera-capture temp file. */
    fun deleteCameraCaptureTarget(date: String) {
        File(photoDir, "${date}_capture.jpg").delete()
    }

    /**
     * Returns a subsampled Bitmap whose long edge is at most about twice
     * [maxLongEdgePx]. Null on decode failure.
     */
    fun loadThumbnail(uri: Uri, maxLongEdgePx: Int): Bitmap? =
        decodeSampledBitmap(uri, maxLongEdgePx)

    // ---------- internals ----------

    @android.annotation.TargetApi(Build.VERSION_CODES.Q)
    private fun storeToMediaStore(date: String, bitmap: Bitmap): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "toolbox_check_$date.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, DCIM_RELATIVE_PATH)
            // IS_PENDING 1 keeps the entry hidden from other apps while bytes are written. It is
            // cleared below only after compress succeeds.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        val ok = runCatching {
            // No stream, or a compress that reports failure, leaves the entry unwritten.
            check(resolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            } == true)
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }.isSuccess
        // On any failure the pending row is removed, so no empty or half-written entry stays in
        // DCIM.
        if (!ok) {
            runCatching { resolver.delete(uri, null, null) }
            return null
        }
        return uri
    }

    private fun storeToAppPrivateFile(date: String, bitmap: Bitmap): Uri? {
        // The file is named by date, so storing twice for one date overwrites the earlier file.
        val file = File(photoDir, "$date.jpg")
        val written = FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        }
        // A compress that reports failure leaves no partial file to be returned as the photo.
        if (!written) {
            file.delete()
            return null
        }
        return fileProviderUri(file)
    }

    private fun fileProviderUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    private fun decodeSampledBitmap(uri: Uri, targetLongEdgePx: Int): Bitmap? {
        val resolver = context.contentResolver
        val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching {
            resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, boundsOpts)
            }
        }
        val w = boundsOpts.outWidth
        val h = boundsOpts.outHeight
        // A failed open or bounds decode leaves non-positive sizes, so null is returned before any
        // full decode.
        if (w <= 0 || h <= 0) return null
        val longEdge = maxOf(w, h)
        var sample = 1
        // Doubles the sample size until the decoded long edge is at most twice the target. For a
        // 6000 px long edge and a target of 1600, sample becomes 2, so the decode is about 3000 px
        // before the final scale.
        while (longEdge / sample > targetLongEdgePx * 2) sample *= 2

        val sampledOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return runCatching {
            resolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, sampledOpts)
            }
        }.getOrNull()
    }

    private fun scaleToLongEdge(bitmap: Bitmap, maxLongEdge: Int): Bitmap {
        val current = maxOf(bitmap.width, bitmap.height)
        if (current <= maxLongEdge) return bitmap
        val ratio = maxLongEdge.toFloat() / current.toFloat()
        // Keeps extreme aspect ratios from rounding a side to 0. A 4000x1 image at ratio 0.4 gives
        // height 0.4, which becomes 1.
        val newW = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val newH = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }
}
