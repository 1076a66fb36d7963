/*
 * Defines the app's navigation graph: three top-level destinations plus the detail, trailer and
 * player screens. Each route object gets the NavHostController and draws its content for the
 * current back stack entry. openDetail builds detail paths that must match the
 * "detail/{type}/{id}" pattern declared here.
 */
package com.ralmeria.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ralmeria.app.data.model.Media

internal val topDests = listOf(TopDest.Home, TopDest.Search, TopDest.Library)

@Composable
internal fun AppNavHost(navController: NavHostController, onSignOut: () -> Unit, modifier: Modifier = Modifier) {
    // Home is both the first entry of topDests and the start destination.
    NavHost(navController, startDestination = TopDest.Home.route, modifier = modifier) {
        composable(TopDest.Home.route) { HomeRoute(navController).Content(this, it) }
        composable(TopDest.Search.route) { SearchRoute(navController).Content(this, it) }
        composable(TopDest.Library.route) { LibraryRoute(navController, onSignOut).Content(this, it) }
        // Only id is parsed as an Int, and type stays a string. For example, "detail/movie/101"
        // gives type "movie" and id 101.
        composable("detail/{type}/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
            DetailRoute(navController).Content(this, it)
        }
        // The trailer key has no declared type, so it arrives as a string.
        composable("trailer/{key}") { entry -> with(TrailerComposable(navController)) { this@composable(entry) } }
        // Both numbers are parsed as Ints. For example, "player/tv/202/3" gives type "tv", id 202
        // and seasons 3.
        composable(
            "player/{type}/{id}/{seasons}",
            listOf(navArgument("id") { type = NavType.IntType }, navArgument("seasons") { type = NavType.IntType }),
        ) { PlayerRoute(navController).Content(this, it) }
    }
}

fun openDetail(navController: NavHostController, media: Media) {
    // media.mediaType fills {type} and media.id fills {id} in the detail route.
    navController.navigate("detail/${media.mediaType}/${media.id}")
}
