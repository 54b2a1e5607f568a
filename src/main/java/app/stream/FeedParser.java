/*
 * Turns decoded JSON from a sports scoreboard feed and a weather feed into smaller JSON objects
 * that hold only selected fields. parseScoreboard walks each event to its first competition and
 * emits one object per game that has both a home and an away team. parseWeather applies
 * parseConditions to the current block and to each minutely, hourly and daily entry, while alerts
 * get their own shape. Team names, codes, alert text and condition text are cut to fixed lengths
 * and lists to fixed counts. All methods are static and share no state beyond the constant tables.
 */
package app.stream;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts sports scoreboard and weather API responses into compact JSON objects.
 */
public abstract class FeedParser {
    // league key -> scoreboard API path
    public static final Map<String, String> LEAGUE_PATHS = MapsKt.mapOf(new Pair<>("nfl", "football/nfl"),
            new Pair<>("ncaaf", "football/college-football"), new Pair<>("nba", "basketball/nba"),
            new Pair<>("wnba", "basketball/wnba"), new Pair<>("ncaab", "basketball/mens-college-basketball"),
            new Pair<>("mlb", "baseball/mlb"), new Pair<>("nhl", "hockey/nhl"), new Pair<>("mls", "soccer/usa.1"),
            new Pair<>("epl", "soccer/eng.1"));
    public static final Set<String> WEATHER_FIELDS = SetsKt.setOf("current", "temperature", "condition",
            "feelsLike", "humidity", "wind", "pressure", "uv", "clouds", "visibility", "dewPoint", "sun",
            "precipitation", "hourly", "daily", "minutely", "alerts", "dateTime");

    /**
     * Returns an array of at most 100 games, each with league, status, home and away names, plus
     * an optional abbreviation, color, logo and score for each side. It throws JSONException when
     * the response has no events array, while a malformed event or competitor is skipped instead
     * of failing the call.
     */
    public static JSONArray parseScoreboard(JSONObject response) throws JSONException {
        JSONArray events = response.getJSONArray("events");
        JSONArray leagues = response.optJSONArray("leagues");
        JSONObject firstLeague;
        String league;
        // The league code comes only from the first leagues entry and is shared by every game in
        // this response; a missing leagues array leaves it empty.
        if (leagues != null && (firstLeague = leagues.optJSONObject(0)) != null) {
            league = firstLeague.optString("abbreviation");
        } else {
            league = null;
        }
        if (league == null) {
            league = "";
        }
        JSONArray games = new JSONArray();
        // Only the first 100 events are read; e.g. 130 events yield at most 100 games, and fewer
        // when some are skipped.
        int count = Math.min(events.length(), 100);
        for (int i = 0; i < count; i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                continue;
            }
            JSONArray competitions = event.optJSONArray("competitions");
            if (competitions == null) {
                continue;
            }
            // Only the first competition of an event is considered.
            JSONObject competition = competitions.optJSONObject(0);
            if (competition == null) {
                continue;
            }
            JSONArray competitors = competition.optJSONArray("competitors");
            if (competitors == null) {
                continue;
            }
            // Status falls back to the event-level status when the competition has none;
            // statusType also decides below whether scores are copied.
            JSONObject status = competition.optJSONObject("status");
            if (status == null) {
                status = event.optJSONObject("status");
            }
            JSONObject statusType = status != null ? status.optJSONObject("type") : null;
            String detail = statusType != null ? statusType.optString("shortDetail") : null;
            if (detail == null) {
                detail = "";
            }
            JSONObject game = new JSONObject().put("league", league).put("status", detail);
            int competitorCount = competitors.length();
            for (int j = 0; j < competitorCount; j++) {
                JSONObject competitor = competitors.optJSONObject(j);
                if (competitor == null) {
                    continue;
                }
                String side = competitor.optString("homeAway");
                // Competitors with any other homeAway value, e.g. a missing one, are ignored; a
                // second competitor with the same side overwrites the first one's keys.
                if (!Objects.equals(side, "home") && !Objects.equals(side, "away")) {
                    continue;
                }
                JSONObject team = competitor.optJSONObject("team");
                if (team == null) {
                    continue;
                }
                String displayName = team.optString("displayName");
                if (StringsKt.isBlank(displayName)) {
                    continue;
                }
                // The display name is capped at 120 characters and the abbreviation at 12.
                game.put(side, StringsKt.take(displayName, 120));
                String abbreviation = team.optString("abbreviation");
                if (!StringsKt.isBlank(abbreviation)) {
                    game.put(side.concat("Abbreviation"), StringsKt.take(abbreviation, 12));
                }
                String color = team.optString("color");
                // Color is accepted only as exactly six hex digits with no leading hash; e.g.
                // 1a2b3c becomes #1a2b3c, while fff or #1a2b3c is dropped.
                Pattern pattern = Pattern.compile("[a-fA-F0-9]{6}");
                if (pattern.matcher(color).matches()) {
                    game.put(side.concat("Color"), "#".concat(color));
                }
                String logo = team.optString("logo");
                // A blank logo field falls back to the href of the first entry in logos.
                if (StringsKt.isBlank(logo)) {
                    JSONArray logos = team.optJSONArray("logos");
                    JSONObject firstLogo;
                    if (logos != null && (firstLogo = logos.optJSONObject(0)) != null) {
                        logo = firstLogo.optString("href");
                    } else {
                        logo = null;
                    }
                    if (logo == null) {
                        logo = "";
                    }
                }
                try {
                    // only HTTPS logos from the ESPN CDN are passed on
                    URI uri = new URI(logo);
                    // Besides the scheme and the host suffix, the URL must carry no user info,
                    // must use the default port or 443, and must be at most 2048 characters long;
                    // anything else is left out without error.
                    if (Objects.equals(uri.getScheme(), "https")) {
                        String host = uri.getHost();
                        if (host != null && host.endsWith(".espncdn.com") && uri.getUserInfo() == null
                                && CollectionsKt.listOf(-1, 443).contains(uri.getPort())
                                && logo.length() <= 2048) {
                            game.put(side + "Logo", logo);
                        }
                    }
                } catch (URISyntaxException e) {
                    // malformed logo URLs are left out
                }
                // Scores are added unless the state is pre, including when statusType is missing,
                // and only when the score string parses as an int; e.g. "24" gives 24, while an
                // empty or decimal score is left out.
                if (!Objects.equals(statusType != null ? statusType.optString("state") : null, "pre")) {
                    Integer score = StringsKt.toIntOrNull(competitor.optString("score"));
                    if (score != null) {
                        game.put(side.concat("Score"), score.intValue());
                    }
                }
            }
            // Games lacking either a named home or away team are dropped, so every emitted object
            // has both keys.
            if (game.has("home") && game.has("away")) {
                games.put(game);
            }
        }
        return games;
    }

    /**
     * Requires a current object and throws JSONException otherwise; location is stored as passed,
     * and timezone and offset default to empty and 0 when absent.
     */
    public static JSONObject parseWeather(JSONObject response, String location) throws JSONException {
        JSONObject current = response.getJSONObject("current");
        JSONObject weather = parseConditions(current).put("location", location)
                .put("zone", response.optString("timezone"))
                .put("offset", response.optInt("timezone_offset"));
        // list name -> maximum number of entries kept
        Map<String, Integer> limits = MapsKt.mapOf(new Pair<>("minutely", 61), new Pair<>("hourly", 48),
                new Pair<>("daily", 8), new Pair<>("alerts", 12));
        // Each of the four lists is always written, as an empty array when missing, and is cut to
        // its limit; e.g. 72 hourly entries keep the first 48. Non-object entries are skipped but
        // still count toward the limit.
        for (Map.Entry<String, Integer> entry : limits.entrySet()) {
            String key = entry.getKey();
            int limit = entry.getValue().intValue();
            JSONArray source = response.optJSONArray(key);
            JSONArray items = new JSONArray();
            if (source != null) {
                int count = Math.min(source.length(), limit);
                for (int i = 0; i < count; i++) {
                    JSONObject item = source.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    JSONObject converted;
                    // Alerts keep only event, sender, start, end and description, with text capped
                    // at 160, 120 and 1000 characters; a missing time becomes 0.
                    if (Objects.equals(key, "alerts")) {
                        converted = new JSONObject()
                                .put("event", StringsKt.take(item.optString("event"), 160))
                                .put("sender", StringsKt.take(item.optString("sender_name"), 120))
                                .put("start", item.optLong("start"))
                                .put("end", item.optLong("end"))
                                .put("description", StringsKt.take(item.optString("description"), 1000));
                    } else {
                        converted = parseConditions(item);
                    }
                    items.put(converted);
                }
            }
            weather.put(key, items);
        }
        return weather;
    }

    /**
     * Copies the numeric fields named in the table under their output names, then adds condition,
     * icon and an optional summary. A key that is missing or holds a non-number is skipped, so the
     * result may be small, but it always has condition and icon.
     */
    public static final JSONObject parseConditions(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        // source key -> output key
        Map<String, String> fields = MapsKt.mapOf(new Pair<>("dt", "time"), new Pair<>("temp", "temperature"),
                new Pair<>("feels_like", "feelsLike"), new Pair<>("humidity", "humidity"),
                new Pair<>("pressure", "pressure"), new Pair<>("wind_speed", "wind"),
                new Pair<>("wind_deg", "windDirection"), new Pair<>("wind_gust", "gust"), new Pair<>("uvi", "uv"),
                new Pair<>("clouds", "clouds"), new Pair<>("dew_point", "dewPoint"),
                new Pair<>("visibility", "visibility"), new Pair<>("sunrise", "sunrise"),
                new Pair<>("sunset", "sunset"), new Pair<>("pop", "pop"), new Pair<>("rain", "rain"),
                new Pair<>("snow", "snow"), new Pair<>("moonrise", "moonrise"), new Pair<>("moonset", "moonset"),
                new Pair<>("moon_phase", "moonPhase"), new Pair<>("precipitation", "precipitation"));
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String key = entry.getKey();
            String name = entry.getValue();
            Object value = source.opt(key);
            // only finite numbers are copied
            if (value instanceof Number && Math.abs(((Number) value).doubleValue()) <= Double.MAX_VALUE) {
                result.put(name, value);
            }
            // Daily entries carry temp as an object; its parts become top-level keys such as min
            // and max, and no temperature key is written because the value is not a Number.
            if (Objects.equals(key, "temp") && value instanceof JSONObject) {
                for (String part : CollectionsKt.listOf("min", "max", "day", "night", "eve", "morn")) {
                    double partValue = ((JSONObject) value).optDouble(part);
                    // optDouble gives NaN for a missing part, which fails this check, so absent
                    // parts are skipped.
                    if (Math.abs(partValue) <= Double.MAX_VALUE) {
                        result.put(part, partValue);
                    }
                }
            }
            // A feels_like object keeps only its day value, stored under feelsLike.
            if (Objects.equals(key, "feels_like") && value instanceof JSONObject) {
                double day = ((JSONObject) value).optDouble("day");
                if (Math.abs(day) <= Double.MAX_VALUE) {
                    result.put(name, day);
                }
            }
            // Rain or snow given as an object keeps only the 1h amount, e.g. {"1h": 0.5} gives
            // rain 0.5; a plain number was already copied above.
            if (Objects.equals(key, "rain") || Objects.equals(key, "snow")) {
                JSONObject amounts = value instanceof JSONObject ? (JSONObject) value : null;
                if (amounts != null) {
                    double lastHour = amounts.optDouble("1h");
                    if (Math.abs(lastHour) <= Double.MAX_VALUE) {
                        result.put(name, lastHour);
                    }
                }
            }
        }
        // Only the first weather entry supplies condition and icon, capped at 120 and 8
        // characters; both keys are written even when empty.
        JSONArray weatherArray = source.optJSONArray("weather");
        JSONObject weather = weatherArray != null ? weatherArray.optJSONObject(0) : null;
        String description = weather != null ? weather.optString("description") : null;
        result.put("condition", StringsKt.take(description == null ? "" : description, 120));
        String icon = weather != null ? weather.optString("icon") : null;
        result.put("icon", StringsKt.take(icon != null ? icon : "", 8));
        String summary = source.optString("summary");
        // The summary is capped at 300 characters and omitted when blank.
        if (!StringsKt.isBlank(summary)) {
            result.put("summary", StringsKt.take(summary, 300));
        }
        return result;
    }
}
