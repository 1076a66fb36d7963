/*
 * Filled by MediaRepository.home; featured is null when the trending list is empty.
 */
package com.ralmeria.app.data.model

/** One home tab (movies or series): the featured title and the rails below it. */
data class HomeFeed(val featured: Media?, val rails: List<Rail>)

data class Rail(val title: String, val items: List<Media>)
