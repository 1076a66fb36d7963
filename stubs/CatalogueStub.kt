package stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json

/**
 * Stand-in for the catalogue API (TMDB v3 shape) on loopback. Every answer is computed from the
 * catalogue file: trending and popular sort by popularity, top_rated by vote, search matches titles
 * case-insensitively, and detail answers carry genres, credits and videos. A wrong api_key gets 401.
 */
class CatalogueStub(private val apiKey: String, file: File = File("stubs/catalogue.json")) {
    private val catalogue = Json.parseToJsonElement(file.readText()).jsonObject
    private val server = serve { exchange, _ -> answer(exchange.segments(), exchange.query()) }
    val url = server.url()

    private fun answer(path: List<String>, query: Map<String, String>): Reply {
        if (query["api_key"] != apiKey) return Reply(401, """{"status_code":7,"status_message":"Invalid API key"}""")
        return when {
            // The time window in path[2] is ignored, and every list comes back as one page with
            // all its titles, whereas TMDB pages them twenty at a time.
            path.size == 3 && path[0] == "trending" -> page(titles(path[1]).sortedByDescending { it.number("popularity") })
            path.size == 2 && path[1] == "popular" -> page(titles(path[0]).sortedByDescending { it.number("popularity") })
            path.size == 2 && path[1] == "top_rated" -> page(titles(path[0]).sortedByDescending { it.number("vote_average") })
            path == listOf("search", "multi") -> {
                val term = query["query"].orEmpty().lowercase()
                page(listOf("movie", "tv").flatMap { type ->
                    titles(type).filter { it.title().lowercase().contains(term) }
                        .map { JsonObject(it + ("media_type" to JsonPrimitive(type))) }
                })
            }
            // Detail answers carry credits and videos without append_to_response, which TMDB needs
            // before it adds them.
            path.size == 2 -> titles(path[0]).find { it["id"]?.jsonPrimitive?.int == path[1].toIntOrNull() }
                ?.let { Reply(200, it.toString()) }
                ?: Reply(404, """{"status_code":34,"status_message":"The resource you requested could not be found."}""")
            else -> Reply(404, """{"status_code":34,"status_message":"Unknown path"}""")
        }
    }

    private fun titles(type: String) = catalogue[type]?.jsonArray.orEmpty().map { it.jsonObject }

    /** A list answer: the titles without the detail-only fields. */
    private fun page(items: List<JsonObject>) = Reply(200, JsonObject(mapOf(
        "page" to JsonPrimitive(1),
        "total_results" to JsonPrimitive(items.size),
        "results" to JsonArray(items.map { item -> JsonObject(item - DETAIL_ONLY) }),
    )).toString())

    private fun JsonObject.number(key: String) = this[key]?.jsonPrimitive?.double ?: 0.0

    private fun JsonObject.title() = (this["title"] ?: this["name"])?.jsonPrimitive?.content.orEmpty()

    private companion object {
        val DETAIL_ONLY = setOf("genres", "credits", "videos", "number_of_seasons")
    }
}
