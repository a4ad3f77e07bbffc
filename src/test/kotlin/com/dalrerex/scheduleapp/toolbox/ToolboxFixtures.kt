/*
 * Seeds the state the Toolbox tab reads and answers the device services that a JVM run lacks.
 * ToolboxFixtures writes an active schedule, its effective day values and the preferences through
 * the app's own file stores, and exposes the shadow alarm manager. MediaStoreStandIn keeps each
 * inserted image as a temporary file. It registers output and input streams for that file with
 * Robolectric's content resolver, so the app can write and read it through the item's URI.
 * DeviceResults completes activity launches at once, granting permissions and writing a small JPEG
 * when a picture is requested.
 */
package com.dalrerex.scheduleapp.toolbox

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Stores what the Toolbox tab reads, through the app's own stores under the app's filesDir. */
internal object ToolboxFixtures {
    /**
     * Read on every access, so each test gets its own application context.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val filesDir: File get() = context.filesDir
    /**
     * Uses the JVM default zone at the moment of the call, so a test that changes TimeZone's
     * default shifts what today means.
     */
    val today: LocalDate get() = LocalDate.now()

    /**
     * Each access builds a new store object on the same file, so a read sees whatever an earlier
     * write stored.
     */
    val preferences get() = FileToolboxPreferencesStore(File(filesDir, "toolbox_preferences.json"))
    val checks get() = FileToolboxConfirmedCheckStore(File(filesDir, "toolbox_confirmed_checks.json"))

    /** Activates a schedule with a day shift "D" (08:00 to 20:30) on each of the given days from today. */
    fun activateDayShifts(vararg daysFromToday: Long) {
        // Offsets may be negative, so −1 means yesterday. Each day is keyed by its ISO date and
        // holds "D" as both raw and effective value, unedited.
        val days = daysFromToday.map { today.plusDays(it).toString() }
            .associateWith { EffectiveDayValue(it, "D", "D", edited = false) }
        // The period is always today's month, even when an offset falls in a neighbouring month.
        // The ids match the effective schedule written below, so lookups by revision and employee
        // find it.
        FileActiveScheduleStore(File(filesDir, "active_schedule")).set(
            ActiveSchedule(
                revisionId = "rev-1",
                pdfSha256 = null,
                jsonSha256 = "json-1",
                employeeId = "emp-1",
                employeeDisplayName = "Liis Tamm",
                period = YearMonth.from(today).toString(),
                activatedAtEpochMs = 0L,
                activationSource = ActivationSource.USER_REVIEWED,
            ),
        )
        // Only the active record and the effective schedule are written; no revision or overlay is
        // stored.
        FileEffectiveScheduleStore(File(filesDir, "effective_schedule")).set(EffectiveSchedule("rev-1", "emp-1", days))
    }

    /** Toolbox already turned on and set up, so the tab opens without the gate. */
    fun unlock(prefs: ToolboxPreferences = ToolboxPreferences()) =
        preferences.set(prefs.copy(configured = true, gateUnlocked = true, gatePromptShown = true, gateMigrationChecked = true))

    /**
     * Sets a static shadow flag so the app's exact-alarm check passes.
     */
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Lists the alarms the app has handed to the shadow AlarmManager.
     */
    fun scheduledAlarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
}

/**
 * Stand-in for the platform's media store ("media" authority), which the JVM that runs the app does
 * not have: each inserted image is a file in a temporary folder that the app reads and writes through
 * its content URI, and can delete. (Streams are handed out through Robolectric's content resolver,
 * as file descriptors cannot be passed on this JVM.)
 */
internal class MediaStoreStandIn : android.content.ContentProvider() {
    /**
     * Created on first use; every item file lives in this one folder.
     */
    private val dir by lazy { java.nio.file.Files.createTempDirectory("media").toFile() }
    /**
     * Incremented before use, so the first item gets id 1.
     */
    private var next = 0
    /** Set to refuse every write, as a full storage does. */
    var full = false

    override fun onCreate() = true
    /**
     * Appends the next number to the given URI and creates an empty file with that name, then
     * registers its streams.
     */
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri {
        val item = android.net.Uri.withAppendedPath(uri, (++next).toString())
        val file = File(dir, item.lastPathSegment!!).apply { createNewFile() }
        val resolver = shadowOf(ToolboxFixtures.context.contentResolver)
        resolver.registerOutputStreamSupplier(item) {
            // The full flag is read each time a stream is opened, not at insert. Setting it after
            // an insert still makes later writes fail with an IOException.
            if (!full) file.outputStream() else object : java.io.OutputStream() {
                override fun write(b: Int) = throw java.io.IOException("No space left on device")
            }
        }
        // Each open reads the file's current content, including anything written after the insert.
        resolver.registerInputStreamSupplier(item) { file.inputStream() }
        return item
    }
    /**
     * Reports one row changed without changing anything.
     */
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 1
    /**
     * Returns 1 only when a file with the URI's last segment existed and was removed; otherwise it
     * returns 0.
     */
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = if (File(dir, uri.lastPathSegment!!).delete()) 1 else 0
    /**
     * No rows are ever returned to a query.
     */
    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: android.net.Uri) = "image/jpeg"

    /**
     * Looks up the file by the URI's last path segment, the same name that insert gave it.
     */
    fun exists(uri: android.net.Uri) = File(dir, uri.lastPathSegment!!).isFile
    /**
     * True once every inserted item has been deleted, or if nothing was inserted.
     */
    fun isEmpty() = dir.list()!!.isEmpty()
}

/**
 * Answers the screen's activity launches the way the device would: every permission is granted and
 * the camera stores a small JPEG in the photo target it was given (a file shared by the app's
 * FileProvider under filesDir/toolbox_photos).
 */
internal class DeviceResults : androidx.activity.result.ActivityResultRegistry() {
    /**
     * Answers synchronously within the launch call, so results arrive before launch returns.
     */
    override fun <I, O> onLaunch(
        requestCode: Int,
        contract: androidx.activity.result.contract.ActivityResultContract<I, O>,
        input: I,
        options: androidx.core.app.ActivityOptionsCompat?,
    ) {
        when (contract) {
            is androidx.activity.result.contract.ActivityResultContracts.TakePicture -> {
                // The input is the URI that the app passed to the picture contract. Its last
                // segment names the file under toolbox_photos.
                val target = input as android.net.Uri
                val file = File(ToolboxFixtures.filesDir, "toolbox_photos/${target.lastPathSegment}")
                // A 40 by 30 all-black RGB image, encoded as JPEG.
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file)
                // Lets the app read the photo back through the same URI.
                shadowOf(ToolboxFixtures.context.contentResolver).registerInputStreamSupplier(target) { file.inputStream() }
                // true reports that a picture was taken.
                dispatchResult(requestCode, true)
            }
            is androidx.activity.result.contract.ActivityResultContracts.RequestPermission -> dispatchResult(requestCode, true)
            else -> Unit
        }
    }
}
