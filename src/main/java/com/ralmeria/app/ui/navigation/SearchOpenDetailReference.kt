package com.ralmeria.app.ui.navigation

import androidx.navigation.NavHostController
import com.ralmeria.app.data.model.Media

/** Search screen callback that opens the detail screen for the selected media. */
internal class SearchOpenDetailReference(
    private val navController: NavHostController,
) : (Media) -> Unit {
    /**
     * Same openDetail call as the home and library callbacks, so every screen opens details alike.
     */
    override fun invoke(media: Media) {
        openDetail(navController, media)
    }
}
