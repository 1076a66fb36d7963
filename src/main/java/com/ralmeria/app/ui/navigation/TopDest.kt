/*
 * Declares a closed set of three top-level destinations as singleton objects, each carrying a
 * route string, a display label and a filled Material icon.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The three top-level destinations, each with its route, label and icon.
 */
internal sealed class TopDest(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Being a data object gives each destination a readable toString and equality by type.
     */
    data object Home : TopDest("home", "Home", Icons.Filled.Home)
    data object Library : TopDest("library", "Library", Icons.Filled.VideoLibrary)
    data object Search : TopDest("search", "Search", Icons.Filled.Search)
}
