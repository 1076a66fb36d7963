/*
 * Makes a NavHostController usable as a (Media) -> Unit for home screen taps. Each call hands the
 * controller and the tapped media to openDetail.
 */
package com.ralmeria.app.ui.navigation

import androidx.navigation.NavHostController
import com.ralmeria.app.data.model.Media

/** Home screen callback that opens the detail screen for the selected media. */
internal class HomeOpenDetailReference(
    private val navController: NavHostController,
) : (Media) -> Unit {
    /**
     * Same openDetail call as the search and library callbacks, so every screen opens details
     * alike.
     */
    override fun invoke(media: Media) {
        openDetail(navController, media)
    }
}
