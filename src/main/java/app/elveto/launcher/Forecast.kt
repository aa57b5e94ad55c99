/*
 * Fills Store's cached forecast for the city the user typed, from Open-Meteo's keyless endpoints:
 * the geocoding search turns the city into coordinates, kept in Store's lat and lon, and the
 * forecast's current block gives the temperature in the chosen unit, the WMO weather code and
 * whether it is day there. refresh runs the fetch on a background thread when the cache is missing
 * or older than STALE; setCity and a unit change clear what no longer fits, so the next refresh
 * fetches again. A result is kept only while the city it was fetched for is still the one set.
 */
package app.elveto.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONObject

/** The weather for the city in Store: fetched, cached and described. */
object Forecast {
    private const val PLACES = "https://geocoding-api.open-meteo.com/v1/search"
    private const val NOW = "https://api.open-meteo.com/v1/forecast"
    /** How long a cached forecast counts as current. */
    const val STALE = 30 * 60_000L

    /** The city a fetch is running for, so a second refresh for it waits for that one. */
    @Volatile private var running: String? = null

    /** Sets a new city; its coordinates and the cached forecast are forgotten until fetched. */
    fun setCity(store: Store, city: String) {
        store.city = city.trim(); store.lat = ""; store.lon = ""; store.clearWeather()
    }

    /**
     * Fetches in the background when a city is set and no forecast younger than STALE is cached;
     * [done] runs on the main thread once the fetch ends, whether or not it succeeded.
     */
    fun refresh(ctx: Context, done: () -> Unit = {}) {
        val store = Store.get(ctx)
        val city = store.city
        if (city.isEmpty() || running == city) return
        if (store.hasWeather && System.currentTimeMillis() - store.weatherAt < STALE) return
        running = city
        val main = Handler(Looper.getMainLooper())
        thread(name = "forecast") {
            try { fetch(store, city) } finally { running = null }
            main.post(done)
        }
    }

    /** Looks [city] up when no coordinates are kept, then reads its current weather into Store. */
    private fun fetch(store: Store, city: String): Boolean { try {
        if (store.lat.isEmpty() || store.lon.isEmpty()) {
            // An unknown place gives an answer without "results".
            val hit = get("$PLACES?count=1&name=" + URLEncoder.encode(city, "UTF-8"))
                .optJSONArray("results")?.optJSONObject(0)
            if (hit == null || store.city != city) return false
            store.lat = hit.getDouble("latitude").toString(); store.lon = hit.getDouble("longitude").toString()
        }
        val cur = get("$NOW?latitude=${store.lat}&longitude=${store.lon}&current=temperature_2m,weather_code,is_day" +
            if (store.fahrenheit) "&temperature_unit=fahrenheit" else "").getJSONObject("current")
        if (store.city != city) return false
        store.setWeather(cur.getDouble("temperature_2m").roundToInt(), cur.getInt("weather_code"), cur.getInt("is_day") == 1)
        return true
    } catch (e: Exception) { return false } }

    private fun get(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally { c.disconnect() }
    }

    /** WMO weather code in words. */
    fun sky(code: Int): String = when (code) {
        0 -> "clear"
        1, 2 -> "partly cloudy"
        3 -> "cloudy"
        45, 48 -> "foggy"
        in 51..57 -> "drizzle"
        in 61..67 -> "rain"
        in 71..77 -> "snow"
        in 80..82 -> "showers"
        85, 86 -> "snow showers"
        in 95..99 -> "thunderstorms"
        else -> "unsettled"
    }

    /** "21°C, partly cloudy", or "" while nothing is cached. */
    fun line(store: Store): String = if (!store.hasWeather) "" else
        "${store.weatherTemp}°${if (store.fahrenheit) "F" else "C"}, ${sky(store.weatherCode)}" +
            if (store.weatherDay) "" else " (night)"
}
