/*
 * Turns a widget's JSON settings into a provider request, fetches the JSON reply over HTTPS and
 * reshapes it into a result with success, items (short display lines) and records (structured
 * fields), or success false with an error text. getFeed is the entry point. buildRequest validates
 * the settings and builds a LookupQuery. An optional ZIP lookup then adds coordinates or a news
 * search term, fetchJson makes the call, and buildItems/buildRecords or the FeedParser functions
 * shape the reply. Results, failures included, go into a shared cache keyed by LookupQuery. A
 * pending set keeps one request per query in flight, and locking feedCache guards both.
 * validateWidget runs the same checks without any network call.
 */
package app.stream

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.stream.FeedParser.parseScoreboard
import app.stream.FeedParser.parseWeather

private val widgetKinds = setOf("stocks", "weather", "sports", "news")
/**
 * Insertion-ordered, so its first key is the earliest stored entry when evicting. It is read and
 * written only inside synchronized(feedCache) blocks, which also guard pendingRequests.
 */
private val feedCache = LinkedHashMap<LookupQuery, CacheEntry>()
/**
 * Queries whose fetch is in flight. A second caller with the same query gets a pending reply
 * instead of starting a duplicate request.
 */
private val pendingRequests = HashSet<LookupQuery>()
private const val MaxCacheEntries = 96
private val countryCodePattern = Regex("[A-Za-z]{2}")
private val zipCodePattern = Regex("[0-9]{5}")
/**
 * Allows letters, combining marks, digits, space, dot, apostrophes and hyphen. A double quote
 * never matches, so a matched name can't break out of the quoted search phrase built in
 * buildUsZipQuery.
 */
private val placeNamePattern = Regex("[\\p{L}\\p{M}0-9 .’'\\-]+")

fun supportedWidgetKinds(): Set<String> = widgetKinds

/**
 * Provider failures come back as success false with an error and are not thrown. Invalid settings
 * still throw from parseEspnLeagues or buildRequest, and both run before the query is marked
 * pending, so a bad widget leaves no stale pending entry.
 */
fun getFeed(widget: JSONObject): JSONObject {
    if (widget.optString("widgetKind") == "sports") {
        // Multi-league sports: each league is fetched by a recursive getFeed call on a copy with
        // the list removed, so the recursion takes the single-league path.
        val leagues = parseEspnLeagues(widget)
        if (leagues.isNotEmpty()) {
            // Copied through toString so put/remove don't touch the caller's widget; the one copy
            // is reused for each league, with widgetEspnLeague overwritten each time.
            val basis = JSONObject(widget.toString())
            basis.remove("widgetEspnLeagues")
            val results = leagues.map { league -> getFeed(basis.put("widgetEspnLeague", league)) }
            val allRecords = results.mapNotNull { it.optJSONArray("records") }
            if (allRecords.isEmpty()) {
                // No league produced records: a pending reply is preferred so the caller retries;
                // otherwise the first league's error is passed on.
                return results.firstOrNull { it.optBoolean("pending") } ?: results.first()
            }
            // Interleave the leagues row by row, capped at 30 records.
            val merged = JSONArray()
            // Example: league A with 3 records and league B with 1 gives A0, B0, A1, A2. Once 30
            // are merged, the remaining rows add nothing.
            val rows = allRecords.maxOfOrNull { it.length() } ?: 0
            for (row in 0 until rows) {
                for (records in allRecords) {
                    if (row < records.length() && merged.length() < 30) merged.put(records.getJSONObject(row))
                }
            }
            // Every record array was empty. If some league is still pending, that is reported
            // rather than an empty success.
            if (merged.length() == 0) results.firstOrNull { it.optBoolean("pending") }?.let { return it }
            return JSONObject().put("success", true).put("items", JSONArray()).put("records", merged)
        }
    }
    val query = buildRequest(widget)
    // Picks the label and error wording used by fetchJson and createHttpError: news, weather split
    // by feed, and OTHER for stocks and sports.
    val provider =
        when {
            widget.optString("widgetKind") ==
                "news" -> WeatherProvider.NEWS
            widget.optString(
                "widgetKind",
            ) ==
                "weather" &&
                widget.optString("widgetWeatherFeed") ==
                "oneCall" -> WeatherProvider.WEATHER_ONE_CALL

            widget.optString("widgetKind") == "weather" -> WeatherProvider.WEATHER_CURRENT

            else -> WeatherProvider.OTHER
        }
    synchronized(feedCache) {
        val cached = feedCache[query]
        // elapsedRealtime is monotonic, so wall-clock changes neither extend nor cut short an
        // entry's lifetime.
        if (cached != null && cached.expires > SystemClock.elapsedRealtime()) return cached.value
        // The same query is already in flight, so pending is returned without a network call. At 8
        // distinct in-flight queries, any further new query is refused.
        if (pendingRequests.contains(query)) return JSONObject().put("success", false).put("pending", true)
        if (pendingRequests.size >= 8) return JSONObject().put("success", false).put("error", "Too many active feed requests")
        // Marked pending under the same lock as the checks, so two callers can't both start the
        // fetch; the finally block below clears it.
        pendingRequests.add(query)
    }
    return try {
        val result =
            try {
                // For ZIP-located weather, the query's second URL is the geocoding call. Its
                // lat/lon are range-checked and appended to the data URL, which already carries
                // '?' from buildUrl.
                val postalCode =
                    query.weatherLookup
                        .takeIf { it.isNotEmpty() }
                        ?.let { fetchJson(it, WeatherProvider.WEATHER_ZIP) }
                val coordinatedUrl =
                    when {
                        postalCode != null -> {
                            val lat = postalCode.optDouble("lat")
                            val lon = postalCode.optDouble("lon")
                            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                                throw DiagnosticException("OpenWeather ZIP lookup returned invalid coordinates.")
                            }
                            "${query.url}&lat=$lat&lon=$lon"
                        }

                        // Local news: the ZIP is resolved to a quoted city/state phrase through a
                        // network call and sent as the search term q.
                        query.newsZip.isNotEmpty() ->
                            query.url + "&q=" + URLEncoder.encode(buildUsZipQuery(query.newsZip), "UTF-8")

                        else -> query.url
                    }
                val raw = fetchJson(coordinatedUrl, provider)
                // The geocoded place name replaces the name in the weather reply, so buildItems
                // and buildRecords show the place that was looked up.
                postalCode?.optString("name")?.takeUnless { it.isBlank() }
                    ?.let { raw.put("name", it) }
                when {
                    widget.optString("widgetKind") == "sports" ->
                        JSONObject().put("success", true).put("items", JSONArray()).put("records", parseScoreboard(raw))
                    provider == WeatherProvider.WEATHER_ONE_CALL ->
                        JSONObject().put("success", true).put("items", JSONArray())
                            .put("records", JSONArray().put(parseWeather(raw, postalCode?.optString("name").orEmpty())))
                    else ->
                        JSONObject().put("success", true).put("items", buildItems(widget.optString("widgetKind"), raw, widget))
                            .put("records", buildRecords(widget.optString("widgetKind"), raw, widget))
                }
            } catch (error: DiagnosticException) {
                JSONObject().put("success", false).put("error", error.diagnostic)
            } catch (_: IOException) {
                JSONObject().put("success", false).put("error", "${provider.label} feed data is unavailable.")
            } catch (_: JSONException) {
                JSONObject().put("success", false).put("error", "${provider.label} returned an unexpected response.")
            }
        // Runs for success and error results alike. Other exception types skip caching and go
        // straight to the finally block.
        synchronized(feedCache) {
            // Evict the oldest entry once the cache is full.
            if (feedCache.size >= MaxCacheEntries) feedCache.remove(feedCache.keys.first())
            // Failures are cached for 60 s so a broken setting isn't retried on every call;
            // successful weather lasts 600 s and other kinds 900 s. Example: a weather result
            // stored at elapsed 1 000 000 ms expires at 1 600 000 ms.
            val ttl = if (!result.optBoolean("success")) 60 else if (widget.optString("widgetKind") == "weather") 600 else 900
            feedCache[query] = CacheEntry(SystemClock.elapsedRealtime() + ttl * 1000L, result)
        }
        result
    } finally {
        // Clears the pending mark even when an unexpected exception escapes, so later calls for
        // this query can fetch again.
        synchronized(feedCache) { pendingRequests.remove(query) }
    }
}

/**
 * Returns the parsed body of a 200 reply, or throws DiagnosticException with a message worded for
 * the provider; network and JSON parse failures are translated into one.
 */
fun fetchJson(
    url: String,
    provider: WeatherProvider,
): JSONObject {
    val diagnostic = provider
    try {
        // The cast means only https URLs are accepted here.
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx reply reaches createHttpError and is reported
            // as 'Request failed.'
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 7000
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            // responseCode gives -1 when the reply isn't valid HTTP, which this range check
            // catches.
            if (status !in 100..599) {
                throw DiagnosticException("${diagnostic.label} did not return a valid HTTP response.")
            }
            if (status != HttpURLConnection.HTTP_OK) throw createHttpError(diagnostic, status)
            val text =
                connection.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val output = ByteArrayOutputStream()
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Checked before writing, so at most 1 048 576 bytes (1 MiB) are ever
                        // buffered; a larger body aborts the read.
                        if (output.size() + count > 1_048_576) {
                            throw DiagnosticException(
                                "${diagnostic.label} response exceeded the size limit.",
                            )
                        }
                        output.write(buffer, 0, count)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    } catch (error: DiagnosticException) {
        throw error
    } catch (_: UnknownHostException) {
        throw DiagnosticException(
            "${diagnostic.label} DNS lookup failed. Check the encoder's network and DNS settings.",
        )
    } catch (_: SocketTimeoutException) {
        throw DiagnosticException("${diagnostic.label} connection timed out. Try again.")
    } catch (_: SSLException) {
        throw DiagnosticException(
            "${diagnostic.label} secure connection (TLS) failed. Check the encoder's date, time, and network.",
        )
    } catch (_: IOException) {
        throw DiagnosticException("${diagnostic.label} connection failed. Check the encoder's internet access.")
    } catch (_: JSONException) {
        throw DiagnosticException("${diagnostic.label} returned an unexpected response.")
    }
}

/**
 * Builds '<label> (HTTP status): reason' from the status and provider. For example, 429 from any
 * provider ends in 'Rate limit or quota reached. Try again later.' Statuses not listed, including
 * redirects and 5xx, get 'Request failed.'
 */
fun createHttpError(
    provider: WeatherProvider,
    status: Int,
): DiagnosticException {
    val reason =
        when (status) {
            HttpURLConnection.HTTP_NOT_FOUND ->
                when (provider) {
                    WeatherProvider.WEATHER_CURRENT -> "Weather location not found. Check the location settings."
                    WeatherProvider.WEATHER_ZIP -> "ZIP/postal code not found for the selected country."
                    WeatherProvider.NEWS_ZIP -> "ZIP code not found in the US ZIP database."
                    else -> "Requested resource not found."
                }
            HttpURLConnection.HTTP_UNAUTHORIZED ->
                when (provider) {
                    WeatherProvider.WEATHER_CURRENT, WeatherProvider.WEATHER_ZIP ->
                        "API key rejected or not active. Check the OpenWeather API key."
                    WeatherProvider.WEATHER_ONE_CALL ->
                        "API key rejected or not active for One Call 3.0. Check the key and One Call subscription."
                    WeatherProvider.NEWS -> "API key rejected. Check the GNews API key."
                    else -> "Authentication rejected."
                }
            429 -> "Rate limit or quota reached. Try again later."
            HttpURLConnection.HTTP_FORBIDDEN ->
                when (provider) {
                    WeatherProvider.WEATHER_ONE_CALL -> "Access forbidden. Check that the key has access to One Call 3.0."
                    else -> "Access forbidden by the provider."
                }
            else -> "Request failed."
        }
    return DiagnosticException("${provider.label} (HTTP $status): $reason")
}

/**
 * Returns an empty list when unset, which sends getFeed down the single widgetEspnLeague path.
 * Example: 'x, y ,x' is trimmed and de-duplicated to [x, y]. More than four distinct names, or any
 * name missing from FeedParser.LEAGUE_PATHS, throws.
 */
fun parseEspnLeagues(widget: JSONObject): List<String> {
    val raw = widget.optString("widgetEspnLeagues")
    if (raw.isBlank()) return emptyList()
    val parts = raw.split(',').map { it.trim() }.distinct()
    if (parts.size !in 1..4 || parts.any { !FeedParser.LEAGUE_PATHS.containsKey(it) }) {
        throw IllegalArgumentException("Choose up to four ESPN leagues")
    }
    return parts
}

/**
 * Resolves a US ZIP to the first place's city and state, then builds a search phrase such as
 * "Springfield" AND ("Illinois" OR "IL"). The length and pattern checks reject anything that could
 * break the quoting. The abbreviation must be two letters and is upper-cased.
 */
fun buildUsZipQuery(zip: String): String {
    val response =
        fetchJson("https://api.zippopotam.us/us/$zip", WeatherProvider.NEWS_ZIP)
            .optJSONArray("places")?.optJSONObject(0)
    // 'as? String' turns a missing or non-string field into an empty string, which then fails the
    // length check below.
    val city = (response?.opt("place name") as? String)?.trim().orEmpty()
    val state = (response?.opt("state") as? String)?.trim().orEmpty()
    val code = (response?.opt("state abbreviation") as? String)?.trim().orEmpty()
    if (city.length !in 1..80 || !placeNamePattern.matches(city) ||
        state.length !in 1..60 || !placeNamePattern.matches(state) ||
        !countryCodePattern.matches(code)
    ) {
        throw DiagnosticException("US ZIP lookup did not return a usable city and state.")
    }
    return "\"$city\" AND (\"$state\" OR \"${code.uppercase(Locale.ROOT)}\")"
}

/**
 * Produces short display lines for one feed kind; add drops blank text and cuts each line to 320
 * characters. A missing required field throws JSONException through a get* call, and getFeed turns
 * that into an error result.
 */
fun buildItems(
    kind: String,
    raw: JSONObject,
    widget: JSONObject,
): JSONArray {
    val items = JSONArray()
    fun add(text: String) {
        if (!text.isBlank()) items.put(text.take(320))
    }
    when (kind) {
        "stocks" -> {
            val symbols =
                widget.getString("widgetSymbols").split(",")
            symbols.forEach { symbol ->
                val quote = raw.optJSONObject(symbol) ?: raw
                // close is preferred and price is used when close is absent. Only a finite number
                // is shown, so 'NaN' or an empty value skips the symbol.
                val price = quote.optString("close", quote.optString("price"))
                if (price.toDoubleOrNull()?.takeIf(Double::isFinite) != null) add("$symbol $price")
            }
            // No symbol had a usable price. Throwing makes getFeed report the feed as unavailable
            // rather than an empty success.
            if (items.length() == 0) throw IOException("Quotes unavailable")
        }

        "weather" -> {
            val main = raw.getJSONObject("main")
            val temperature = main.getDouble("temp")
            val conditions =
                raw
                    .optJSONArray("weather")
                    ?.optJSONObject(0)
                    ?.optString("description")
                    ?.takeIf { !it.isBlank() } ?: "Current conditions"
            val unit = if (widget.optString("widgetUnit") == "celsius") "C" else "F"
            add(raw.optString("name"))
            // Math.rint rounds halves to even: 72.5 gives 72 and 73.5 gives 74.
            add("${Math.rint(temperature).toInt()} °$unit - $conditions")
            main.opt("feels_like").let { if (it is Number && it.toDouble().isFinite()) add("Feels like ${Math.rint(it.toDouble()).toInt()} °$unit") }
            main.opt("humidity").let { if (it is Number) add("Humidity ${it.toInt()}%") }
            raw.optJSONObject("wind")?.opt("speed")?.let {
                if (it is Number && it.toDouble().isFinite()) {
                    // The wind unit follows the request units, m/s for metric and mph for
                    // imperial. Locale.US keeps a dot as the decimal separator.
                    add("Wind ${String.format(Locale.US, "%.1f", it.toDouble())} ${if (unit == "C") "m/s" else "mph"}")
                }
            }
        }

        "news" -> {
            val articles = raw.getJSONArray("articles")
            // At most 30 headlines, even when the reply holds more.
            for (index in 0 until minOf(articles.length(), 30)) {
                val article = articles.getJSONObject(index)
                val source = article.optJSONObject("source")?.optString("name").orEmpty()
                add(article.getString("title") + if (source.isEmpty()) "" else " - $source")
            }
        }

        "sports" -> {
            // An errors field that is a non-empty object or array means the reply carries no
            // usable scores.
            if ((raw.optJSONObject("errors")?.length() ?: 0) > 0 ||
                (raw.optJSONArray("errors")?.length() ?: 0) > 0
            ) {
                throw IOException("Scores unavailable")
            }
            val responses = raw.getJSONArray("response")
            for (index in 0 until responses.length()) {
                if (items.length() == 30) break
                val event = responses.getJSONObject(index)
                val teams = event.getJSONObject("teams")
                val homeName = teams.getJSONObject("home").getString("name")
                // Accepts both 'away' and 'visitors' team keys, and goals or scores for the
                // totals; a missing score shows as '-'.
                val awayName = (teams.optJSONObject("away") ?: teams.getJSONObject("visitors")).getString("name")
                val scores = event.optJSONObject("goals") ?: event.optJSONObject("scores")
                val away = extractScoreTotal(scores, "away") ?: extractScoreTotal(scores, "visitors") ?: "-"
                val home = extractScoreTotal(scores, "home") ?: "-"
                // The status is looked for under fixture, then game, then on the event itself.
                val gameData = event.optJSONObject("fixture") ?: event.optJSONObject("game") ?: event
                val status = gameData.optJSONObject("status")?.optString("short").orEmpty()
                add("$awayName $away / $homeName $home${if (status.isEmpty()) "" else " ($status)"}")
            }
        }
    }
    return items
}

/**
 * Reads a score either as a plain number or as an object with a numeric total. Strings and missing
 * values give null, so callers fall back to other keys or '-'.
 */
fun extractScoreTotal(
    source: JSONObject?,
    key: String,
): String? =
    when (val raw = source?.opt(key)) {
        is JSONObject -> (raw.opt("total") as? Number)?.toString()
        is Number -> raw.toString()
        else -> null
    }

/**
 * Validates the widget and builds the cache key and URLs without any network call. LookupQuery's
 * second field is a geocoding URL (ZIP weather only) and its third a ZIP for local news; both are
 * empty otherwise.
 */
fun buildRequest(widget: JSONObject): LookupQuery {
    val kind = widget.getString("widgetKind")
    val key =
        widget
            .optString(if (kind == "weather") "openWeatherApiKey" else "widgetApiKey")
            .trim()
    // Keys must be 1–256 printable ASCII characters with no spaces (codes 33–126). Sports requests
    // carry no key, so the check is skipped for them.
    if (kind != "sports") require(key.length in 1..256 && key.all { it.code in 33..126 }) { "Enter a valid provider API key" }
    return when (kind) {
        "stocks" -> {
            val symbols =
                widget.getString("widgetSymbols").split(",")
            // Symbols are not trimmed, so 'AAPL, MSFT' fails on the leading space. Each must start
            // with an upper-case letter or digit and be at most 15 characters.
            require(symbols.size in 1..30 && symbols.all { it.matches(Regex("[A-Z0-9][A-Z0-9./:-]{0,14}")) }) { "Enter one to thirty valid stock symbols" }
            LookupQuery(
                buildUrl(
                    "https://api.twelvedata.com/quote",
                    "symbol" to symbols.joinToString(","),
                    "apikey" to key,
                ),
                "", "", 0,
            )
        }

        "weather" -> {
            val unit = widget.optString("widgetUnit", "fahrenheit")
            validateWeatherSettings(widget)
            val oneCall = widget.optString("widgetWeatherFeed") == "oneCall"
            val units = if (unit == "celsius") "metric" else "imperial"
            val apiVersion =
                if (oneCall) "3.0/onecall" else "2.5/weather"
            // ZIP mode: the data URL has no coordinates yet, and getFeed appends lat and lon from
            // the geocoding reply.
            if (widget.optString("widgetWeatherLocation") == "zip") {
                val dataUrl =
                    buildUrl(
                        "https://api.openweathermap.org/data/$apiVersion",
                        "units" to units,
                        "appid" to key,
                    )
                val postalCode = widget.optString("widgetPostalCode").trim()
                val country =
                    widget.optString("widgetPostalCountry", "US")
                        .trim()
                        .uppercase(Locale.ROOT)
                LookupQuery(
                    dataUrl,
                    buildUrl(
                        "https://api.openweathermap.org/geo/1.0/zip",
                        "zip" to "$postalCode,$country",
                        "appid" to key,
                    ),
                    "", 0,
                )
            } else {
                // Missing coordinates default to 0.0; validateWeatherSettings has already
                // range-checked them.
                val lat = widget.optDouble("latitude", 0.0).toString()
                val lon = widget.optDouble("longitude", 0.0).toString()
                LookupQuery(
                    buildUrl(
                        "https://api.openweathermap.org/data/$apiVersion",
                        "lat" to lat,
                        "lon" to lon,
                        "units" to units,
                        "appid" to key,
                    ),
                    "", "", 0,
                )
            }
        }

        "news" -> {
            val category = widget.optString("widgetCategory", "general")
            val language = widget.optString("widgetLanguage", "en").trim()
            val country = widget.optString("widgetCountry").trim()
            val newsZip = widget.optString("widgetNewsZip").trim()
            require(category in setOf("general", "world", "nation", "business", "technology", "entertainment", "sports", "science", "health") && countryCodePattern.matches(language) && (country.isEmpty() || countryCodePattern.matches(country))) {
                "Invalid news filters"
            }
            require(newsZip.isEmpty() || zipCodePattern.matches(newsZip)) {
                "Enter a five-digit US ZIP code for local news"
            }
            val requestedMax = widget.optInt("widgetLimit", 4)
            require(requestedMax in 1..30) { "Choose one to thirty headlines" }
            val newsPlan = widget.optString("widgetNewsPlan", "free")
            require(newsPlan in setOf("free", "paid")) { "Invalid news plan" }
            // Example: a limit of 25 is lowered to 10 on the free plan and stays 25 on paid.
            val max = requestedMax.coerceAtMost(if (newsPlan == "free") 10 else 30)
            val optionalParams =
                buildList {
                    add("lang" to language.lowercase(Locale.ROOT))
                    add("max" to max.toString())
                    add("apikey" to key)
                    if (country.isNotEmpty()) add("country" to country.lowercase(Locale.ROOT))
                }
            val endpoint: String
            val params =
                if (newsZip.isEmpty()) {
                    endpoint = "top-headlines"
                    optionalParams + ("category" to category)
                } else {
                    endpoint = "search"
                    optionalParams
                }
            LookupQuery(buildUrl("https://gnews.io/api/v4/$endpoint", *params.toTypedArray()), "", newsZip, 0)
        }

        "sports" -> {
            // Fallback league when widgetEspnLeague is unset: football and basketball pick their
            // own league, and any other sport gets mls.
            val default = if (widget.optString("widgetSport") == "football") "nfl" else if (widget.optString("widgetSport") == "basketball") "nba" else "mls"
            val league =
                FeedParser.LEAGUE_PATHS[widget.optString("widgetEspnLeague", default)]
                    ?: throw IllegalArgumentException("Choose an ESPN league")
            // Today's date in the system zone, as yyyyMMdd. Since the date is part of the URL, the
            // cache key changes at midnight and the new day's scoreboard is fetched.
            val date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
            LookupQuery(
                buildUrl(
                    "https://site.api.espn.com/apis/site/v2/sports/$league/scoreboard",
                    "dates" to date,
                    "limit" to "100",
                ),
                "", "", 0,
            )
        }

        else -> {
            throw IllegalArgumentException("Unsupported widget feed")
        }
    }
}

/**
 * Builds structured records alongside buildItems. putNumber accepts numbers or numeric strings
 * through toString and drops non-finite values. putString keeps only non-blank strings, cut to
 * 1000 characters. A field therefore appears only when the reply had it.
 */
fun buildRecords(
    kind: String,
    raw: JSONObject,
    widget: JSONObject,
): JSONArray {
    val records = JSONArray()
    fun putNumber(
        record: JSONObject,
        key: String,
        source: JSONObject?,
        sourceKey: String,
    ) {
        val number = source?.opt(sourceKey)?.toString()?.toDoubleOrNull()?.takeIf(Double::isFinite)
        if (number != null) record.put(key, number)
    }
    fun putString(
        record: JSONObject,
        key: String,
        source: JSONObject?,
        sourceKey: String,
    ) {
        val value = source?.opt(sourceKey) as? String
        if (value != null && !value.isBlank()) record.put(key, value.take(1000))
    }
    when (kind) {
        "stocks" -> {
            val symbols =
                widget.getString("widgetSymbols").split(",")
                    .take(30)
            symbols.forEach { symbol ->
                val quote = raw.optJSONObject(symbol) ?: raw
                val record = JSONObject().put("symbol", symbol)
                putNumber(record, "price", quote, if (quote.has("close")) "close" else "price")
                // A symbol without a finite price yields no record at all.
                if (!record.has("price")) return@forEach
                for (field in listOf("name", "currency", "exchange")) putString(record, field, quote, field)
                putNumber(record, "change", quote, "change")
                putNumber(record, "percent", quote, "percent_change")
                putNumber(record, "volume", quote, "volume")
                records.put(record)
            }
        }

        "weather" -> {
            val main = raw.getJSONObject("main")
            val record = JSONObject()
            putString(record, "location", raw, "name")
            putNumber(record, "temperature", main, "temp")
            putNumber(record, "feelsLike", main, "feels_like")
            putNumber(record, "humidity", main, "humidity")
            putNumber(record, "pressure", main, "pressure")
            putNumber(record, "wind", raw.optJSONObject("wind"), "speed")
            putNumber(record, "windDirection", raw.optJSONObject("wind"), "deg")
            putNumber(record, "gust", raw.optJSONObject("wind"), "gust")
            putNumber(record, "clouds", raw.optJSONObject("clouds"), "all")
            putNumber(record, "visibility", raw, "visibility")
            putNumber(record, "sunrise", raw.optJSONObject("sys"), "sunrise")
            putNumber(record, "sunset", raw.optJSONObject("sys"), "sunset")
            // Only the last-hour rain and snow amounts are recorded.
            putNumber(record, "rain", raw.optJSONObject("rain"), "1h")
            putNumber(record, "snow", raw.optJSONObject("snow"), "1h")
            val condition = raw.optJSONArray("weather")?.optJSONObject(0)
            putString(record, "condition", condition, "description")
            putString(record, "icon", condition, "icon")
            records.put(record)
        }

        "news" -> {
            val articles = raw.getJSONArray("articles")
            for (index in 0 until minOf(articles.length(), 30)) {
                val article = articles.getJSONObject(index)
                val record = JSONObject()
                for (field in listOf("title", "description", "publishedAt")) putString(record, field, article, field)
                putString(record, "source", article.optJSONObject("source"), "name")
                records.put(record)
            }
        }

        "sports" -> {
            val events = raw.getJSONArray("response")
            for (index in 0 until minOf(30, events.length())) {
                val event = events.getJSONObject(index)
                val teams = event.getJSONObject("teams")
                val record = JSONObject()
                putString(record, "home", teams.optJSONObject("home"), "name")
                putString(
                    record,
                    "away",
                    teams.optJSONObject("away") ?: teams.optJSONObject("visitors"),
                    "name",
                )
                putString(record, "league", event.optJSONObject("league"), "name")
                putString(
                    record,
                    "status",
                    ((event.optJSONObject("fixture") ?: event.optJSONObject("game") ?: event).optJSONObject("status")),
                    "short",
                )
                val scores = event.optJSONObject("goals") ?: event.optJSONObject("scores")
                // Scores keep their numeric type here, unlike the string form in buildItems; the
                // away score falls back to visitors.
                extractScore(scores, "home")?.let { record.put("homeScore", it) }
                (extractScore(scores, "away") ?: extractScore(scores, "visitors"))?.let { record.put("awayScore", it) }
                records.put(record)
            }
        }
    }
    return records
}

/**
 * Same lookup as extractScoreTotal, but it returns the Number itself so the record stores a JSON
 * number.
 */
fun extractScore(
    source: JSONObject?,
    key: String,
): Any? =
    when (val score = source?.opt(key)) {
        is Number -> score
        is JSONObject -> score.opt("total")?.takeIf { it is Number }
        else -> null
    }

/**
 * Joins form-encoded pairs after '?', with spaces becoming '+'. Example: 'zip' to '12345,US' gives
 * zip=12345%2CUS. getFeed relies on the '?' being present when it appends more '&' parameters.
 */
fun buildUrl(
    base: String,
    vararg parameters: Pair<String, String>,
): String =
    "$base?" +
        parameters.joinToString("&") {
            "${URLEncoder.encode(it.first, "UTF-8")}=${URLEncoder.encode(it.second, "UTF-8")}"
        }

/**
 * Runs the same checks as a fetch, without network access. A weather widget with no key yet only
 * has its settings checked, so it can be saved before the key is entered. Every other widget goes
 * through buildRequest, which throws on a bad or missing key except for sports.
 */
fun validateWidget(widget: JSONObject) {
    if (widget.optString("widgetKind") == "sports") parseEspnLeagues(widget)
    if (widget.optString("widgetKind") == "weather" && widget.optString("openWeatherApiKey").isBlank()) {
        validateWeatherSettings(widget)
    } else {
        buildRequest(widget)
    }
}

/**
 * Unset feed, units and location fall back to current, fahrenheit and coordinates, so a bare
 * widget passes with coordinates 0, 0. ZIP mode needs a postal code of 1–16 characters starting
 * with a letter or digit, plus a two-letter country of either case, which buildRequest later
 * upper-cases.
 */
fun validateWeatherSettings(widget: JSONObject) {
    if (widget.optString("widgetWeatherFeed", "current") !in setOf("current", "oneCall") ||
        widget.optString("widgetUnit", "fahrenheit") !in setOf("fahrenheit", "celsius")
    ) {
        throw IllegalArgumentException("Invalid weather feed or units")
    }
    if (widget.optString("widgetWeatherLocation", "coordinates") == "coordinates") {
        if (widget.optDouble("latitude", 0.0) !in -90.0..90.0 || widget.optDouble("longitude", 0.0) !in -180.0..180.0) {
            throw IllegalArgumentException("Invalid weather coordinates")
        }
    } else if (widget.optString("widgetWeatherLocation") == "zip") {
        val postalCode = widget.optString("widgetPostalCode").trim()
        val country = widget.optString("widgetPostalCountry", "US").trim()
        require(postalCode.matches(Regex("[A-Za-z0-9][A-Za-z0-9 -]{0,15}")) && countryCodePattern.matches(country)) {
            "Enter a ZIP/postal code and two-letter country"
        }
    } else {
        throw IllegalArgumentException("Invalid weather location type")
    }
}
