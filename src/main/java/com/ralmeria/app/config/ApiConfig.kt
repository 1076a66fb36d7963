/*
 * Each getter reads its system property on every access. A property set at runtime therefore
 * applies on the next call, and the default applies while it is unset.
 */
package com.ralmeria.app.config

/** The app's settings: each a JVM system property with a default. */
object ApiConfig {
    val tmdbUrl: String get() = System.getProperty("ralmeria.tmdb.url", "https://api.themoviedb.org/3/")
    val tmdbKey: String get() = System.getProperty("ralmeria.tmdb.key", "")
    val supabaseUrl: String get() = System.getProperty("ralmeria.supabase.url", "https://your-project.supabase.co/")
    val supabaseKey: String get() = System.getProperty("ralmeria.supabase.key", "")
}
