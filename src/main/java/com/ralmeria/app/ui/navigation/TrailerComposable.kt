/*
 * Shows the trailer screen for a navigation entry, passing it the entry's key and a back action
 * that pops the host controller.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeria.app.ui.trailer.TrailerScreen

class TrailerComposable(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument bundle or "key" argument becomes an empty string.
        val key = entry.arguments?.getString("key") ?: ""
        // The back lambda is remembered per controller, so recompositions reuse it; Unit discards
        // popBackStack's Boolean.
        TrailerScreen(
            key = key,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
