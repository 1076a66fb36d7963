/*
 * Renders the player destination from the entry's type, id and seasons arguments, and gives
 * PlayerScreen a remembered callback that pops the back stack.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeria.app.ui.player.PlayerScreen

internal class PlayerRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val type = entry.arguments?.getString("type") ?: "movie"
        val id = entry.arguments?.getInt("id") ?: 0
        // Bundle.getInt returns 0 for a missing key, so the 1 fallback applies only when the entry
        // has no arguments bundle at all.
        val seasons = entry.arguments?.getInt("seasons") ?: 1
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }

        PlayerScreen(
            mediaType = type,
            mediaId = id,
            seasons = seasons,
            onBack = onBack,
        )
    }
}
