package stubs

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the hosted backend on loopback: auth (anonymous signup, password sign-in where an
 * e-mail's first sign-in sets its password, refresh, logout) and the REST tables `history` and
 * `watchlist`, kept in memory per user. Every call needs the anon key in `apikey`; table calls need
 * a live bearer token, else 401.
 */
class BackendStub(private val anonKey: String, private val tokenSeconds: Long = 3600) {
    private class User(val id: String, val email: String?, val password: String?)

    private val users = HashMap<String, User>()
    private val accessTokens = HashMap<String, Pair<User, Long>>()
    private val refreshTokens = HashMap<String, User>()
    private val tables = mapOf("history" to ArrayList<JsonObject>(), "watchlist" to ArrayList<JsonObject>())
    private val server = serve { exchange, body ->
        synchronized(this) {
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            when {
                exchange.requestHeaders.getFirst("apikey") != anonKey -> Reply(401, """{"message":"Invalid API key"}""")
                exchange.segments()[0] == "auth" -> auth(exchange.segments().last(), exchange.query()["grant_type"], body, bearer)
                else -> rest(exchange.requestMethod, exchange.segments().last(), exchange.query(), body, bearer)
            }
        }
    }
    val url = server.url()

    private fun auth(action: String, grant: String?, body: String, bearer: String?): Reply {
        val fields = Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
        fun field(name: String) = fields[name]?.jsonPrimitive?.content
        return when {
            action == "signup" -> issue(User(UUID.randomUUID().toString(), null, null))
            action == "token" && grant == "password" -> {
                val email = field("email") ?: return refused("Missing email")
                // Unlike the hosted backend, whose password grant refuses an e-mail with no
                // account, an unknown e-mail here creates the user with the given password.
                val user = users.getOrPut(email) { User(UUID.randomUUID().toString(), email, field("password")) }
                if (user.password != field("password")) refused("Invalid login credentials") else issue(user)
            }
            action == "token" && grant == "refresh_token" ->
                refreshTokens.remove(field("refresh_token"))?.let { issue(it) } ?: refused("Invalid Refresh Token")
            action == "logout" -> {
                accessTokens.remove(bearer)
                Reply(204)
            }
            else -> Reply(404, """{"msg":"Unknown auth call"}""")
        }
    }

    private fun refused(message: String) = Reply(400, """{"error":"invalid_grant","error_description":"$message"}""")

    private fun issue(user: User): Reply {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user to System.currentTimeMillis() + tokenSeconds * 1000
        refreshTokens[refresh] = user
        return Reply(200, buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", tokenSeconds)
            put("refresh_token", refresh)
            putJsonObject("user") {
                put("id", user.id)
                put("email", user.email)
                put("is_anonymous", user.email == null)
            }
        }.toString())
    }

    private fun rest(method: String, table: String, query: Map<String, String>, body: String, bearer: String?): Reply {
        val (user, expiresAt) = accessTokens[bearer] ?: return Reply(401, """{"message":"Invalid token"}""")
        if (System.currentTimeMillis() >= expiresAt) return Reply(401, """{"message":"JWT expired"}""")
        val rows = tables[table] ?: return Reply(404, """{"message":"Unknown table"}""")
        val owner = "user_id" to JsonPrimitive(user.id)
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content
        return when (method) {
            "GET" -> Reply(200, JsonArray(rows.filter { it.text("user_id") == user.id }).toString())
            "POST" -> {
                // Upsert on (user_id, media_type, media_id), merging the given columns into the row.
                for (row in Json.parseToJsonElement(body).jsonArray.map { JsonObject(it.jsonObject + owner) }) {
                    // Every POST here merges into an existing row on user_id, media_type and
                    // media_id, whatever Prefer header is sent; PostgREST does that only with
                    // resolution=merge-duplicates and otherwise rejects the duplicate.
                    val index = rows.indexOfFirst { old -> listOf("user_id", "media_type", "media_id").all { old.text(it) == row.text(it) } }
                    if (index < 0) rows.add(row) else rows[index] = JsonObject(rows[index] + row)
                }
                Reply(201)
            }
            "DELETE" -> {
                // PostgREST filters: column=eq.value
                val filters = query.mapValues { it.value.removePrefix("eq.") }
                rows.removeAll { row -> row.text("user_id") == user.id && filters.all { row.text(it.key) == it.value } }
                Reply(204)
            }
            else -> Reply(405)
        }
    }
}
