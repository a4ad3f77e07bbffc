/*
 * Draws a card whose body follows MagicRosterUiState.stage: a slide-to-activate control while Idle
 * or Failed, a rocking wand with a caption during the three in-flight stages, and a success
 * summary with an animated button once Success arrives. User input leaves only through the
 * callbacks given to MagicRosterCard, and nothing here changes the stage itself. The slide
 * control, the success burst and the success button each remember their own particle field, fill
 * it with GoldParticle values from effects, taps or per-frame onFrame callbacks, and hand it to
 * GoldParticleCanvas for drawing. Pixel sizes measured by onSizeChanged position those particles.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.gestures.snapping.snapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.ui.common.GoldParticle
import com.dalrerex.scheduleapp.ui.common.GoldParticleCanvas
import com.dalrerex.scheduleapp.ui.common.rememberParticleField
import com.dalrerex.scheduleapp.ui.common.rememberVibrator
import com.dalrerex.scheduleapp.ui.common.tick
import com.dalrerex.scheduleapp.ui.theme.MysticGoldPalette
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Fraction of the track the thumb must have travelled for a release to snap to Confirmed. */
private const val CONFIRM_POSITIONAL_THRESHOLD = 0.85f

/** Test tags for the slider track and thumb. */
const val MAGIC_ROSTER_SLIDER_TRACK_TAG = "magicRosterSliderTrack"

const val MAGIC_ROSTER_SLIDER_THUMB_TAG = "magicRosterSliderThumb"

/**
 * One field holds both the drag trail and the 48-particle release burst of the slide control.
 */
private const val SLIDER_PARTICLE_CAPACITY = 90

/**
 * Renders the magic roster card for [state]; the name field, the slide control and the success
 * button report back through the callbacks.
 */
@Composable
fun MagicRosterCard(
    state: MagicRosterUiState,
    onNameChanged: (String) -> Unit,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onOpenRoster: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.magic_roster_heading),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.magic_roster_explanation),
                style = MaterialTheme.typography.bodySmall,
            )

            // Editing is allowed only in Idle and Failed, so the name cannot change while a
            // request is in flight or after success.
            OutlinedTextField(
                value = state.nameQuery,
                onValueChange = onNameChanged,
                label = { Text(stringResource(R.string.magic_roster_name_label)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.stage is MagicRosterStage.Idle ||
                    state.stage is MagicRosterStage.Failed,
                singleLine = true,
                trailingIcon = if (state.stage is MagicRosterStage.Success) {
                    {
                        // The edit action exists only in the Success stage; the trailing icon is
                        // null otherwise.
                        IconButton(onClick = onEdit) {
                            Icon(
                                imageVector = Icons.Filled.Edit,
                                contentDescription =
                                    stringResource(R.string.magic_roster_edit_action),
                            )
                        }
                    }
                } else {
                    null
                },
            )

            // Idle and Failed both offer the slide control, so a failed attempt can be retried
            // without leaving the card. The three in-flight stages replace it with the wand
            // animation, and Success replaces it with the summary.
            when (val stage = state.stage) {
                is MagicRosterStage.Idle -> {
                    SlideToActivateControl(onActivated = onActivate)
                }

                is MagicRosterStage.Failed -> {
                    // Failed shows its resolved message above the slide control, in the error
                    // color.
                    Text(
                        text = stage.message.resolve(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    SlideToActivateControl(onActivated = onActivate)
                }

                MagicRosterStage.FetchingRevision ->
                    WandWaitState(caption = stringResource(R.string.magic_roster_status_fetching))

                // The Matching caption is the only one formatted with the typed name.
                MagicRosterStage.Matching ->
                    WandWaitState(
                        caption = stringResource(
                            R.string.magic_roster_status_matching,
                            state.nameQuery,
                        ),
                    )

                MagicRosterStage.Activating ->
                    WandWaitState(caption = stringResource(R.string.magic_roster_status_activating))

                is MagicRosterStage.Success ->
                    SuccessState(success = stage, onOpenRoster = onOpenRoster)
            }
        }
    }
}

/**
 * The slide-to-activate control: an [AnchoredDraggableState] with Start/Confirmed anchors, snapped
 * by [rememberSliderFlingBehavior]. A slide that settles on Confirmed fires a haptic, a particle
 * burst and a thumb pop, then [onActivated].
 */
@Composable
private fun SlideToActivateControl(
    onActivated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Density converts the fixed dp sizes into the pixel units that the anchors and particles use.
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val vibrator = rememberVibrator()
    val thumbSize = 48.dp

    // Thumb width in px. Subtracting it from the track width gives the Confirmed anchor, and half
    // of it locates the thumb centre for the burst and the trail.
    val thumbPx = with(density) { thumbSize.toPx() }

    // Remembered without keys, so the drag position survives recomposition for as long as this
    // control stays in composition.
    val sliderState = remember {
        AnchoredDraggableState(initialValue = SliderAnchor.Start)
    }
    // The snap decision uses the 0.85 positional threshold instead of the default anchored fling.
    val flingBehavior = rememberSliderFlingBehavior(sliderState)

    // Travel distance = track width - thumb width; the Confirmed anchor sits at this offset.
    var maxOffsetPx by remember { mutableFloatStateOf(1f) }
    // Starts at the track's declared 56dp height, so particle y positions are sensible before the
    // first onSizeChanged reports the real height.
    var trackHeightPx by remember { mutableFloatStateOf(with(density) { 56.dp.toPx() }) }
    // A single field drives both the trail drawn by GoldParticleCanvas and the release burst
    // spawned in the settle effect.
    val sliderParticles = rememberParticleField(capacity = SLIDER_PARTICLE_CAPACITY)
    val baseColor = MysticGoldPalette.base
    val accentColor = MysticGoldPalette.accent
    val onBaseColor = MysticGoldPalette.onBase
    // Success pop: the thumb scales up when the slide completes, then settles.
    val popScale = remember { Animatable(1f) }
    // Runs the thumb pop without delaying the activation callback in the settle effect.
    val scope = rememberCoroutineScope()
    // Fractional particle count carried between frames of the trail; a float-array box keeps it
    // out of recomposition.
    val spawnAccumulatorPx = remember { floatArrayOf(0f) }

    // Haptic ticks while the thumb is dragged along the track.
    LaunchedEffect(sliderState, vibrator) {
        // Starting at step 0 means a thumb resting at the start anchor produces no tick. The first
        // tick fires when progress crosses 0.1.
        var lastTickStep = 0
        var reachedEnd = false
        // snapshotFlow re-emits whenever the drag offset changes, including during the snap
        // animation. Ticks therefore follow both finger drags and the automatic settle.
        snapshotFlow { sliderState.offset }.collect { offset ->
            if (offset.isNaN()) return@collect
            // maxOffsetPx is at least 1, so the division is defined even before layout. Example:
            // offset 230 on a 500 px travel gives progress 0.46 and step 4.
            val progress = (offset / maxOffsetPx).coerceIn(0f, 1f)
            val step = (progress * 10f).toInt()
            if (step != lastTickStep) {
                lastTickStep = step
                // Fires a short, light tick once per tenth of the track crossed, in either
                // direction.
                vibrator.tick(durationMs = 10, amplitude = 80)
            }
            // The strong end tick fires once on reaching the end. reachedEnd is re-armed only
            // after progress drops back below 1, so hovering at the end does not repeat it.
            if (progress >= 1f && !reachedEnd) {
                reachedEnd = true
                vibrator.tick(durationMs = 25, amplitude = 255)
            } else if (progress < 1f) {
                reachedEnd = false
            }
        }
    }

    // Once the slide settles on Confirmed: haptic, radial burst from the thumb, thumb pop, then
    // the activation callback.
    LaunchedEffect(sliderState.settledValue) {
        // The effect restarts on every settledValue change, but only a settle on Confirmed does
        // anything. A settle back on Start is ignored.
        if (sliderState.settledValue == SliderAnchor.Confirmed) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // The burst is centred half a thumb past the Confirmed anchor, vertically halfway down
            // the measured track.
            val centerX = maxOffsetPx + thumbPx / 2f
            val centerY = trackHeightPx / 2f
            // Spreads the 48 particles evenly, 7.5° apart, plus up to 0.3 rad of jitter. Index 12
            // gives π/2, which points straight down because screen y grows downward. Even indices
            // use the base color and odd ones the accent, 24 each.
            for (index in 0 until 48) {
                // Full 360° scatter from the thumb's final position.
                val angle =
                    (index * 2.0 * Math.PI / 48).toFloat() + kotlin.random.Random.nextFloat() * 0.3f
                // Speeds range from 90 to 250 px per unit time, so the ring spreads unevenly
                // instead of moving as a perfect circle.
                val speed = 90f + kotlin.random.Random.nextFloat() * 160f
                sliderParticles.spawn(
                    GoldParticle(
                        x = centerX,
                        y = centerY,
                        vx = cos(angle) * speed,
                        vy = sin(angle) * speed,
                        lifeSeconds = 0.4f + kotlin.random.Random.nextFloat() * 0.3f,
                        radius = 3.5f + kotlin.random.Random.nextFloat() * 3.5f,
                        color = if (index % 2 == 0) baseColor else accentColor,
                    ),
                )
            }
            // The pop grows to 1.2× in 120ms and returns to 1× in 180ms. It runs in its own
            // coroutine, so it starts just before onActivated but does not hold it back.
            scope.launch {
                popScale.animateTo(1.2f, tween(durationMillis = 120))
                popScale.animateTo(1f, tween(durationMillis = 180))
            }
            // Called once per settle on Confirmed, after the haptic and the particle spawns have
            // been issued.
            onActivated()
        }
    }

    // Track: a base→accent gradient wash; the thumb is a solid base circle with an accent ring.
    val trackShape = RoundedCornerShape(28.dp)
    // The track is 56dp tall. Children are drawn in order, so the hint sits under the trail, and
    // the trail sits under the thumb.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag(MAGIC_ROSTER_SLIDER_TRACK_TAG)
            .onSizeChanged { size ->
                maxOffsetPx = (size.width - thumbPx).coerceAtLeast(1f)
                // The height is recorded for both particle layers, which place particles on the
                // track's vertical centre.
                trackHeightPx = size.height.toFloat()
                // Anchors are rebuilt on every size change, so Confirmed always sits at the
                // current travel distance. With a 360 px track and a 144 px thumb, Confirmed is at
                // 216.
                sliderState.updateAnchors(
                    DraggableAnchors {
                        SliderAnchor.Start at 0f
                        SliderAnchor.Confirmed at maxOffsetPx
                    },
                )
            }
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        baseColor.copy(alpha = 0.24f),
                        accentColor.copy(alpha = 0.16f),
                    ),
                ),
                shape = trackShape,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Centred in the track and drawn first, so the moving thumb passes over it.
        Text(
            text = stringResource(R.string.magic_roster_slide_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.Center),
        )

        // Trail layer: while the thumb is off the start anchor, particles are shed just behind it
        // at a rate that grows with progress.
        GoldParticleCanvas(
            field = sliderParticles,
            modifier = Modifier.fillMaxSize(),
            gravity = 0f,
            onFrame = { elapsed ->
                val offset = sliderState.offset
                if (offset.isNaN() || maxOffsetPx <= 1f) return@GoldParticleCanvas
                val progress = (offset / maxOffsetPx).coerceIn(0f, 1f)
                // A thumb resting at the start anchor sheds no particles.
                if (progress <= 0.02f) return@GoldParticleCanvas
                val spawnRate = 14f + 110f * progress
                spawnAccumulatorPx[0] += spawnRate * elapsed
                while (spawnAccumulatorPx[0] >= 1f) {
                    // Each whole unit taken from the accumulator spawns one particle, and the
                    // remainder carries to the next frame. Treating elapsed as seconds: at
                    // progress 0.5 the rate is 69 per second, so a 16ms frame adds about 1.1,
                    // spawns one particle and keeps 0.1.
                    spawnAccumulatorPx[0] -= 1f
                    // The trail starts farther behind the thumb centre as progress grows, from 12
                    // px at the start to 32 px at the end. At progress 0.5 the lag is 22 px.
                    val lag = 12f + progress * 20f
                    val trailX = offset + thumbPx / 2f - lag
                    // Trail particles drift left at 30 to 90 and scatter vertically within ±35.
                    // They live 0.32 to 0.54, shorter than the burst particles.
                    sliderParticles.spawn(
                        GoldParticle(
                            x = trailX,
                            y = trackHeightPx / 2f,
                            vx = -(30f + kotlin.random.Random.nextFloat() * 60f),
                            vy = (kotlin.random.Random.nextFloat() - 0.5f) * 70f,
                            lifeSeconds = 0.32f + kotlin.random.Random.nextFloat() * 0.22f,
                            radius = 2.5f + kotlin.random.Random.nextFloat() * 3f,
                            color = if (kotlin.random.Random.nextFloat() < 0.6f) {
                                baseColor
                            } else {
                                accentColor
                            },
                        ),
                    )
                }
            },
        )

        // The thumb's position, scale and drag handling all come from sliderState and popScale.
        // Nothing else moves it.
        Box(
            modifier = Modifier
                .offset {
                    // The offset is NaN until anchors exist, so the thumb is pinned to x 0 until
                    // then. The lambda form reads the offset during layout, so drag frames move
                    // the thumb without recomposing it.
                    val px = sliderState.offset
                    IntOffset(if (px.isNaN()) 0 else px.roundToInt(), 0)
                }
                .padding(4.dp)
                .size(thumbSize)
                .graphicsLayer {
                    // The pop scales only the drawn layer, so the layout and the drag hit area
                    // keep their size.
                    scaleX = popScale.value
                    scaleY = popScale.value
                }
                .testTag(MAGIC_ROSTER_SLIDER_THUMB_TAG)
                .background(baseColor, CircleShape)
                // Gold accent ring.
                .border(2.dp, accentColor, CircleShape)
                .anchoredDraggable(
                    state = sliderState,
                    orientation = Orientation.Horizontal,
                    flingBehavior = flingBehavior,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The hint text doubles as the icon's content description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = stringResource(R.string.magic_roster_slide_hint),
                tint = onBaseColor,
            )
        }
    }
}

/**
 * Snap behavior for the slide control's anchors: a release commits to Confirmed only once the
 * thumb has travelled [CONFIRM_POSITIONAL_THRESHOLD] of the way across; otherwise it returns to
 * Start.
 */
@Composable
private fun rememberSliderFlingBehavior(
    sliderState: AnchoredDraggableState<SliderAnchor>,
): TargetedFlingBehavior {
    // Reads the state on every call, so the snap target follows the latest anchors and offset.
    val snapLayoutInfo = remember(sliderState) {
        // Every call reads the state, so the snap target follows the current anchors and offset.
        object : SnapLayoutInfoProvider {
            /**
             * Returning 0 skips any decay approach, so the fling's momentum never moves the thumb
             * past where it was released.
             */
            override fun calculateApproachOffset(
                velocity: Float,
                decayOffset: Float,
            ): Float = 0f

            /**
             * The velocity is ignored: only the release position picks the anchor. The returned
             * value is the distance still to travel, signed in px.
             */
            override fun calculateSnapOffset(velocity: Float): Float {
                // requireOffset expects the anchors from onSizeChanged to be set already.
                val current = sliderState.requireOffset()
                val anchors = sliderState.anchors
                val startOffset = anchors.positionOf(SliderAnchor.Start)
                val endOffset = anchors.positionOf(SliderAnchor.Confirmed)
                // With anchors at 0 and 300, the threshold is 255 px of travel.
                val threshold = abs(endOffset - startOffset) * CONFIRM_POSITIONAL_THRESHOLD
                // A release at 260 reaches 255 and returns 300 − 260 = 40 toward Confirmed. A
                // release at 200 falls short and returns −200, sending the thumb back to Start.
                val snapTo = if (abs(current - startOffset) >= threshold) {
                    SliderAnchor.Confirmed
                } else {
                    SliderAnchor.Start
                }
                return anchors.positionOf(snapTo) - current
            }
        }
    }
    // The decay spec is required by snapFlingBehavior, although the zero approach offset leaves it
    // no distance to cover.
    val decay = rememberSplineBasedDecay<Float>()
    // Keyed on both inputs, so a new state or decay spec rebuilds the fling behavior.
    return remember(snapLayoutInfo, decay) {
        snapFlingBehavior(
            snapLayoutInfoProvider = snapLayoutInfo,
            decayAnimationSpec = decay,
            snapAnimationSpec = AnchoredDraggableDefaults.SnapAnimationSpec,
        )
    }
}

/**
 * The in-flight state shown while fetching, matching and activating: a wand that rocks and pulses,
 * with the current progress caption beside it.
 */
@Composable
private fun WandWaitState(
    caption: String,
    modifier: Modifier = Modifier,
) {
    // Both animations run on one transition with identical 600ms reversing specs, so rotation and
    // scale move in lockstep with a 1.2s round trip.
    val transition = rememberInfiniteTransition(label = "magic-roster-wand")
    // Rocks the wand between −15° and 15°.
    val wandRotation by transition.animateFloat(
        initialValue = -15f,
        targetValue = 15f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "wand-rotation",
    )
    // Pulses the wand between 90% and 110% of its 28dp size.
    val wandScale by transition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "wand-scale",
    )
    // Uses the same 56dp height as the slide track it replaces.
    Row(
        modifier = modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative only, so the content description is null. The caption carries the meaning.
        Icon(
            imageVector = Icons.Filled.AutoFixHigh,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(28.dp).graphicsLayer {
                rotationZ = wandRotation
                scaleX = wandScale
                scaleY = wandScale
            },
        )
        Text(text = caption, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The SUCCESS state: a one-shot particle burst above the success line plus the
 * button below it. The extra status lines are independent `if`s.
 */
@Composable
private fun SuccessState(
    success: MagicRosterStage.Success,
    onOpenRoster: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children stack from the top in a fixed order: burst, summary line, the optional notes, then
    // the button.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sits above the summary line, in its own 48dp-tall strip.
        ParticleBurst()
        Text(
            text = stringResource(
                R.string.magic_roster_success,
                success.employeeDisplayName,
                success.period,
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each optional note is checked on its own, so any combination of them can appear
        // together.
        if (success.isPastMonth) {
            Text(
                text = stringResource(R.string.magic_roster_success_past_month),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown only when nextPeriod is non-null, with that value formatted into the text.
        success.nextPeriod?.let { next ->
            Text(
                text = stringResource(R.string.magic_roster_success_next_month, next),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Uses the error color, unlike the other notes.
        if (success.nextActivationFailed) {
            Text(
                text = stringResource(R.string.magic_roster_success_next_month_failed),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Reuses success.period in the note text.
        if (success.doesNotCoverToday) {
            Text(
                text = stringResource(R.string.magic_roster_success_future_only, success.period),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The top padding separates the button from whichever text line comes last.
        MagicRosterSuccessButton(
            onClick = onOpenRoster,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

/**
 * A one-shot outward particle burst played when the success state appears: a single batch once the
 * width is known, then the canvas simply drains.
 */
@Composable
private fun ParticleBurst(modifier: Modifier = Modifier) {
    // Capacity 40 leaves room for the 36 particles spawned below.
    val burstField = rememberParticleField(capacity = 40)
    val baseColor = MysticGoldPalette.base
    val accentColor = MysticGoldPalette.accent
    val density = LocalDensity.current
    // The strip height is fixed at 48dp, so only the width needs measuring.
    val heightPx = with(density) { 48.dp.toPx() }
    // Stays 0 until onSizeChanged reports a width, which keeps the effect from firing before
    // layout.
    var widthPx by remember { mutableFloatStateOf(0f) }

    // Keyed on the width: the first measured width starts the burst, and any later width change
    // launches another batch.
    LaunchedEffect(widthPx) {
        // Returns at once while the width is still 0, before any particle is placed.
        if (widthPx <= 0f) return@LaunchedEffect
        val centerX = widthPx / 2f
        val centerY = heightPx / 2f
        // 36 particles spaced exactly 10° apart with no jitter, at speeds of 60 to 160,
        // alternating base and accent colors.
        for (index in 0 until 36) {
            val speed = 60f + kotlin.random.Random.nextFloat() * 100f
            // Index 9 gives π/2, straight down in screen coordinates.
            val angle = (index * 2.0 * Math.PI / 36).toFloat()
            burstField.spawn(
                GoldParticle(
                    x = centerX,
                    y = centerY,
                    vx = cos(angle) * speed,
                    vy = sin(angle) * speed,
                    lifeSeconds = 0.55f + kotlin.random.Random.nextFloat() * 0.25f,
                    radius = 3f + kotlin.random.Random.nextFloat() * 3f,
                    color = if (index % 2 == 0) baseColor else accentColor,
                ),
            )
        }
    }

    // onFrame is empty, so after the single batch the field only loses particles as their
    // lifetimes run out.
    GoldParticleCanvas(
        field = burstField,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .onSizeChanged { widthPx = it.width.toFloat() },
        gravity = 0f,
        onFrame = {},
    )
}

/**
 * The success button. On entry it scales up from [SUCCESS_BUTTON_ARRIVAL_START_SCALE] while fading
 * in; a gold gradient sweeps across it on a repeating cycle, and a slow trickle of gold motes is
 * emitted along its bottom edge. A tap ticks the vibrator, bursts particles from the button's
 * center, pulses the button and then calls [onClick].
 */
@Composable
private fun MagicRosterSuccessButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only for the tap tick.
    val vibrator = rememberVibrator()
    val scope = rememberCoroutineScope()
    val gold = MysticGoldPalette.base
    val accent = MysticGoldPalette.accent
    val onBase = MysticGoldPalette.onBase
    val buttonShape = RoundedCornerShape(24.dp)

    // Arrival: scale and alpha run in parallel on mount.
    val arrivalScale = remember {
        // The button starts at 80% scale and fully transparent, and grows to full size as it fades
        // in.
        Animatable(initialValue = SUCCESS_BUTTON_ARRIVAL_START_SCALE)
    }
    val arrivalAlpha = remember { Animatable(initialValue = 0f) }
    // Keyed on Unit, so the arrival plays once each time the button enters composition. The two
    // launches run in parallel over the same 700ms curve.
    LaunchedEffect(Unit) {
        launch { arrivalScale.animateTo(1f, tween(durationMillis = 700, easing = FastOutSlowInEasing)) }
        launch { arrivalAlpha.animateTo(1f, tween(durationMillis = 700, easing = FastOutSlowInEasing)) }
    }

    // Shimmer: 3.5s cycle — an 800ms sweep, then idle for the rest of the cycle.
    val shimmerTransition = rememberInfiniteTransition(label = "magic-roster-button-shimmer")
    // Progress runs from 0 to 1 over the first 800ms of each 3500ms cycle and then holds at 1.
    // Repeating restarts it at 0.
    val rawShimmer by shimmerTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Total cycle length: the remaining 2700ms is the idle pause between sweeps.
                durationMillis = 3500
                // Active phase: ramp 0 → 1 over [0, 800]. Idle: hold at 1.
                0f at 0
                // At 1 the band sits wholly past the right edge (see the drawing step), so the
                // hold from 800 to 3500 draws nothing visible.
                1f at 800
                1f at 3500
            },
        ),
        label = "shimmer-progress",
    )

    // Tap pulse scales, one per axis.
    val pulseScaleX = remember { Animatable(1f) }
    // Kept separate from the arrival animation. The graphics layer multiplies the two scales.
    val pulseScaleY = remember { Animatable(1f) }

    // Shared field for the tap burst and the trickle of motes.
    val particles = rememberParticleField(capacity = 36)

    // Button size in px, written by onSizeChanged and read by the tap burst and the trickle.
    val sizePx = remember { floatArrayOf(0f, 0f) }

    // Fractional mote count carried between trickle frames.
    val trickleAccumulator = remember { floatArrayOf(0f) }

    // Arrival and pulse scale the whole box, so the mote overlay grows and fades along with the
    // button.
    Box(
        modifier = modifier.graphicsLayer {
            // Example: a tap while arrival is at 0.9 and the pulse peaks at 1.08 gives 0.972.
            scaleX = arrivalScale.value * pulseScaleX.value
            scaleY = arrivalScale.value * pulseScaleY.value
            alpha = arrivalAlpha.value
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Solid base container with onBase content.
        Button(
            onClick = {
                vibrator.tick(durationMs = 25, amplitude = 255)

                // Outward burst from the button's center.
                val burstCenterX = sizePx[0] / 2f
                val burstCenterY = sizePx[1] / 2f
                for (i in 0 until SUCCESS_BUTTON_BURST_COUNT) {
                    // 28 particles at 360/28 ≈ 12.9° apart, with speeds of 70 to 180 and lifetimes
                    // of 0.45 to 0.7. The center falls at (0, 0) if the button has not been
                    // measured yet.
                    val speed = 70f + Random.nextFloat() * 110f
                    // Angles have no jitter, so the burst is an even ring.
                    val angle = (i * 2.0 * Math.PI / SUCCESS_BUTTON_BURST_COUNT).toFloat()
                    particles.spawn(
                        GoldParticle(
                            x = burstCenterX,
                            y = burstCenterY,
                            vx = cos(angle) * speed,
                            vy = sin(angle) * speed,
                            lifeSeconds = 0.45f + Random.nextFloat() * 0.25f,
                            radius = 3f + Random.nextFloat() * 3f,
                            color = if (i % 2 == 0) gold else accent,
                        ),
                    )
                }

                scope.launch {
                    // The X and Y pulses run in parallel, each rising to 1.08 over 150ms and
                    // returning to 1 over 150ms, for 300ms in total.
                    launch {
                        pulseScaleX.animateTo(1.08f, tween(durationMillis = 150))
                        pulseScaleX.animateTo(1f, tween(durationMillis = 150))
                    }
                    launch {
                        pulseScaleY.animateTo(1.08f, tween(durationMillis = 150))
                        pulseScaleY.animateTo(1f, tween(durationMillis = 150))
                    }
                }
                // Navigate shortly after the tap so the pulse starts first.
                scope.launch {
                    // Waits 80ms in a separate coroutine, so the pulse and the burst have started
                    // when onClick runs.
                    delay(80)
                    onClick()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size ->
                    sizePx[0] = size.width.toFloat()
                    // Plain array writes, not snapshot state, so resizing triggers no
                    // recomposition. The tap handler and the trickle read the latest values.
                    sizePx[1] = size.height.toFloat()
                }
                .clip(buttonShape)
                .drawWithContent {
                    // Draw the button's content first, then the gradient sweep on top of it.
                    drawContent()
                    // The band is 35% of the button's width. On a 300 px button it is 105 px wide.
                    val gradientWidth = size.width * SUCCESS_BUTTON_SHIMMER_GRADIENT_WIDTH_RATIO
                    // Travel from off the left edge to off the right edge.
                    val startX = -gradientWidth + rawShimmer * (size.width + 2 * gradientWidth)
                    // The shimmer state is read inside the draw lambda, so each shimmer frame
                    // redraws without recomposing. On a 300 px button, startX runs from −105 to
                    // 405, which is 150 at progress 0.5. The gradient runs diagonally from the top
                    // of the band to its far bottom corner.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                accent.copy(alpha = 0f),
                                accent.copy(alpha = 0.55f),
                                accent.copy(alpha = 0f),
                            ),
                            start = Offset(startX, 0f),
                            end = Offset(startX + gradientWidth, size.height),
                        ),
                    )
                },
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = gold,
                contentColor = onBase,
            ),
        ) {
            // Label on the solid gold container, drawn before the shimmer passes over it.
            Text(
                text = stringResource(R.string.magic_roster_open_now_only_action),
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Trickle overlay, drawn after the button so the motes render on top of it.
        GoldParticleCanvas(
            field = particles,
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp),
            gravity = 40f,
            // ~4 motes per second along the button's bottom edge.
            onFrame = { elapsed ->
                trickleAccumulator[0] += elapsed * SUCCESS_BUTTON_TRICKLE_EMITS_PER_SECOND
                while (trickleAccumulator[0] >= 1f) {
                    // Emits at 4 per second. At 60 frames per second each frame adds about 0.067,
                    // so a mote appears roughly every 15 frames.
                    trickleAccumulator[0] -= 1f
                    val w = sizePx[0]
                    val h = sizePx[1]
                    // The unit has already been taken from the accumulator, so motes due before
                    // the button is measured are dropped, not saved for later.
                    if (w <= 1f || h <= 1f) continue
                    // Motes start at a random x along the bottom edge. They drift sideways within
                    // ±3 and fall with an initial vy of 8 to 18, pulled further by the overlay's
                    // gravity of 40. They live 0.9 to 1.3.
                    val mote = GoldParticle(
                        x = Random.nextFloat() * w,
                        y = h,
                        vx = (Random.nextFloat() - 0.5f) * 6f,
                        vy = 8f + Random.nextFloat() * 10f,
                        lifeSeconds = 0.9f + Random.nextFloat() * 0.4f,
                        radius = 2f + Random.nextFloat() * 2f,
                        color = if (Random.nextFloat() < 0.5f) gold else accent,
                    )
                    // Shares the 36-slot field with the tap burst.
                    particles.spawn(mote)
                }
            },
        )
    }
}

/** Tuning values for [MagicRosterSuccessButton]. */
private const val SUCCESS_BUTTON_BURST_COUNT = 28
/**
 * Used with the per-frame elapsed value to pace the trickle of motes.
 */
private const val SUCCESS_BUTTON_TRICKLE_EMITS_PER_SECOND = 4f
/**
 * Sets the shimmer band's width and also how far past each edge its sweep starts and ends.
 */
private const val SUCCESS_BUTTON_SHIMMER_GRADIENT_WIDTH_RATIO = 0.35f
/**
 * The arrival animation always ends at 1.
 */
private const val SUCCESS_BUTTON_ARRIVAL_START_SCALE = 0.8f

/** Maps a [MagicRosterMessage]'s key to its localized string. */
@Composable
private fun MagicRosterMessage.resolve(): String = when (key) {
    // Used as an expression, so the when must cover every key. A new key fails compilation until
    // it gets a branch here.
    MagicRosterMessageKey.NOT_PAIRED -> stringResource(R.string.magic_roster_msg_not_paired)
    MagicRosterMessageKey.NAME_BLANK -> stringResource(R.string.magic_roster_msg_name_blank)
    MagicRosterMessageKey.NO_REVISIONS -> stringResource(R.string.magic_roster_msg_no_revisions)
    MagicRosterMessageKey.PERSON_NOT_FOUND -> stringResource(R.string.magic_roster_msg_person_not_found)
    MagicRosterMessageKey.READ_ERROR -> stringResource(R.string.magic_roster_msg_read_error)
    // From here on, the keys reuse the general server_msg_ strings instead of magic_roster_ ones.
    MagicRosterMessageKey.AUTH_REQUIRED -> stringResource(R.string.server_msg_auth_required)
    MagicRosterMessageKey.RATE_LIMITED -> stringResource(R.string.server_msg_rate_limited)
    MagicRosterMessageKey.UNAVAILABLE -> stringResource(R.string.server_msg_download_unavailable)
    MagicRosterMessageKey.NETWORK -> stringResource(R.string.server_msg_network)
    MagicRosterMessageKey.SERVER_ERROR -> stringResource(R.string.server_msg_server_error)
    MagicRosterMessageKey.INTEGRITY_MISMATCH -> stringResource(R.string.server_msg_verify_integrity)
    MagicRosterMessageKey.INCOMPATIBLE -> stringResource(R.string.server_msg_verify_incompatible)
    // Shows the same text as UNAVAILABLE, so the user cannot tell these two keys apart.
    MagicRosterMessageKey.NOT_PUBLISHED_OR_UNCLEAN ->
        stringResource(R.string.server_msg_download_unavailable)
    MagicRosterMessageKey.NOT_COMPLETE -> stringResource(R.string.magic_roster_msg_not_complete)
    MagicRosterMessageKey.PERSON_SWITCH_BLOCKED ->
        stringResource(R.string.magic_roster_msg_person_switch_blocked)
    MagicRosterMessageKey.AMBIGUOUS_MULTIPLE_FILES ->
        stringResource(R.string.magic_roster_msg_ambiguous_multiple_files)
}
