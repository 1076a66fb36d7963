/*
 * Describes one embed server; when a template is set, it replaces that media type's base URL and
 * query suffix.
 */
package com.ralmeria.app.config

data class Server(
    val name: String,
    val movie: String? = null,
    val tv: String? = null,
    val movieQuery: String = "",
    val tvQuery: String = "",
    val movieTemplate: String? = null,
    val tvTemplate: String? = null,
)
