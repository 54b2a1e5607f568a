/*
 * Names the external data sources, each with a display label; OTHER carries a generic label.
 */
package app.stream;

public enum WeatherProvider {
    WEATHER_CURRENT("OpenWeather Current Weather"),
    WEATHER_ONE_CALL("OpenWeather One Call"),
    WEATHER_ZIP("OpenWeather ZIP lookup"),
    NEWS_ZIP("US ZIP lookup"),
    NEWS("GNews"),
    OTHER("Provider");

    public final String label;

    WeatherProvider(String label) {
        this.label = label;
    }
}
