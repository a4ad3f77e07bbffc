/*
 * Builds the app's root screen: a Scaffold with a bottom navigation bar and a NavHost whose start
 * route is either a route requested by a widget or one resolved on the IO dispatcher, with only an
 * empty Surface drawn until that route is known. Once the graph is up, one-shot effects reconcile
 * alarms, the rules dictionary and the widgets. When update checks are enabled, the effects also
 * send a detached device stats report and run a version check, whose missed versions drive an
 * update dialog and then a download progress dialog. The route builder functions fill the same
 * argument names that the route patterns declare. Tab taps and cross-tab jumps go through
 * navigateToTabRoot, so a sub-screen above a tab root is popped rather than stacked again.
 */
package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.updateAll
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalrerex.scheduleapp.BuildConfig
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestEntryDto
import com.dalrerex.scheduleapp.data.remote.dto.toRequestDto
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.ApkUpdateDownloader
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.gate.FeatureGateSignal
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckResult
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckService
import com.dalrerex.scheduleapp.ui.alarms.AlarmsScreen
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.ui.compare.RevisionReviewRoute
import com.dalrerex.scheduleapp.ui.manualentry.ManualEntryRoute
import com.dalrerex.scheduleapp.ui.mypdfs.MyPdfsRoute
import com.dalrerex.scheduleapp.ui.mypdfs.ViewRevisionRoute
import com.dalrerex.scheduleapp.ui.salary.SalaryCalculatorRoute
import com.dalrerex.scheduleapp.ui.schedule.ScheduleScreen
import com.dalrerex.scheduleapp.ui.server.buildDeviceStatsCollector
import com.dalrerex.scheduleapp.ui.summary.SummaryScreen
import com.dalrerex.scheduleapp.ui.toolbox.ToolboxScreen
import com.dalrerex.scheduleapp.ui.versioncheck.UpdateProgressDialog
import com.dalrerex.scheduleapp.ui.versioncheck.VersionUpdateDialog
import com.dalrerex.scheduleapp.widget.RosterCalendarWidget
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Matches MANUAL_ENTRY_ROUTE_PATTERN with no query part, so both arguments take their null
 * defaults and the editor opens in create mode.
 */
private const val MANUAL_ENTRY_CREATE_ROUTE = "manual_entry"
/**
 * Both query arguments are nullable with null defaults, so one destination serves creating (no
 * arguments) and editing (both arguments) an entry.
 */
private const val MANUAL_ENTRY_ROUTE_PATTERN = "manual_entry?revisionId={revisionId}&employeeId={employeeId}"
/**
 * The revision id is a path segment, so this route cannot match without one.
 */
private const val REVIEW_ROUTE_PATTERN = "review/{revisionId}"
/**
 * Here employeeId is an optional query argument, unlike in the salary route, where it is declared
 * non-nullable with no default.
 */
private const val VIEW_ROUTE_PATTERN = "view/{revisionId}?employeeId={employeeId}"
private const val SALARY_ROUTE_PATTERN = "salary/{revisionId}?employeeId={employeeId}"

/**
 * Fills REVIEW_ROUTE_PATTERN with the id as given, e.g. "r1" gives "review/r1".
 */
private fun reviewRoute(revisionId: String) = "review/$revisionId"

/**
 * A null employeeId leaves out the whole query, so the argument falls back to its null default:
 * ("r1", null) gives "view/r1" and ("r1", "e2") gives "view/r1?employeeId=e2".
 */
private fun viewRoute(revisionId: String, employeeId: String?) =
    "view/$revisionId${employeeId?.let { "?employeeId=$it" }.orEmpty()}"

/**
 * Supplies both query arguments, so the shared manual-entry destination receives non-null ids and
 * opens in edit mode.
 */
private fun manualEntryEditRoute(revisionId: String, employeeId: String) =
    "manual_entry?revisionId=$revisionId&employeeId=$employeeId"

/**
 * Both values are always supplied, since SALARY_ROUTE_PATTERN declares employeeId without a
 * default.
 */
private fun salaryRoute(revisionId: String, employeeId: String) =
    "salary/$revisionId?employeeId=$employeeId"

/**
 * Tab-root navigation. When a sub-screen is on top of a tab's root (e.g. the manual-entry
 * editor opened from My PDFs), tapping that tab's bar item must peel the sub-screen off —
 * [popBackStack] with inclusive=false pops back to the root and returns false when the
 * route is not on the back stack, in which case the tab is navigated to.
 */
private fun navigateToTabRoot(navController: NavHostController, route: String) {
    val poppedToRoot = navController.popBackStack(route, inclusive = false)
    if (!poppedToRoot) {
        navController.navigate(route) {
            // Saving state when popping to the start destination, plus restoreState, lets each tab
            // return to the stack it had. launchSingleTop stops a second copy of the tab from
            // being pushed when it is already on top.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}

/**
 * Leaves a finished editor or review for the Schedule tab. The finished screen is popped first, so
 * the stack saved for its tab does not restore it (and its done state) when that tab is tapped.
 */
private fun navigateToFinishedSchedule(navController: NavHostController) {
    navController.popBackStack()
    navigateToTabRoot(navController, ScheduleAppDestination.Schedule.route)
}

/**
 * Fill of the small dot drawn on a gateable tab icon once its gate is unlocked.
 */
private val GATE_DOT_COLOR = Color(0xFF2E7D32)

// Sends a device stats report to the paired server, if any; failures are ignored.
private fun reportDeviceStatsDetached(
    scope: CoroutineScope,
    appContext: Context,
    deviceStatsCollector: DeviceStatsCollector,
) {
    scope.launch {
        // Without a paired server the coroutine ends here, before any stats are collected.
        val server = withContext(Dispatchers.IO) { readPairedServer(appContext) } ?: return@launch
        val snapshot = withContext(Dispatchers.IO) { deviceStatsCollector.collect() }
        // A fresh client is made for each report and closed once the report has finished.
        val client = KtorScheduleApiClient()
        // runCatching swallows a failed report, so the close below still runs.
        runCatching {
            client.reportDeviceStats(server.baseUrl, server.accessToken, snapshot.toRequestDto())
        }
        client.close()
    }
}

/**
 * @param pendingWidgetRoute route requested by a widget tap. When it changes to a new
 * value the nav graph jumps to it.
 */
@Suppress("LongMethod")
@Composable
fun ScheduleAppRoot(
    pendingWidgetRoute: State<String?> = remember { mutableStateOf(null) },
) {
    val navController = rememberNavController()
    val appContext = LocalContext.current.applicationContext
    // A widget route present at first composition becomes the start route, so the graph
    // never mounts on the default start destination and then jumps.
    val initialWidgetRoute = remember { pendingWidgetRoute.value }
    // Seeded with the start route, so the widget-route effect below does not navigate again to the
    // route the graph already started on.
    val lastHandledWidgetRoute = remember { mutableStateOf(initialWidgetRoute) }
    // Null means the start route has not been resolved yet.
    val startRoute = remember { mutableStateOf<String?>(null) }

    // Without a widget route, the start route is loaded on the IO dispatcher.
    LaunchedEffect(Unit) {
        startRoute.value = initialWidgetRoute
            ?: withContext(Dispatchers.IO) { resolveStartDestination(appContext) }
    }
    // Returning early skips the effects, dialogs and NavHost below. Setting startRoute in the
    // effect above recomposes this function, and only then does the rest run.
    val resolvedStartRoute = startRoute.value ?: run {
        // Placeholder until the start route is resolved.
        Surface { }
        return
    }

    // Keyed on the value, so the effect restarts each time the widget route changes. A route equal
    // to the last handled one is skipped, including one that comes back after the state passed
    // through null.
    LaunchedEffect(pendingWidgetRoute.value) {
        val route = pendingWidgetRoute.value
        if (route != null && route != lastHandledWidgetRoute.value) {
            lastHandledWidgetRoute.value = route
            // Goes through the tab-root helper, so a widget tap behaves like tapping that tab's
            // bar item.
            navigateToTabRoot(navController, route)
        }
    }

    // Once per launch: reconcile the active coverage, retire stale alarm sets, and refresh the
    // widgets when that changed something.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { retireAndRefreshAlarms(appContext) }
    }

    // Reacts to schedule data changes for as long as this composition lives.
    val changeTrigger = rememberScheduleDataChangeTrigger()
    LaunchedEffect(Unit) {
        // Runs on the IO dispatcher and is handed the change trigger remembered just above.
        withContext(Dispatchers.IO) { reconcileRulesDictionary(appContext, changeTrigger) }
    }

    // Refresh the roster calendar widgets once per launch, and arm the widgets' midnight wake.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            RosterCalendarWidget().updateAll(appContext)
            regenerateMidnightWake(appContext)
        }
    }

    // A non-empty list shows the update dialog; both of its choices clear the list, which hides
    // it.
    var missedVersions by remember { mutableStateOf<List<VersionManifestEntryDto>>(emptyList()) }
    // A non-null downloader shows the progress dialog; setting it to null removes the dialog.
    var downloader by remember { mutableStateOf<ApkUpdateDownloader?>(null) }
    // Scope tied to this composition. Work launched here runs apart from the version-check effect,
    // which does not wait for it.
    val startupScope = rememberCoroutineScope()
    // This is remembered so the collector and its Glance manager are built once per composition.
    // The widget-placed checks are lambdas, so they are evaluated each time the collector runs,
    // not when it is built.
    val deviceStatsCollector = remember { buildDeviceStatsCollector(appContext) }

    LaunchedEffect(Unit) {
        // The preference file is read on the IO dispatcher. When checks are disabled, neither the
        // stats report nor the version check runs.
        val enabled = withContext(Dispatchers.IO) {
            FileVersionCheckPreferencesStore(
                File(appContext.filesDir, "version_check_preferences.json"),
            ).get().checkForUpdatesEnabled
        }
        if (!enabled) return@LaunchedEffect
        // Launched in startupScope, so the version check below starts without waiting for the
        // report.
        reportDeviceStatsDetached(startupScope, appContext, deviceStatsCollector)
        // Compared against this build's VERSION_CODE. Only an UpdateAvailable result fills
        // missedVersions; any other result leaves the dialog hidden.
        val result = VersionCheckService().check(BuildConfig.VERSION_CODE)
        if (result is VersionCheckResult.UpdateAvailable) {
            missedVersions = result.entries
        }
    }

    if (missedVersions.isNotEmpty()) {
        // Download now clears the list first, so the update dialog goes away as the progress
        // dialog appears. The download runs in startupScope rather than in the dialog's own
        // callback.
        VersionUpdateDialog(
            missedEntries = missedVersions,
            onDownloadNow = {
                missedVersions = emptyList()
                val newDownloader = ApkUpdateDownloader(appContext)
                downloader = newDownloader
                startupScope.launch { startApkDownload(newDownloader) }
            },
            onLater = { missedVersions = emptyList() },
        )
    }

    // The downloader's state flow is collected only while a downloader exists. Starting the update
    // launches the install and then drops the downloader, which closes the dialog.
    downloader?.let { dl ->
        val dlState by dl.state.collectAsState()
        UpdateProgressDialog(
            state = dlState,
            onStartUpdate = {
                dl.launchInstall()
                downloader = null
            },
            onDismiss = { downloader = null },
        )
    }

    // The bottom bar is driven by the same controller as the NavHost, so its selection follows
    // every navigation.
    Scaffold(
        bottomBar = { ScheduleAppBottomBar(navController) },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = resolvedStartRoute,
            modifier = Modifier.padding(innerPadding),
        ) {
            composable(ScheduleAppDestination.Import.route) {
                ScheduleScreen(
                    onContinueToMyPdfs = { navigateToTabRoot(navController, ScheduleAppDestination.MyPdfs.route) },
                    onOpenRoster = { navigateToTabRoot(navController, ScheduleAppDestination.Schedule.route) },
                    onOpenManualEntry = { navController.navigate(MANUAL_ENTRY_CREATE_ROUTE) },
                )
            }

            // After a save, navigateToFinishedSchedule removes the editor before going to the
            // Schedule tab; back only pops the editor.
            composable(
                route = MANUAL_ENTRY_ROUTE_PATTERN,
                arguments = listOf(
                    navArgument("revisionId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("employeeId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { entry ->
                ManualEntryRoute(
                    revisionId = entry.arguments?.getString("revisionId"),
                    employeeId = entry.arguments?.getString("employeeId"),
                    onSaved = { navigateToFinishedSchedule(navController) },
                    onBack = { navController.popBackStack() },
                )
            }

            // Confirm opens a review, view opens a revision with an optional employee, and edit
            // opens the manual-entry editor in edit mode.
            composable(ScheduleAppDestination.MyPdfs.route) {
                MyPdfsRoute(
                    onConfirm = { documentId -> navController.navigate(reviewRoute(documentId)) },
                    onView = { documentId, employeeId -> navController.navigate(viewRoute(documentId, employeeId)) },
                    onEdit = { documentId, employeeId -> navController.navigate(manualEntryEditRoute(documentId, employeeId)) },
                )
            }

            // onViewRevision here opens the salary calculator route, not the view route used by My
            // PDFs.
            composable(ScheduleAppDestination.Schedule.route) {
                SummaryScreen(
                    onImportPdf = { navigateToTabRoot(navController, ScheduleAppDestination.MyPdfs.route) },
                    onReview = { documentId -> navController.navigate(reviewRoute(documentId)) },
                    onEditManually = { documentId, employeeId ->
                        navController.navigate(manualEntryEditRoute(documentId, employeeId))
                    },
                    onViewRevision = { documentId, employeeId ->
                        navController.navigate(salaryRoute(documentId, employeeId))
                    },
                )
            }

            // This destination's content comes from DestinationContent.rulesComposable instead of
            // an inline lambda.
            composable(ScheduleAppDestination.Rules.route, content = DestinationContent.rulesComposable)

            // The Alarms and Toolbox tabs both jump to the Rules tab through the tab-root helper,
            // not by pushing Rules onto their own stack.
            composable(ScheduleAppDestination.Alarms.route) {
                AlarmsScreen(
                    onNavigateToRules = {
                        navigateToTabRoot(navController, ScheduleAppDestination.Rules.route)
                    },
                )
            }

            composable(ScheduleAppDestination.Toolbox.route) {
                ToolboxScreen(
                    onNavigateToRules = {
                        navigateToTabRoot(navController, ScheduleAppDestination.Rules.route)
                    },
                )
            }

            // revisionId is required; if the arguments bundle or the id is missing, the
            // destination draws nothing.
            composable(
                route = REVIEW_ROUTE_PATTERN,
                arguments = listOf(navArgument("revisionId") { type = NavType.StringType }),
            ) { entry ->
                entry.arguments?.getString("revisionId")?.let { documentId ->
                    RevisionReviewRoute(
                        documentId = documentId,
                        onBack = { navController.popBackStack() },
                        onDone = { navigateToFinishedSchedule(navController) },
                    )
                }
            }

            // Only the revision id is required here; the employee id is passed through and may be
            // null.
            composable(
                route = VIEW_ROUTE_PATTERN,
                arguments = listOf(
                    navArgument("revisionId") { type = NavType.StringType },
                    navArgument("employeeId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { entry ->
                entry.arguments?.getString("revisionId")?.let { documentId ->
                    ViewRevisionRoute(
                        revisionId = documentId,
                        employeeId = entry.arguments?.getString("employeeId"),
                        onBack = { navController.popBackStack() },
                    )
                }
            }

            // Both ids are required, and the calculator is only drawn when both are present.
            composable(
                route = SALARY_ROUTE_PATTERN,
                arguments = listOf(
                    navArgument("revisionId") { type = NavType.StringType },
                    navArgument("employeeId") { type = NavType.StringType },
                ),
            ) { entry ->
                val documentId = entry.arguments?.getString("revisionId")
                val employeeId = entry.arguments?.getString("employeeId")
                if (documentId != null && employeeId != null) {
                    SalaryCalculatorRoute(
                        documentId = documentId,
                        employeeId = employeeId,
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}

@Composable
private fun ScheduleAppBottomBar(navController: NavHostController) {
    // Read as state, so the bar recomposes on every navigation and the gate flags below are read
    // again.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    val appContext = LocalContext.current.applicationContext
    // A change in the gate signal's version also invalidates the remembered gate flags, so an
    // unlock shows up without any navigation.
    val signalVersion by FeatureGateSignal.version.collectAsState()
    // The alarm preference file is read again whenever the back stack entry or the signal version
    // changes.
    val alarmGateUnlocked = remember(backStackEntry, signalVersion) {
        FileAlarmPreferencesStore(File(appContext.filesDir, "alarm_preferences.json"))
            .get()
            .gateUnlocked
    }
    val toolboxGateUnlocked = remember(backStackEntry, signalVersion) {
        FileToolboxPreferencesStore(File(appContext.filesDir, "toolbox_preferences.json"))
            .get()
            .gateUnlocked
    }

    NavigationBar {
        ScheduleAppDestination.currentPrimaryDestinations.forEach { destination ->
            val selected = currentDestination?.hierarchy?.any { it.route == destination.route } == true
            // Only Alarms and Toolbox have gates; every other tab counts as unlocked.
            val unlocked = when (destination) {
                ScheduleAppDestination.Alarms -> alarmGateUnlocked
                ScheduleAppDestination.Toolbox -> toolboxGateUnlocked
                else -> true // other tabs have no gate
            }
            // Every bar tap goes through navigateToTabRoot, so reselecting the current tab pops
            // any sub-screen above its root.
            NavigationBarItem(
                selected = selected,
                onClick = { navigateToTabRoot(navController, destination.route) },
                icon = {
                    if (destination.isGateable) {
                        // Gateable tabs get the dimmed-or-dotted icon, and the unlocked flag
                        // decides which one is shown.
                        GateableTabIcon(destination.icon, unlocked)
                    } else {
                        Icon(destination.icon, contentDescription = null)
                    }
                },
                label = { Text(stringResource(destination.titleRes)) },
            )
        }
    }
}

@Composable
private fun GateableTabIcon(imageVector: ImageVector, unlocked: Boolean) {
    Box {
        // A locked gate shows the icon at 0.38 alpha; an unlocked one shows it at full opacity.
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = Modifier.alpha(if (unlocked) 1f else 0.38f),
        )
        // The 8 dp dot sits at the icon's top-end corner and appears only while the gate is
        // unlocked.
        if (unlocked) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(8.dp)
                    .background(GATE_DOT_COLOR, CircleShape),
            )
        }
    }
}
