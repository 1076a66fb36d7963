/*
 * Renders the library destination: LibraryScreen gets a remembered LibraryOpenDetailReference,
 * which forwards each selected Media to openDetail, and the sign-out callback unchanged.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeria.app.ui.library.LibraryScreen

internal class LibraryRoute(
    private val navController: NavHostController,
    private val onSignOut: () -> Unit,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembered per controller, so LibraryScreen receives a stable callback instance across
        // recompositions.
        val openDetail = remember(navController) {
            LibraryOpenDetailReference(navController = navController)
        }
        LibraryScreen(onOpenDetail = openDetail, onSignOut = onSignOut)
    }
}
