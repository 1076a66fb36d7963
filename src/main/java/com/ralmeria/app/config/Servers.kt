/*
 * Holds a fixed list of embed servers and builds a player URL for a title id, season and episode
 * on a chosen server.
 */
package com.ralmeria.app.config

/** Embed player servers and the URL builder for them. */
object Servers {
    /**
     * The order matters: buildUrl picks a server by its index in this list, and the first entry is
     * the fallback.
     */
    val list: List<Server> = listOf(
        Server(
            name = "Server 1",
            movie = "https://player.videasy.net/movie/",
            tv = "https://player.videasy.net/tv/",
            movieQuery = "?color=EF4444&overlay=true",
            tvQuery = "?color=EF4444&nextEpisode=true&episodeSelector=true&autoplayNextEpisode=true&overlay=true",
        ),
        Server(
            name = "Server 2",
            movie = "https://cinesrc.st/embed/movie/",
            movieQuery = "?color=%23e50914",
            tvTemplate = "https://cinesrc.st/embed/tv/{id}?s={season}&e={episode}&color=%23e50914",
        ),
    )

    fun buildUrl(type: String, id: Int, season: Int, episode: Int, serverIndex: Int): String {
        // Out-of-range index falls back to the first server
        val s = list.getOrElse(serverIndex) { list.first() }
        // Any type other than "tv" is handled as a movie, and season and episode are then ignored.
        if (type == "tv") {
            s.tvTemplate?.let {
                return it.replace("{id}", id.toString())
                    .replace("{season}", season.toString())
                    .replace("{episode}", episode.toString())
            }
            // A server with neither a template nor a base URL yields an empty string, not an
            // error; for Server 1 the path is id/season/episode, e.g. "5/1/2", followed by
            // tvQuery.
            val base = s.tv ?: return ""
            return "$base$id/$season/$episode${s.tvQuery}"
        }
        s.movieTemplate?.let { return it.replace("{id}", id.toString()) }
        val base = s.movie ?: return ""
        return "$base$id${s.movieQuery}"
    }
}
