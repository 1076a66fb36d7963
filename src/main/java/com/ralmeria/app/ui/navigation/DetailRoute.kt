/*
 * Renders the detail destination from the entry's type and id arguments, and gives DetailScreen
 * remembered callbacks for going back, opening a trailer route and opening a player route.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeria.app.ui.detail.DetailScreen

internal class DetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Falls back to "movie" when there is no arguments bundle or it holds no "type" string.
        val type = entry.arguments?.getString("type") ?: "movie"
        // Bundle.getInt already returns 0 for a missing "id" key, so both cases give 0.
        val id = entry.arguments?.getInt("id") ?: 0
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // The trailing Unit discards popBackStack's Boolean, so the lambda fits () ->
                // Unit.
                Unit
            }
        }
        val onTrailer = remember(navController) {
            { key: String -> navController.navigate("trailer/$key") }
        }
        // For example, ("tv", 42, 3) navigates to "player/tv/42/3".
        val onPlay = remember(navController) {
            { playType: String, playId: Int, playSeasons: Int ->
                navController.navigate("player/$playType/$playId/$playSeasons")
            }
        }

        DetailScreen(
            id = id,
            type = type,
            onBack = onBack,
            onTrailer = onTrailer,
            onPlay = onPlay,
        )
    }
}
