/*
 * Holds fixed content lambdas for navigation destinations: one that draws nothing and one that
 * shows RulesScreen. Both are typed to fit navigation-compose destination content, so a graph can
 * pass them in directly.
 */
package com.dalrerex.scheduleapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.dalrerex.scheduleapp.ui.rules.RulesScreen

object DestinationContent {

    // Content slot that intentionally draws nothing.
    val emptyComposable: @Composable () -> Unit = {}

    /**
     * Receiver and parameter match the content lambda navigation-compose expects. The back stack
     * entry is ignored because RulesScreen takes no arguments.
     */
    val rulesComposable: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        RulesScreen()
    }

}
