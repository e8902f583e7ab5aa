/*
 * Turns a provider's raw JSON detail response for a movie or series into a ProviderMediaDetails.
 * It returns null when the text is not a JSON object or when the built result reports itself
 * empty. Parsing first collects several nested objects, plus the root, as candidates. Each output
 * field then comes from the first candidate and first key, in the listed order, that yields a
 * usable value. Helper conversions turn raw values into trimmed text, non-negative ints or
 * formatted durations. Season and episode counts are filled only for series, and they fall back to
 * counting the root's "seasons" and "episodes" collections when no explicit count field exists.
 */
package com.selleren.ntplayer.core.parser

import com.selleren.ntplayer.core.model.ProviderMediaDetails
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object XtreamMetadataParser {
    fun parseVodDetails(rawJson: String): ProviderMediaDetails? = parse(rawJson, includeSeriesCounts = false)

    fun parseSeriesDetails(rawJson: String): ProviderMediaDetails? = parse(rawJson, includeSeriesCounts = true)

    private fun parse(
        rawJson: String,
        includeSeriesCounts: Boolean,
    ): ProviderMediaDetails? {
        // Malformed or non-object JSON gives null instead of throwing.
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        // The nested objects are listed before the root, so their values win; if both info and the
        // root carry "plot", the one in info is used.
        val candidates = buildList {
            root.optJSONObject("info")?.let(::add)
            root.optJSONObject("movie_data")?.let(::add)
            root.optJSONObject("series_info")?.let(::add)
            root.optJSONObject("series")?.let(::add)
            add(root)
        }

        val details = ProviderMediaDetails(
            originalTitle = candidates.firstText(
                "original_title",
                "originalTitle",
                "title_original",
                "original_name",
            ),
            genre = candidates.firstText("genre", "genres"),
            ageRating = candidates.firstText(
                "age_rating",
                "ageRating",
                "mpaa_rating",
                "mpaaRating",
                "parental_rating",
                "parentalRating",
            ),
            releaseDate = candidates.firstText(
                "releaseDate",
                "releasedate",
                "release_date",
                "air_date",
                "year",
            ),
            duration = candidates.firstDuration(
                "duration_secs",
                "runtime_seconds",
                "duration",
                "episode_run_time",
                "runtime",
                "runtime_minutes",
            ),
            rating = candidates.firstText("rating", "vote_average", "rating_5based"),
            cast = candidates.firstText("cast", "actors", "starring"),
            director = candidates.firstText("director", "directed_by"),
            summary = candidates.firstText("plot", "description", "storyline", "overview"),
            seasonCount = if (includeSeriesCounts) {
                // An explicit count field is preferred over counting, and the counting fallback
                // reads only the root's "seasons", not the nested candidates.
                candidates.firstInt("num_seasons", "season_count", "seasonCount", "seasons_count")
                    ?: countCollection(root.opt("seasons"))
            } else {
                null
            },
            episodeCount = if (includeSeriesCounts) {
                candidates.firstInt("num_episodes", "episode_count", "episodeCount", "episodes_count")
                    ?: countEpisodes(root.opt("episodes"))
            } else {
                null
            },
        )
        return details.takeUnless { it.isEmpty }
    }

    /**
     * Candidate order outranks key order: a later key in an earlier object wins over an earlier
     * key in a later object.
     */
    private fun List<JSONObject>.firstText(vararg keys: String): String? {
        forEach { json ->
            keys.forEach { key ->
                json.opt(key).toProviderText()?.let { return it }
            }
        }
        return null
    }

    private fun List<JSONObject>.firstInt(vararg keys: String): Int? {
        forEach { json ->
            keys.forEach { key ->
                json.opt(key).toIntOrNull()?.let { return it }
            }
        }
        return null
    }

    private fun List<JSONObject>.firstDuration(vararg keys: String): String? {
        forEach { json ->
            keys.forEach { key ->
                val value = json.opt(key)
                // Only the explicit seconds fields are reformatted; other duration fields are taken as text.
                val duration = if (key == "duration_secs" || key == "runtime_seconds") {
                    // A value of 5400 becomes "1:30:00"; zero, negative or non-numeric seconds
                    // give null, so the loop moves on to the next key.
                    value.toDurationText()
                } else {
                    value.toProviderText()
                }
                duration?.let { return it }
            }
        }
        return null
    }

    private fun Any?.toProviderText(): String? =
        when (this) {
            // JSON null and text that trims to empty both count as missing, so the search goes on
            // to the next key.
            null, JSONObject.NULL -> null
            is String -> trim().takeIf { it.isNotEmpty() }
            is Number, is Boolean -> toString().trim().takeIf { it.isNotEmpty() }
            else -> toString().trim().takeIf { it.isNotEmpty() }
        }

    /**
     * Negative values and values beyond the Int range give null rather than wrapping; doubles are
     * truncated, so 2.9 becomes 2, and a string such as " 12 " parses to 12.
     */
    private fun Any?.toIntOrNull(): Int? =
        when (this) {
            null, JSONObject.NULL -> null
            is Int -> takeIf { it >= 0 }
            is Long -> takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
            is Double -> takeIf { it.isFinite() && it >= 0 && it <= Int.MAX_VALUE }?.toInt()
            is Float -> takeIf { it.isFinite() && it >= 0 && it <= Int.MAX_VALUE.toFloat() }?.toInt()
            is Number -> toLong().takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
            else -> runCatching { toString().trim().toInt() }.getOrNull()?.takeIf { it >= 0 }
        }

    private fun Any?.toDurationText(): String? {
        val seconds = when (this) {
            null, JSONObject.NULL -> return null
            is Number -> toLong().takeIf { it > 0L }
            else -> toString().trim().toLongOrNull()?.takeIf { it > 0L }
        } ?: return null
        return formatDurationSeconds(seconds)
    }

    private fun formatDurationSeconds(seconds: Long): String {
        val normalizedSeconds = seconds.coerceAtLeast(0)
        // A value of 3725 splits into 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 125 has
        // no hours and gives "2:05".
        val hours = normalizedSeconds / 3_600
        val minutes = (normalizedSeconds % 3_600) / 60
        val remainingSeconds = normalizedSeconds % 60
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds)
        }
    }

    private fun countCollection(value: Any?): Int? =
        when (value) {
            null, JSONObject.NULL -> null
            is JSONArray -> value.length().takeIf { it > 0 }
            is JSONObject -> value.length().takeIf { it > 0 }
            else -> null
        }

    private fun countEpisodes(value: Any?): Int? =
        when (value) {
            null, JSONObject.NULL -> null
            // An item that is itself an array is a season's episodes (seasons 0, 1, 2… as a list).
            is JSONArray -> (0 until value.length())
                .sumOf { (value.opt(it) as? JSONArray)?.length() ?: 1 }
                .takeIf { it > 0 }
            is JSONObject -> {
                var total = 0
                var sawCollection = false
                value.keys().forEach { key ->
                    when (val item = value.opt(key)) {
                        is JSONArray -> {
                            sawCollection = true
                            total += item.length()
                        }

                        is JSONObject -> {
                            // An object that carries an episode identifier counts as one episode,
                            // while any other object is recursed into as a nested collection.
                            if (item.has("id") || item.has("episode_num") || item.has("episode_number")) {
                                total += 1
                            } else {
                                countEpisodes(item)?.let {
                                    sawCollection = true
                                    total += it
                                }
                            }
                        }
                    }
                }
                // When nothing was counted and no nested collection was seen, the object's key
                // count is used, so {"x":"a","y":"b"} gives 2.
                total.takeIf { it > 0 } ?: value.length().takeIf { !sawCollection && it > 0 }
            }
            else -> null
        }
}
