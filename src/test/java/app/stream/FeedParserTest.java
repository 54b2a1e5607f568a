/*
 * Unit tests for FeedParser's two JSON converters, using small hand-built inputs. The helpers
 * assemble the nested scoreboard shape the parser reads: events, each holding one competition that
 * has a competitors list and a status type with a state and a short detail.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class FeedParserTest {
    /**
     * The abbreviation is the name's first letter, and every team gets the colour "1a2B3c", which
     * the parser returns with a leading # and its case kept.
     */
    private static JSONObject competitor(String side, String name, String logo, String score) throws JSONException {
        return new JSONObject().put("homeAway", side).put("score", score)
                .put("team", new JSONObject().put("displayName", name).put("abbreviation", name.substring(0, 1)).put("color", "1a2B3c").put("logo", logo));
    }

    private static JSONObject event(String state, JSONObject... competitors) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : competitors) list.put(c);
        return new JSONObject().put("competitions", new JSONArray().put(new JSONObject().put("competitors", list)
                .put("status", new JSONObject().put("type", new JSONObject().put("state", state).put("shortDetail", "Q1")))));
    }

    @Test public void scoreboardKeepsGamesWithBothSidesAndOnlyTrustedLogos() throws JSONException {
        JSONObject response = new JSONObject().put("leagues", new JSONArray().put(new JSONObject().put("abbreviation", "NFL")))
                .put("events", new JSONArray()
                        .put(event("in", competitor("home", "Hawks", "https://a.espncdn.com/h.png", "7"), competitor("away", "Bears", "http://a.espncdn.com/b.png", "x")))
                        .put(event("pre", competitor("home", "Lions", "", "3"), competitor("away", "Jets", "https://espncdn.com/j.png", "1")))
                        .put(event("in", competitor("home", "Solo", "", "1"), competitor("neutral", "Other", "", "2"))));
        // Three events go in. The third has a neutral second competitor and no away side, so it is
        // dropped and two games remain, in input order.
        JSONArray games = FeedParser.parseScoreboard(response);
        assertEquals(2, games.length());
        JSONObject live = games.getJSONObject(0);
        assertEquals("NFL", live.getString("league"));
        assertEquals("Q1", live.getString("status"));
        assertEquals("#1a2B3c", live.getString("homeColor"));
        // Only the https logo on a.espncdn.com is kept. The http away logo and the upcoming game's
        // logo on bare espncdn.com are both left out.
        assertEquals("https://a.espncdn.com/h.png", live.getString("homeLogo"));
        assertFalse(live.has("awayLogo"));
        // The score "7" becomes an int, while "x" is not a number, so no away score is written.
        assertEquals(7, live.getInt("homeScore"));
        assertFalse(live.has("awayScore"));
        JSONObject upcoming = games.getJSONObject(1);
        // A "pre" game carries no scores, even though its input has them.
        assertFalse(upcoming.has("homeScore"));
        assertFalse(upcoming.has("awayLogo"));
    }

    @Test public void weatherTruncatesListsAndCopiesOnlyFiniteNumbers() throws JSONException {
        JSONArray hourly = new JSONArray();
        // Sixty hourly entries go in and 48 come out.
        for (int i = 0; i < 60; i++) hourly.put(new JSONObject().put("temp", i));
        JSONObject weather = FeedParser.parseWeather(new JSONObject().put("current", new JSONObject().put("temp", 21.5).put("humidity", "wet"))
                .put("hourly", hourly), "Here");
        assertEquals(21.5, weather.getDouble("temperature"), 0);
        // humidity is the string "wet", so it is skipped, while the finite temperature 21.5 is
        // copied.
        assertFalse(weather.has("humidity"));
        assertEquals(48, weather.getJSONArray("hourly").length());
        // With no alerts in the input, the output still has an empty alerts array and a zone key.
        assertEquals(0, weather.getJSONArray("alerts").length());
        assertTrue(weather.has("zone"));
    }
}
