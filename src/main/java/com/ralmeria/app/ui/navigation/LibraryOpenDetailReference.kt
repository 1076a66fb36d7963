package com.ralmeria.app.ui.navigation

import androidx.navigation.NavHostController
import com.ralmeria.app.data.model.Media

/** Library screen callback that opens the detail screen for the selected media. */
internal class LibraryOpenDetailReference(
    private val navController: NavHostController,
) : (Media) -> Unit {
    /**
     * Same openDetail call as the home and search callbacks, so every screen opens details alike.
     */
    override fun invoke(media: Media) {
        openDetail(navController, media)
    }
}
