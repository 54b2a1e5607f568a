package providers;

// Stand-in for the fixed https servers the overlays reach: the overlay subscription server
// (billing: it always answers unpaid) and the widget feed providers for quotes and weather
// (current conditions and ZIP lookup). It is a plain HTTP server on this machine; each answer is
// computed from the request, none is canned. Nothing in the app points at it: test code sends
// the fixed hosts' requests here.

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderStandIn extends NanoHTTPD {
    public ProviderStandIn() {
        super("127.0.0.1", 0);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, List<String>> query = session.getParameters();
            String path = session.getUri();
            if (session.getMethod() == Method.POST && path.equals("/clients/api/overlay-entitlement/")) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                String id = new JSONObject(files.get("postData")).optString("subscriptionId");
                if (id.isEmpty()) return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", "subscriptionId required"));
                return json(Response.Status.OK, new JSONObject().put("allowed", false).put("status", "inactive"));
            }
            if (!query.containsKey("apikey") && !query.containsKey("appid")) return json(Response.Status.UNAUTHORIZED, new JSONObject().put("message", "key required"));
            if (path.equals("/quote")) {
                String[] symbols = first(query, "symbol").split(",");
                JSONObject all = new JSONObject();
                for (String symbol : symbols) all.put(symbol, quote(symbol));
                return json(Response.Status.OK, symbols.length == 1 ? quote(symbols[0]) : all);
            }
            if (path.equals("/geo/1.0/zip")) {
                String zip = first(query, "zip").split(",")[0];
                if (!zip.matches("[0-9]{5}")) return json(Response.Status.NOT_FOUND, new JSONObject().put("message", "not found"));
                int code = Integer.parseInt(zip);
                return json(Response.Status.OK, new JSONObject().put("zip", zip).put("name", "Town " + zip)
                        .put("lat", 25 + code % 25).put("lon", -70 - code % 50));
            }
            if (path.equals("/data/2.5/weather")) {
                // A made-up climate: 30 °C at the equator, half a degree cooler per degree of latitude.
                double lat = Double.parseDouble(first(query, "lat"));
                double celsius = 30 - Math.abs(lat) / 2;
                boolean metric = "metric".equals(first(query, "units"));
                return json(Response.Status.OK, new JSONObject().put("name", String.format(Locale.US, "%.1f,%s", lat, first(query, "lon")))
                        .put("main", new JSONObject().put("temp", metric ? celsius : celsius * 9 / 5 + 32).put("humidity", 50))
                        .put("weather", new JSONArray().put(new JSONObject().put("description", celsius > 20 ? "clear sky" : "few clouds"))));
            }
            return json(Response.Status.NOT_FOUND, new JSONObject().put("message", "not found"));
        } catch (IOException | ResponseException | JSONException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }

    // The price is the sum of the symbol's character codes in cents.
    private static JSONObject quote(String symbol) throws JSONException {
        int cents = 0;
        for (char c : symbol.toCharArray()) cents += c * 10;
        return new JSONObject().put("symbol", symbol).put("name", symbol).put("currency", "USD")
                .put("close", String.format(Locale.US, "%.2f", cents / 100.0));
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        if (values == null || values.isEmpty()) throw new IllegalArgumentException(key + " required");
        return values.get(0);
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }
}
