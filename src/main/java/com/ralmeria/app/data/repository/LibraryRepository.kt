/*
 * Keeps the signed-in user's library as one in-memory list in a state flow, fills it from the
 * remote history and watchlist tables, and writes single-item changes back to them. Every read
 * stream maps that one list, so each change to it re-emits the watched, watchlist, count and
 * per-item results. Write methods first change the cache through upsertLocal or removeLocalFlag,
 * then call auth.ensureFresh before each remote request, and turn media into rows with toRow.
 * refresh goes the other way through toItem and parseTimestamp and replaces the whole list, so
 * local changes the server does not hold are dropped.
 */
package com.ralmeria.app.data.repository

import com.ralmeria.app.data.model.LibraryItem
import com.ralmeria.app.data.model.Media
import com.ralmeria.app.data.remote.SupabaseLibraryApi
import com.ralmeria.app.data.remote.dto.LibraryRowDto
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Kullanıcının Kütüphane'sini Supabase üzerinden yönetir. Cihazda yalnızca bellek içi
 * önbellek (_all) tutulur; akışlar bu önbellekten türetilir.
 */
class LibraryRepository(
    private val api: SupabaseLibraryApi,
    private val auth: AuthRepository,
) {
    /**
     * Single source for every flow below; it is only ever replaced with a new list, never mutated
     * in place, so the state flow sees each change as a new value.
     */
    private val _all = MutableStateFlow<List<LibraryItem>>(emptyList())

    /**
     * Items whose watchedAt is null sort as 0, so they fall after every dated item.
     */
    fun watched(): Flow<List<LibraryItem>> =
        _all.map { it.filter(LibraryItem::isWatched).sortedByDescending { i -> i.watchedAt ?: 0L } }

    fun favorites(): Flow<List<LibraryItem>> = _all.map { emptyList() }

    fun watchlist(): Flow<List<LibraryItem>> =
        _all.map { it.filter(LibraryItem::isWatchlist).sortedByDescending { i -> i.addedAt } }

    fun watchedCount(): Flow<Int> = _all.map { it.count(LibraryItem::isWatched) }

    /**
     * Emits null while no cached item matches, e.g. after clearCache or before the first refresh;
     * id and type must both match, so 42 as movie and 42 as tv are separate items.
     */
    fun observe(id: Int, type: String): Flow<LibraryItem?> =
        _all.map { list -> list.find { it.tmdbId == id && it.mediaType == type } }

    suspend fun refresh() {
        // The token is refreshed before both requests; if that throws, nothing is fetched and the
        // cache stays as it was.
        auth.ensureFresh()
        // A failed request throws, so the cache keeps its last complete list.
        val rows = api.getHistory()
        val wl = api.getWatchlist()
        // Insertion-ordered map keyed by key(), such as "movie:42"; history rows go in first, so
        // watched items come ahead of watchlist-only ones.
        val combined = linkedMapOf<String, LibraryItem>()
        for (r in rows) {
            // A duplicate history row for the same key overwrites the earlier value but keeps its
            // position; watchedAt is null when updatedAt cannot be parsed.
            combined[key(r.mediaId, r.mediaType)] = r.toItem(watched = true, watchedAt = parseTimestamp(r.updatedAt))
        }
        for (r in wl) {
            val k = key(r.mediaId, r.mediaType)
            val existing = combined[k]
            // A watchlist row merges into an existing history item by setting isWatchlist and
            // keeping its watched data, so tv:7 in both tables yields one item with both flags.
            combined[k] = existing?.copy(isWatchlist = true) ?: r.toItem(watchlist = true)
        }
        _all.value = combined.values.toList()
    }

    /**
     * Önbelleği boşaltır. Sadece bellek durumunu sıfırlar, sunucudaki kayıt silinmez
     * ([refresh] ile yine dolar).
     */
    fun clearCache() {
        _all.value = emptyList()
    }

    // ── Tek öğe durumu ──────────────────────────────────────────────────────────────

    /**
     * Verilen tür/ID için geçmişteki ilk satırdan sezon, bölüm, sunucu ve saniye cinsinden
     * pozisyonu döndürür. Kayıt yoksa (veya istek başarısızsa) null.
     */
    suspend fun getProgress(type: String, id: Int): WatchProgress? {
        auth.ensureFresh()
        // Request failures become an empty list and so a null result, but an exception from
        // ensureFresh above is not caught here.
        val rows = runCatching { api.getHistory() }.getOrDefault(emptyList())
        val row = rows.find { it.mediaType == type && it.mediaId == id } ?: return null
        // Season and episode are stored as strings; text that is not a whole number becomes null
        // instead of failing.
        return WatchProgress(row.season?.toIntOrNull(), row.episode?.toIntOrNull(), row.server, row.positionSeconds)
    }

    // ── Yazma işlemleri ─────────────────────────────────────────────────────────────

    /** İzlendi olarak işaretler ve geçmişe yazar. (season/episode dizi için; filmlerde null.)
     *  progress/position/duration verilirse satıra kaydedilir. */
    suspend fun recordWatch(
        media: Media,
        season: Int? = null,
        episode: Int? = null,
        server: Int? = null,
        progress: Double? = null,
        position: Double? = null,
        duration: Double? = null,
    ) {
        // One timestamp is shared by the cache and the uploaded row so both agree on watchedAt.
        val now = System.currentTimeMillis()
        // The cache changes before the request, so the flows show the item as watched at once; an
        // existing item keeps its other flags.
        upsertLocal(media) { it.copy(isWatched = true, watchedAt = now) }
        auth.ensureFresh()
        api.upsertHistory(
            rows = listOf(
                toRow(
                    media,
                    auth.currentUserId(),
                    season = season,
                    episode = episode,
                    watchedAtMillis = now,
                    server = server,
                    progress = progress,
                    position = position,
                    duration = duration,
                )
            ),
        )
    }

    /** Tek tıkla "izlendi" toggle'ı. */
    suspend fun toggleWatched(media: Media) {
        val current = find(media)
        // A null result (item not cached) counts as unwatched, so an unknown item is recorded as
        // watched.
        if (current?.isWatched == true) {
            removeLocalFlag(media) { it.copy(isWatched = false, watchedAt = null) }
            auth.ensureFresh()
            // Values carry the PostgREST "eq." equality prefix used by Supabase's REST interface,
            // matching rows on both id and type.
            api.deleteHistory(mediaId = "eq.${media.id}", mediaType = "eq.${media.mediaType}")
        } else {
            // Adding goes through recordWatch with no season, episode, server or progress.
            recordWatch(media)
        }
    }

    /** İzleme listesi ekle/çıkar. */
    suspend fun toggleWatchlist(media: Media) {
        val current = find(media)
        if (current?.isWatchlist == true) {
            removeLocalFlag(media) { it.copy(isWatchlist = false) }
            auth.ensureFresh()
            api.deleteWatchlist(mediaId = "eq.${media.id}", mediaType = "eq.${media.mediaType}")
        } else {
            upsertLocal(media) { it.copy(isWatchlist = true) }
            auth.ensureFresh()
            // Watchlist rows carry no season, episode or timestamp, so updatedAt is sent as null.
            api.upsertWatchlist(rows = listOf(toRow(media, auth.currentUserId(), null, null, null)))
        }
    }

    /** Favori desteği yok; işlem yapmaz. */
    suspend fun toggleFavorite(media: Media) {
    }

    /** Puanlama desteği yok; işlem yapmaz. */
    suspend fun setRating(media: Media, rating: Int?) {
    }

    /**
     * Marks the item watched at a caller-chosen time in epoch milliseconds; the uploaded row has
     * no season, episode or progress.
     */
    suspend fun setWatchedDate(media: Media, watchedAt: Long) {
        upsertLocal(media) { it.copy(isWatched = true, watchedAt = watchedAt) }
        auth.ensureFresh()
        api.upsertHistory(rows = listOf(toRow(media, auth.currentUserId(), null, null, watchedAt)))
    }

    // ── Önbellek manipülasyonu ──────────────────────────────────────────────────────

    private fun find(media: Media): LibraryItem? =
        _all.value.find { it.tmdbId == media.id && it.mediaType == media.mediaType }

    private fun upsertLocal(media: Media, transform: (LibraryItem) -> LibraryItem) {
        // A missing item is built from the media, so transform always receives an item.
        val current = find(media) ?: LibraryItem.from(media)
        val updated = transform(current)
        val others = _all.value.filterNot { it.tmdbId == media.id && it.mediaType == media.mediaType }
        // The changed item is placed first; the watched and watchlist flows re-sort it anyway.
        _all.value = listOf(updated) + others
    }

    /** Bayrağı yerel önbellekte indirir. Öğe önbellekte yoksa bir şey yapmaz; dönüşümden sonra
     *  öğe boş kalırsa önbellekten çıkarılır. */
    private fun removeLocalFlag(media: Media, transform: (LibraryItem) -> LibraryItem) {
        val current = find(media) ?: return
        val updated = transform(current)
        val others = _all.value.filterNot { it.tmdbId == media.id && it.mediaType == media.mediaType }
        // Dropping an item once isEmpty holds means observe emits null for it instead of an item
        // with no flags.
        _all.value = if (updated.isEmpty) others else listOf(updated) + others
    }

    // ── Dönüşüm ────────────────────────────────────────────────────────────────────

    private fun key(mediaId: Int, type: String) = "$type:$mediaId"

    private fun toRow(
        media: Media,
        userId: String?,
        season: Int?,
        episode: Int?,
        watchedAtMillis: Long?,
        server: Int? = null,
        progress: Double? = null,
        position: Double? = null,
        duration: Double? = null,
    ): LibraryRowDto {
        // releaseDate and firstAirDate are filled by media type, so for any type other than movie
        // or tv both stay null; updatedAt is the ISO-8601 UTC text from Instant.toString, ending
        // in Z.
        return LibraryRowDto(
            mediaId = media.id,
            mediaType = media.mediaType,
            title = media.title,
            posterPath = media.posterPath,
            backdropPath = media.backdropPath,
            voteAverage = media.voteAverage,
            releaseDate = media.year.takeIf { media.mediaType == "movie" },
            firstAirDate = media.year.takeIf { media.mediaType == "tv" },
            season = season?.toString(),
            episode = episode?.toString(),
            server = server,
            progress = progress,
            positionSeconds = position,
            durationSeconds = duration,
            updatedAt = watchedAtMillis?.let { Instant.ofEpochMilli(it).toString() },
            userId = userId,
        )
    }

    /**
     * Year is the first four characters of the release date, or of the first-air date when the
     * release date is null; a missing title becomes empty and a missing vote becomes 0.0.
     */
    private fun LibraryRowDto.toItem(
        watched: Boolean = false,
        watchlist: Boolean = false,
        watchedAt: Long? = null,
    ): LibraryItem = LibraryItem(
        tmdbId = mediaId,
        mediaType = mediaType,
        title = title.orEmpty(),
        posterPath = posterPath,
        voteAverage = voteAverage ?: 0.0,
        year = (releaseDate ?: firstAirDate)?.take(4),
        isFavorite = false,
        isWatched = watched,
        isWatchlist = watchlist,
        watchedAt = watchedAt,
        originalLanguage = null,
        progress = progress,
    )

    private fun parseTimestamp(value: String?): Long? {
        // Null or blank text skips parsing; if neither format parses, the result is null and the
        // item gets no watchedAt.
        if (value.isNullOrBlank()) return null
        // Önce ofsetli ISO-8601 olarak, olmazsa Instant olarak ayrıştırır.
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrNull()
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }
}
