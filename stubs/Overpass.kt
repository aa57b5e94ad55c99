/*
 * Stand-in for the OpenStreetMap Overpass interpreter (overpass-api.de and overpass.kumi.systems,
 * /api/interpreter); not part of the app. It reads the query from the `data` form field (POST body
 * or address), takes each `nwr[...](around:radius,lat,lon);` clause of the union, and answers
 * with the places of its small map, around central London, that carry every tag the clause asks
 * for and lie within its radius. Only `[out:json]` is spoken; `out center` gives ways and
 * relations a centre instead of a position, and the number after `out` caps the elements.
 */
package app.elveto.launcher.stubs

import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Overpass(override val host: String) : StandIn.Service {
    class Place(val type: String, val id: Long, val lat: Double, val lon: Double, val tags: Map<String, String>)

    companion object {
        /** The map: a few named places of the kinds the launcher asks for, one without a name, one too far away. */
        val places = listOf(
            Place("node", 101, 51.5112, -0.1291, mapOf("amenity" to "cafe", "name" to "Black Rose Coffee")),
            Place("node", 102, 51.5151, -0.1352, mapOf("amenity" to "cafe", "name" to "Ember Café")),
            Place("way", 201, 51.5079, -0.1248, mapOf("amenity" to "pub", "name" to "The Lantern")),
            Place("node", 103, 51.5131, -0.1215, mapOf("amenity" to "bar", "name" to "Night Owl Bar")),
            Place("way", 202, 51.5040, -0.1000, mapOf("amenity" to "cinema", "name" to "Riverside Picturehouse")),
            Place("node", 104, 51.5200, -0.1400, mapOf("sport" to "pickleball")),
            Place("way", 203, 51.4990, -0.1050, mapOf("leisure" to "pitch", "sport" to "pickleball", "name" to "Southbank Pickleball Courts")),
            Place("way", 204, 51.5185, -0.1302, mapOf("leisure" to "park", "name" to "Mulberry Gardens")),
            Place("relation", 301, 51.5142, -0.1421, mapOf("shop" to "mall", "name" to "Canal Street Market")),
            Place("node", 105, 51.5098, -0.1330, mapOf("leisure" to "fitness_centre", "name" to "Iron Halo Gym")),
            Place("way", 205, 51.5290, -0.1550, mapOf("tourism" to "museum", "name" to "Museum of Lost Clocks")),
            Place("node", 106, 51.6000, -0.1300, mapOf("amenity" to "cafe", "name" to "Distant Beans")),
            Place("node", 107, 51.5105, -0.1302, mapOf("amenity" to "restaurant", "name" to "Crimson Noodles")),
        )
        private val CLAUSE = Regex("""nwr((?:\[[^\]]+\])+)\(around:([0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\);""")
        private val FILTER = Regex("""\[([^\]=]+)(?:=([^\]]*))?\]""")
        private val OUT = Regex("""out( center)?(?: tags)?(?: ([0-9]+))?;""")

        /** Great-circle distance in metres. */
        fun metres(a: Double, b: Double, c: Double, d: Double): Double {
            val r = Math.toRadians(c - a) / 2; val s = Math.toRadians(d - b) / 2
            return 2 * 6_371_000.0 * asin(sqrt(sin(r).pow(2) + cos(Math.toRadians(a)) * cos(Math.toRadians(c)) * sin(s).pow(2)))
        }
    }

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/api/interpreter") return null
        val form = c.text.split('&').filter { it.startsWith("data=") }
            .map { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }.firstOrNull()
        val q = form ?: c.query["data"] ?: return StandIn.Answer(400, "text/plain", "no query")
        if (!q.startsWith("[out:json]")) return StandIn.Answer(400, "text/plain", "this interpreter answers [out:json] only")
        val out = OUT.find(q.substringAfterLast(')')) ?: return StandIn.Answer(400, "text/plain", "no out statement")
        val center = out.groupValues[1].isNotEmpty()
        val limit = out.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE
        val found = LinkedHashSet<Place>()
        for (m in CLAUSE.findAll(q)) {
            val filters = FILTER.findAll(m.groupValues[1]).map { it.groupValues[1] to it.groups[2]?.value }.toList()
            val radius = m.groupValues[2].toDouble(); val lat = m.groupValues[3].toDouble(); val lon = m.groupValues[4].toDouble()
            places.filterTo(found) { p ->
                filters.all { (k, v) -> if (v == null) k in p.tags else p.tags[k] == v } &&
                    metres(lat, lon, p.lat, p.lon) <= radius
            }
        }
        val elements = JSONArray()
        found.take(limit).forEach { p ->
            val o = JSONObject().put("type", p.type).put("id", p.id)
            if (p.type == "node") o.put("lat", p.lat).put("lon", p.lon)
            else if (center) o.put("center", JSONObject().put("lat", p.lat).put("lon", p.lon))
            elements.put(o.put("tags", JSONObject(p.tags)))
        }
        return StandIn.json(JSONObject().put("version", 0.6).put("generator", "Overpass API stand-in")
            .put("elements", elements).toString())
    }
}
