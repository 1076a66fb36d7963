/*
 * Holds the home screen's state in two StateFlows. One fetches the movie and series feeds and
 * reports both or an error, and the other mirrors the library's watched list. Both collect eagerly
 * in viewModelScope, so the work starts when the view model is built.
 */
package com.ralmeria.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralmeria.app.containerFactory
import com.ralmeria.app.data.model.HomeFeed
import com.ralmeria.app.data.model.LibraryItem
import com.ralmeria.app.data.repository.LibraryRepository
import com.ralmeria.app.data.repository.MediaRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Error(val message: String) : HomeUiState
    data class Success(val movies: HomeFeed, val series: HomeFeed) : HomeUiState
}

class HomeViewModel(media: MediaRepository, library: LibraryRepository) : ViewModel() {
    /**
     * This is a one-shot flow: after Loading it emits a single Success or Error and never reloads
     * while this view model lives.
     */
    val state: StateFlow<HomeUiState> = flow {
        emit(
            runCatching { HomeUiState.Success(media.home("movie"), media.home("tv")) }
                .getOrElse { HomeUiState.Error(it.message ?: "The catalogue did not answer.") },
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUiState.Loading)

    val recent: StateFlow<List<LibraryItem>> =
        library.watched().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    companion object {
        val factory = containerFactory { HomeViewModel(it.mediaRepository, it.libraryRepository) }
    }
}
