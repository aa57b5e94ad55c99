/*
 * Stand-in for Open-Meteo, not part of the app: its geocoding search (geocoding-api.open-meteo.com)
 * and the current block of its forecast (api.open-meteo.com), each worked out from the request. A
 * place's coordinates come from its name, so one name always lands on one spot; names under two
 * letters find nothing, as at the real service. The temperature falls with latitude and follows
 * temperature_unit, the weather code follows the coordinates, and day or night follows the sun's
 * hour at the longitude. Only the fields asked for in `current` are answered.
 */
package app.elveto.launcher.stubs

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.round

/** The forecast: /v1/forecast?latitude&longitude&current=...&temperature_unit=... */
object Weather : StandIn.Service {
    override val host = "api.open-meteo.com"
    private val codes = intArrayOf(0, 1, 2, 3, 45, 61, 63, 71, 80, 95)

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/v1/forecast") return null
        val lat = c.query["latitude"]?.toDoubleOrNull(); val lon = c.query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
            return StandIn.json("""{"error":true,"reason":"Latitude and longitude must be valid numbers"}""", 400)
        val celsius = 28 - abs(lat) * 0.45
        val f = c.query["temperature_unit"] == "fahrenheit"
        val hour = ((System.currentTimeMillis() / 3_600_000.0 + lon / 15) % 24 + 24) % 24
        val all = mapOf<String, Any>(
            "temperature_2m" to round((if (f) celsius * 9 / 5 + 32 else celsius) * 10) / 10,
            "weather_code" to codes[abs((lat * 7 + lon * 13).toInt()) % codes.size],
            "is_day" to if (hour >= 6 && hour < 18) 1 else 0)
        val cur = JSONObject().put("time", java.time.LocalDateTime.now().withSecond(0).withNano(0).toString()).put("interval", 900)
        for (k in (c.query["current"] ?: "").split(',')) all[k]?.let { cur.put(k, it) }
        return StandIn.json(JSONObject().put("latitude", lat).put("longitude", lon).put("current", cur).toString())
    }
}

/** The geocoding search: /v1/search?name&count */
object Places : StandIn.Service {
    override val host = "geocoding-api.open-meteo.com"

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/v1/search") return null
        val name = (c.query["name"] ?: "").trim()
        if (name.length < 2) return StandIn.json("""{"generationtime_ms":0.1}""")
        val h = name.lowercase().hashCode()
        val place = JSONObject().put("id", abs(h)).put("name", name.replaceFirstChar { it.uppercase() })
            .put("latitude", round(((h and 0xffff) / 65535.0 * 130 - 60) * 1e4) / 1e4)
            .put("longitude", round((((h ushr 16) and 0xffff) / 65535.0 * 360 - 180) * 1e4) / 1e4)
        return StandIn.json(JSONObject().put("results", JSONArray().put(place)).put("generationtime_ms", 0.1).toString())
    }
}
