package com.ralmeria.app.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.ralmeria.app.RalmeRiaApp
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.repository.LibraryRepository
import com.ralmeria.app.data.repository.MediaRepository
import com.ralmeria.app.data.repository.WatchProgress

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Per-playback state for a single title:
 *  - the resolved media and its stored watch progress (fetched on open),
 *  - whether the player has loaded,
 *  - the live progress reported by the embed,
 *  - and the watch-history `record` calls.
 */
class PlayerViewModel(
    private val id: Int,
    private val type: String,
    private val mediaRepo: MediaRepository,
    private val libraryRepo: LibraryRepository,
) : ViewModel() {
    /**
     * Filled by the init fetch or by the first record call, then reused.
     */
    private var media: Media? = null

    private val _initial = MutableStateFlow<WatchProgress?>(null)
    val initial: StateFlow<WatchProgress?> = _initial.asStateFlow()

    /** True once the initial `WatchProgress` fetch has finished.
     *  Separate from `initial` itself, which can be legitimately null when
     *  the store simply has no existing progress row for this item. */
    private val _resolved = MutableStateFlow(false)
    val resolved: StateFlow<Boolean> = _resolved.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _live = MutableStateFlow<LiveProgress?>(null)
    val live: StateFlow<LiveProgress?> = _live.asStateFlow()

    data class LiveProgress(
        val pct: Double?,
        val position: Double?,
        val duration: Double?,
    )

    init {
        // Resolve the media + its existing watch progress once; failures are ignored.
        viewModelScope.launch {
            // The two fetches are wrapped separately, so a failed detail fetch still lets the
            // progress fetch run.
            runCatching { media = mediaRepo.detail(id, type).toMedia() }
            runCatching {
                // A null result leaves initial at null rather than clearing an earlier value.
                libraryRepo.getProgress(type, id)?.let { _initial.value = it }
            }
            // Set even when both fetches fail, so anything waiting on resolved is never left
            // blocked.
            _resolved.value = true
        }
    }

    /** Marks the player as loaded. */
    fun onPlayerLoaded() {
        _loaded.value = true
    }

    /** Clears the loaded flag before the player loads again. */
    fun resetLoaded() {
        _loaded.value = false
    }

    /** Live progress tick from the embed bridge. */
    fun onLive(
        pct: Double?,
        position: Double?,
        duration: Double?,
    ) {
        // Each tick replaces the previous one whole; null fields mean the embed reported the value
        // as unknown.
        _live.value = LiveProgress(pct, position, duration)
    }

    /**
     * Persist a watch-history snapshot, fetching the media first if it
     * hasn't been resolved yet. Failures are ignored.
     */
    fun record(
        season: Int?,
        episode: Int?,
        server: Int? = null,
        progress: Double? = null,
        position: Double? = null,
        duration: Double? = null,
    ) {
        viewModelScope.launch {
            runCatching {
                // If record runs before init has stored media, detail is fetched here too, and
                // that result is cached.
                val m = media ?: mediaRepo.detail(id, type).toMedia().also { media = it }
                libraryRepo.recordWatch(
                    m,
                    season,
                    episode,
                    server,
                    progress,
                    position,
                    duration,
                )
            }
        }
    }

    companion object {
        fun factory(
            id: Int,
            type: String,
        ) = viewModelFactory {
            initializer {
                // The cast throws unless the Application instance is a RalmeRiaApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as RalmeRiaApp
                PlayerViewModel(
                    id = id,
                    type = type,
                    mediaRepo = app.container.mediaRepository,
                    libraryRepo = app.container.libraryRepository,
                )
            }
        }
    }
}
