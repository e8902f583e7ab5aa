package com.selleren.ntplayer.stubs.provider

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Stand-in for an IPTV provider's catalogue: computes the M3U and the player_api.php answers from
 * the data file (stubs/provider/catalog.json) and the caller's parameters, in the shapes the app's
 * M3uParser, XtreamSeriesParser and XtreamMetadataParser read.
 */
class ProviderCatalog(file: File) {
    private val data = JSONObject(file.readText())
    val username: String = data.getString("username")
    val password: String = data.getString("password")
    private val live = data.getJSONArray("live").objects()
    private val movies = data.getJSONArray("movies").objects()
    private val series = data.getJSONArray("series").objects()

    fun accepts(user: String?, pass: String?): Boolean = user == username && pass == password

    /** The m3u_plus playlist; its stream URLs carry the credentials it was asked with, as a provider's do. */
    fun m3u(base: String, user: String, pass: String, liveExtension: String): String = buildString {
        appendLine("#EXTM3U")
        live.forEach {
            entry(it.getString("name"), it.getString("group"), "live", "$base/art/live-${it["id"]}.png", "")
            appendLine("$base/live/$user/$pass/${it["id"]}.$liveExtension")
        }
        movies.forEach {
            entry(it.getString("name"), it.getString("group"), "movie", "$base/art/movie-${it["id"]}.png", "")
            appendLine("$base/movie/$user/$pass/${it["id"]}.${it["ext"]}")
        }
        series.forEach { show ->
            episodes(show).forEach { (season, number, episode) ->
                val title = "%s S%02dE%02d".format(show.getString("name"), season.toInt(), number)
                entry(title, show.getString("category_name"), "series", "$base/art/series-${show["id"]}.png", " series-id=\"${show["id"]}\"")
                appendLine("$base/series/$user/$pass/${episode["id"]}.${episode["ext"]}")
            }
        }
    }

    /** A player_api.php answer for the request's action, or null for an unknown action or id. */
    fun api(base: String, params: Map<String, String>): String? = when (params["action"]) {
        "get_series_categories" ->
            JSONArray(series.map { pick(it, "category_id", "category_name") }.distinctBy { it["category_id"] }).toString()
        "get_series" -> JSONArray(
            series.map { pick(it, *SERIES_FIELDS).put("series_id", it["id"]).put("cover", "$base/art/series-${it["id"]}.png") },
        ).toString()
        "get_series_info" -> series.find { it.getString("id") == params["series_id"] }?.let { seriesInfo(base, it) }
        "get_vod_info" -> movies.find { it.getString("id") == params["vod_id"] }?.let {
            JSONObject()
                .put("info", pick(it, *MOVIE_FIELDS).put("movie_image", "$base/art/movie-${it["id"]}.png"))
                .put("movie_data", pick(it, "name").put("stream_id", it["id"]).put("container_extension", it["ext"]))
                .toString()
        }
        else -> null
    }

    /** Whether the catalogue holds the stream a /live, /movie or /series path names (its id before the extension). */
    fun hasStream(kind: String, file: String): Boolean {
        val items = when (kind) {
            "live" -> live
            "movie" -> movies
            else -> series.flatMap { show -> episodes(show).map { it.third } }
        }
        return items.any { it.getString("id") == file.substringBeforeLast('.') }
    }

    private fun seriesInfo(base: String, show: JSONObject): String {
        val seasons = show.getJSONObject("seasons")
        val rows = JSONObject()
        episodes(show).forEach { (season, number, episode) ->
            val row = JSONObject()
                .put("id", episode.getString("id"))
                .put("episode_num", number)
                .put("title", episode["title"])
                .put("container_extension", episode["ext"])
                .put("season", season.toInt())
                .put("info", pick(episode, "duration_secs").put("movie_image", "$base/art/episode-${episode["id"]}.png"))
            (rows.optJSONArray(season) ?: JSONArray().also { rows.put(season, it) }).put(row)
        }
        return JSONObject()
            .put("info", pick(show, *SERIES_FIELDS).put("cover", "$base/art/series-${show["id"]}.png"))
            .put("seasons", JSONArray(seasonKeys(seasons).map { JSONObject().put("season_number", it.toInt()).put("name", "Temporada $it") }))
            .put("episodes", rows)
            .toString()
    }

    /** Each episode with its season key and its number within the season (its place in the file). */
    private fun episodes(show: JSONObject): List<Triple<String, Int, JSONObject>> {
        val seasons = show.getJSONObject("seasons")
        return seasonKeys(seasons).flatMap { season ->
            seasons.getJSONArray(season).objects().mapIndexed { index, episode -> Triple(season, index + 1, episode) }
        }
    }

    private fun seasonKeys(seasons: JSONObject): List<String> = seasons.keys().asSequence().sortedBy(String::toInt).toList()

    private fun StringBuilder.entry(title: String, group: String, type: String, logo: String, extra: String) {
        appendLine("#EXTINF:-1 tvg-name=\"$title\" tvg-logo=\"$logo\" group-title=\"$group\" type=\"$type\"$extra,$title")
    }

    private fun pick(from: JSONObject, vararg names: String): JSONObject =
        JSONObject().also { copy -> names.forEach { copy.put(it, from.opt(it)) } }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

    private companion object {
        val SERIES_FIELDS = arrayOf("name", "category_id", "plot", "genre", "releaseDate", "rating", "cast")
        val MOVIE_FIELDS = arrayOf("name", "plot", "genre", "releasedate", "duration_secs", "director", "cast", "rating")
    }
}
