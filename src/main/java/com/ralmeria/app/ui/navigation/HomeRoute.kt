/*
 * Renders the home destination, passing HomeScreen a HomeOpenDetailReference built on the
 * controller as its media-click callback.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeria.app.ui.home.HomeScreen

internal class HomeRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on the controller, so the same callback object survives recomposition until the
        // controller changes.
        val openDetail = remember(navController) {
            HomeOpenDetailReference(navController = navController)
        }
        HomeScreen(onMediaClick = openDetail)
    }
}
