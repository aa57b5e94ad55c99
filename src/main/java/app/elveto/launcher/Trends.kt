/*
 * Gathers chat topics from three sources: a trending-search RSS feed, nearby places from the
 * OpenStreetMap Overpass service, and an AI web-search digest. Each source is stored as a JSON
 * queue in one private preferences file. refresh is the only writer: it fetches each source on its
 * own interval and stores the queues and timestamps. pick, line, situation, brief and the list
 * functions only read the stored queues, so they return empty or fallback text until a refresh has
 * succeeded. A shared "used" id set keeps pick from repeating topics, and a "seenPlaces" set lets
 * later map fetches flag places that were not there before.
 */
package app.elveto.launcher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.telephony.TelephonyManager
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Topics to chat about. Three queue sources, refreshed at most every 6 hours:
 *  - global trends: the public Google Trends RSS feed (no key)
 *  - places nearby: OpenStreetMap Overpass (no key); places not seen before are marked new
 *  - what's hot around you: one OpenAI web-search call (needs an OpenAI key)
 */
object Trends {
    /**
     * User-Agent that get sends with the trends feed request; MAP_UA is sent to the Overpass
     * servers instead.
     */
    private const val UA = "Mozilla/5.0 (Linux; Android) Hover80Launcher/1.0"
    private const val MAP_UA = "Hover80Launcher/1.0 (Android home screen app)"
    /**
     * One hour in milliseconds; every refresh interval below is a multiple of it.
     */
    private const val HOUR = 3_600_000L

    /**
     * All state lives in this one preferences file: toggles, queues, timestamps, used and seen id
     * sets, and the area name. Each call looks it up again through the context.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("lilith_trends", Context.MODE_PRIVATE)

    /**
     * Both toggles default to on when never set. enabled gates refresh, pick and brief; webDaily
     * gates only the web digest.
     */
    fun enabled(ctx: Context) = sp(ctx).getBoolean("on", true)
    fun setEnabled(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("on", v).apply()
    fun webDaily(ctx: Context) = sp(ctx).getBoolean("web", true)
    fun setWebDaily(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("web", v).apply()

    /**
     * Only coarse location is checked. refresh skips the whole map stage without it, and
     * listPlaces answers with a settings hint.
     */
    fun hasLocation(ctx: Context) = ctx.checkSelfPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The area name written by refresh after reverse geocoding. It stays empty until a lookup
     * succeeds, and while empty the digest falls back to the country name.
     */
    fun area(ctx: Context) = sp(ctx).getString("area", "") ?: ""

    /** Two-letter country code from SIM/network, then locale, then US. */
    fun country(ctx: Context): String {
        // as? yields null when the service is missing; both telephony values are then null and the
        // locale decides.
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Tried in order, skipping blank or non-two-letter values. For example, network "" and SIM
        // "de" give "DE".
        return listOf(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() && it.length == 2 }
            ?.uppercase(Locale.ROOT) ?: "US"
    }

    /**
     * A country-only Locale gives the English country name. When that name comes back empty, for
     * example for an empty code, the code itself is returned.
     */
    private fun countryName(cc: String) = Locale("", cc).getDisplayCountry(Locale.ENGLISH).ifEmpty { cc }

    // ---- queues ----

    class Topic(
        val id: String,
        val kind: String,      // trend | place | hot
        val title: String,
        val detail: String,
        val extra: String,
        val isNew: Boolean = false,
    ) {
        /**
         * The keys here must match the ones from reads, or stored queues will lose fields; "new"
         * holds isNew.
         */
        fun json() = JSONObject()
            .put("id", id).put("kind", kind).put("title", title)
            .put("detail", detail).put("extra", extra).put("new", isNew)

        companion object {
            // The opt getters give "" and false for missing keys, so a partial entry becomes a
            // Topic with empty fields rather than an error.
            fun from(o: JSONObject) = Topic(
                o.optString("id"), o.optString("kind"), o.optString("title"),
                o.optString("detail"), o.optString("extra"), o.optBoolean("new")
            )
        }
    }

    /**
     * Any parse failure of the stored array reads as an empty queue, so a damaged value behaves
     * like no data.
     */
    private fun list(ctx: Context, key: String): List<Topic> = try {
        val a = JSONArray(sp(ctx).getString(key, "[]"))
        (0 until a.length()).map { Topic.from(a.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    /**
     * Replaces the whole queue under the key; apply writes in the background.
     */
    private fun save(ctx: Context, key: String, l: List<Topic>) {
        val a = JSONArray()
        l.forEach { a.put(it.json()) }
        sp(ctx).edit().putString(key, a.toString()).apply()
    }

    fun trends(ctx: Context) = list(ctx, "trends")
    fun places(ctx: Context) = list(ctx, "places")
    fun hot(ctx: Context) = list(ctx, "hot")

    /**
     * Looks through hot, then places, then trends and returns the first match. Ids carry a
     * per-source prefix, so sources cannot shadow each other.
     */
    fun byId(ctx: Context, id: String): Topic? =
        (hot(ctx) + places(ctx) + trends(ctx)).firstOrNull { it.id == id }

    /**
     * The set from SharedPreferences must not be modified in place, which is why used copies it
     * into a new HashSet before adding.
     */
    private fun usedSet(ctx: Context) = sp(ctx).getStringSet("used", emptySet()) ?: emptySet()
    fun used(ctx: Context, id: String) {
        val s = HashSet(usedSet(ctx)); s.add(id)
        // Past 300 ids the set is cut down to 200 entries from its list form, which keeps storage
        // bounded.
        sp(ctx).edit().putStringSet("used", if (s.size > 300) (s.toList().filter { it != id }.takeLast(199) + id).toSet() else s).apply()
    }

    // ---- refresh ----

    /** Fetch queues as far as throttling allows. Safe to call often; each source throttles itself. */
    fun refresh(ctx: Context, force: Boolean = false) {
        // When disabled, nothing is fetched and no timestamp is touched.
        if (!enabled(ctx)) return
        val now = System.currentTimeMillis()
        val p = sp(ctx)

        // Nothing runs more often than every 6 hours unless forced.
        if (!(force || now - p.getLong("last", 0) >= 6 * HOUR)) return
        // The stamp is written before any fetch, so even a failed run blocks the next one for 6
        // hours. For example, with last at 08:00, a call at 13:59 returns early and one at 14:00
        // runs.
        p.edit().putLong("last", now).apply()
        // Computed once; it is used both as the feed's geo parameter and as the digest's fallback
        // place name.
        val cc = country(ctx)

        // Google Trends.
        try {
            // An empty result keeps the old queue instead of clearing it. Each source catches its
            // own errors, so one failure does not stop the others.
            val g = google(cc)
            if (g.isNotEmpty()) save(ctx, "trends", g)
        } catch (_: Throwable) {}

        // Map: needs location. Overpass every 22 hours (~daily).
        val loc = if (hasLocation(ctx)) location(ctx) else null
        if (loc != null) {
            // Rounds to two decimals, for example 51.50736 becomes 51.51. The geocoder, the
            // Overpass query and the distances all use the rounded point.
            val lat = Math.round(loc.latitude * 100) / 100.0    // ~1 km grid
            val lon = Math.round(loc.longitude * 100) / 100.0
            // Reverse-geocode the area every cycle so "near me" stays fresh as the user moves.
            try {
                // A null name leaves the previously stored area in place.
                areaName(ctx, lat, lon)?.let { p.edit().putString("area", it).apply() }
            } catch (_: Throwable) {}
            // Strict "greater than", and only checked on cycles that pass the 6-hour gate. With
            // cycles at 0, 6, 12, 18 and 24 hours, the map runs again at 24.
            if (force || now - p.getLong("lastMap", 0) > 22 * HOUR) {
                try {
                    // Stamped before the request, so a failed map fetch also waits 22 hours.
                    p.edit().putLong("lastMap", now).apply()
                    val seen: Set<String> = p.getStringSet("seenPlaces", emptySet()) ?: emptySet()
                    // With no seen ids, markNew is false, so the very first batch is never flagged
                    // new. Later batches flag only ids missing from seen.
                    val found = overpass(lat, lon, seen.isNotEmpty(), seen)
                    if (found.isNotEmpty()) {
                        save(ctx, "places", found)
                        // Merges old and new ids. Past 600 entries the set is cut to 400 so it
                        // cannot grow without bound.
                        val all = HashSet(seen + found.map { it.id })
                        p.edit().putStringSet(
                            "seenPlaces", if (all.size > 600) (found.map { it.id } + seen).distinct().take(400).toSet() else all
                        ).apply()
                    }
                } catch (_: Throwable) {}
            }
        }

        // Web digest: every 20 hours, needs OpenAI key.
        val s = Store.get(ctx)
        // Unlike last and lastMap, lastWeb is stamped only after a non-empty result, so a failed
        // digest is retried on the next 6-hour cycle.
        if (s.aiKey.isNotEmpty() && webDaily(ctx)
            && (force || now - p.getLong("lastWeb", 0) > 20 * HOUR)
        ) {
            try {
                // Prefers the geocoded area and otherwise uses the English country name.
                val where = area(ctx).ifEmpty { countryName(cc) }
                val items = digest(s, where)
                if (items.isNotEmpty()) {
                    save(ctx, "hot", items)
                    p.edit().putLong("lastWeb", now).apply()
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Plain GET with 12 s connect and 20 s read timeouts. An error status makes the input stream
     * throw, and refresh catches that.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 12_000
            c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", UA)
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Google trending searches, RSS with the ht namespace for headlines and traffic. */
    private fun google(cc: String): List<Topic> {
        // The country code from country() selects the regional feed.
        val xml = get("https://trends.google.com/trending/rss?geo=$cc")
        val parser = android.util.Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val out = ArrayList<Topic>()
        // State for the current item; all of it is reset when an item element starts.
        var inItem = false
        var title = ""
        var news = ""
        var traffic = ""
        // Name of the latest open element. It is cleared on every end tag, so text that follows a
        // closing tag is not filed under the previous element.
        var tag = ""
        var evt = parser.eventType
        while (evt != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            when (evt) {
                org.xmlpull.v1.XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "item") {
                        inItem = true; title = ""; news = ""; traffic = ""
                    }
                }
                org.xmlpull.v1.XmlPullParser.TEXT -> if (inItem) {
                    // Only text inside an item counts. Title and headline keep their first
                    // non-empty value, while traffic keeps its last.
                    val t = parser.text.trim()
                    if (t.isNotEmpty()) when (tag) {
                        "title" -> if (title.isEmpty()) title = t
                        "news_item_title" -> if (news.isEmpty()) news = t
                        "approx_traffic" -> traffic = t
                    }
                }
                org.xmlpull.v1.XmlPullParser.END_TAG -> {
                    if (parser.name == "item") {
                        // The id hashes the lowercased title, so the same trend gets the same id
                        // on every refresh and the used set keeps skipping it. fromHtml turns the
                        // encoded headline into plain text.
                        if (title.isNotEmpty()) out.add(Topic(
                            "g_" + title.lowercase(Locale.ROOT).hashCode(), "trend", title,
                            android.text.Html.fromHtml(news, 0).toString(), traffic
                        ))
                        inItem = false
                    }
                    tag = ""
                }
            }
            evt = parser.next()
        }
        // At most 20 trends, in feed order.
        return out.take(20)
    }

    /** Nearby places via OpenStreetMap Overpass, one request for everything. */
    private fun overpass(lat: Double, lon: Double, markNew: Boolean, seen: Set<String>): List<Topic> {
        // Builds a clause for nodes, ways and relations carrying the tag and a name, within radius
        // metres. For example, around("amenity=cafe", 2500) at 51.51,-0.13 gives
        // "nwr[amenity=cafe][name](around:2500,51.51,-0.13);".
        fun around(filter: String, radius: Int) =
            "nwr[$filter][name](around:$radius,$lat,$lon);"
        // A union of all clauses with JSON output. "out center" gives ways and relations a centre
        // point, and the result is limited to 150 elements.
        val q = "[out:json][timeout:25];(" +
            around("amenity=cafe", 2500) + around("amenity=bar", 2500) +
            around("amenity=pub", 2500) + around("amenity=cinema", 5000) +
            "nwr[sport=pickleball](around:6000,$lat,$lon);" +
            around("sport=badminton", 5000) +
            around("sport=padel", 6000) + around("shop=mall", 5000) +
            around("leisure=park", 2500) + around("leisure=fitness_centre", 2500) +
            around("tourism=museum", 6000) +
            ");out center tags 150;"
        // Servers are tried in order, and the loop stops at the first body that looks like JSON.
        var body = ""
        for (server in listOf(
            "https://overpass-api.de/api/interpreter",
            "https://overpass-api.de/api/interpreter",   // same host, retry once before trying kumi
            "https://overpass.kumi.systems/api/interpreter",
        )) {
            val c = URL(server).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 12_000
                c.readTimeout = 40_000
                c.setRequestProperty("User-Agent", MAP_UA)
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use {
                    it.write(("data=" + URLEncoder.encode(q, "UTF-8")).toByteArray())
                }
                // A non-200 status or an exception leaves body empty, so the loop moves on to the
                // next server.
                body = if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else ""
            } catch (_: Exception) { body = "" }
            finally { c.disconnect() }
            // Any body that does not start with a brace counts as a failure.
            if (body.trimStart().startsWith("{")) break
        }
        // If every server fails, the result is an empty list and refresh keeps the old places
        // queue.
        if (!body.trimStart().startsWith("{")) return emptyList()
        val elements = JSONObject(body).optJSONArray("elements") ?: return emptyList()
        // Pairs each topic with its raw distance in metres, used only for sorting.
        data class P(val t: Topic, val d: Float)
        val raw = ArrayList<P>()
        // distanceBetween writes its result into this one-slot array, which is reused for every
        // element.
        val dist = FloatArray(1)
        for (i in 0 until elements.length()) {
            val el = elements.getJSONObject(i)
            val tags = el.optJSONObject("tags") ?: continue
            val name = tags.optString("name")
            if (name.isEmpty()) continue
            // Nodes carry lat and lon directly; ways and relations carry them inside center.
            // Elements with neither are skipped.
            val plat = if (el.has("lat")) el.optDouble("lat")
                else el.optJSONObject("center")?.optDouble("lat") ?: continue
            val plon = if (el.has("lon")) el.optDouble("lon")
                else el.optJSONObject("center")?.optDouble("lon") ?: continue
            // The sport tag wins and is checked in a fixed order, so "tennis;padel" becomes "padel
            // court". Otherwise the first non-empty amenity, shop, leisure or tourism value is
            // mapped to a friendly word, and "place" is the default.
            val amenity = tags.optString("sport").let {
                when {
                    it.contains("pickleball") -> "pickleball court"
                    it.contains("padel") -> "padel court"
                    it.contains("badminton") -> "badminton court"
                    it.contains("basketball") -> "basketball court"
                    it.contains("tennis") -> "tennis court"
                    else -> tags.optString("amenity").ifEmpty {
                        tags.optString("shop").ifEmpty {
                            tags.optString("leisure").ifEmpty { tags.optString("tourism") }
                        }
                    }.let { kind -> when (kind) {
                        "cafe" -> "coffee shop"; "bar", "pub" -> "bar"
                        "attraction" -> "spot people visit"; "viewpoint" -> "viewpoint"
                        "fitness_centre" -> "gym"; "park" -> "park"; "cinema" -> "cinema"
                        "museum" -> "museum"; "ice_cream" -> "ice cream place"
                        "mall" -> "mall"; "sports_centre" -> "sports centre"
                        else -> "place"
                    } }
                }
            }
            // Distance from the rounded search point, not from the raw fix.
            Location.distanceBetween(lat, lon, plat, plon, dist)
            // Type plus numeric id, for example "p_node42". A node and a way with the same number
            // therefore get different ids.
            val id = "p_" + el.optString("type") + el.optLong("id")
            // detail holds the kind word and extra holds the formatted distance; line, situation
            // and listPlaces read both.
            raw.add(P(Topic(id, "place", name, amenity, dist(dist[0]), markNew && id !in seen), dist[0]))
        }
        // Spread it out: nearest first, at most 8 of the same kind, keep many kinds.
        val byDist = raw.sortedBy { it.d }
        val perKind = HashMap<String, Int>()
        val capped = ArrayList<Topic>()
        for (p in byDist) {
            // Counts by kind word, so the ninth nearest coffee shop and any beyond it are dropped.
            val n = (perKind[p.t.detail] ?: 0) + 1
            perKind[p.t.detail] = n
            if (n <= 8) capped.add(p.t)
        }
        // A name mapped more than once stays once.
        return capped.distinctBy { it.title }.take(45)
    }

    /**
     * Under 1 km the distance rounds down to 50 m steps with a floor of 100: 37 gives "100 m" and
     * 487 gives "450 m". From 1000 up it shows one decimal in km, so 2345 gives "2.3 km"; the US
     * locale keeps a dot.
     */
    private fun dist(m: Float) = if (m < 1000) "${((m / 50).toInt() * 50).coerceAtLeast(100)} m"
        else "%.1f km".format(Locale.US, m / 1000)

    private fun location(ctx: Context): Location? {
        // Returns null without permission, so refresh skips the map stage.
        if (!hasLocation(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest last-known fix across the enabled providers. A provider that throws is
        // simply skipped.
        val last = lm.getProviders(true)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: Exception) { null } }
            .maxByOrNull { it.time }
        // A cached fix younger than 24 hours is used without asking for a new one.
        if (last != null && System.currentTimeMillis() - last.time < 24 * HOUR) return last
        // Fresh fix only when the cached one is missing/stale (Android 11+). Quick: only if a
        // provider is currently on, 15 s timeout.
        if (Build.VERSION.SDK_INT >= 30) {
            // The network provider is preferred over GPS. If neither is on, the older fix
            // (possibly null) is returned.
            val provider = when {
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> return last
            }
            var fresh: Location? = null
            val latch = java.util.concurrent.CountDownLatch(1)
            try {
                // The callback runs on the main executor while this thread waits on the latch.
                // This function must therefore not be called on the main thread, or the callback
                // could not run until the wait ran out.
                lm.getCurrentLocation(provider, null, ctx.mainExecutor) { fresh = it; latch.countDown() }
            } catch (_: Exception) { return last }
            // Waits at most 15 seconds. If no fix arrives in time, fresh stays null and the cached
            // fix is returned.
            latch.await(15, java.util.concurrent.TimeUnit.SECONDS)
            return fresh ?: last
        }
        return last
    }

    /** "Neighborhood, City, Country" for the current position. */
    private fun areaName(ctx: Context, lat: Double, lon: Double): String? {
        // Without a geocoder backend the result is null, and the stored area is left unchanged.
        if (!android.location.Geocoder.isPresent()) return null
        val a = android.location.Geocoder(ctx, Locale.ENGLISH).getFromLocation(lat, lon, 1)
            ?.firstOrNull() ?: return null
        // With sub-locality "Mitte", locality "Berlin" and country "Germany", the result is
        // "Mitte, Berlin, Germany". With no sub-locality, local and city are both "Berlin", and
        // distinct reduces the result to "Berlin, Germany".
        val local = a.subLocality ?: a.locality
        val city = if (a.locality != null && a.locality != a.subLocality) a.locality else a.adminArea
        return listOfNotNull(local, city, a.countryName).distinct().joinToString(", ")
            .ifEmpty { null }
    }

    // ---- web digest (OpenAI web_search) ----

    /** Responses API web_search call. Can throw AiFail. */
    fun search(store: Store, prompt: String): String {
        // Posts a responses request with the web_search tool enabled, then decodes the reply bytes
        // as UTF-8 JSON.
        fun query(model: String): JSONObject = JSONObject(String(
            OpenAi.post(
                store, "responses",
                JSONObject().put("model", model)
                    .put("tools", JSONArray().put(JSONObject().put("type", "web_search")))
                    .put("input", prompt),
                60_000
            ), Charsets.UTF_8
        ))
        // If the configured model fails with AiFail, the call is retried once with the fallback
        // model named here. If the configured model already is that fallback, the error is
        // rethrown.
        val obj = try {
            query(store.aiModel)
        } catch (e: AiFail) {
            // Retry once with gpt-4o-mini.
            if (store.aiModel == "gpt-4o-mini") throw e
            query("gpt-4o-mini")
        }
        val sb = StringBuilder()
        // A reply with no output array gives an empty string.
        val out = obj.optJSONArray("output") ?: return ""
        for (i in 0 until out.length()) {
            val item = out.getJSONObject(i)
            // Only message items are read, and their output_text parts are joined; search-call
            // items are skipped.
            if (item.optString("type") != "message") continue
            val content = item.optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                val part = content.getJSONObject(j)
                if (part.optString("type") == "output_text") sb.append(part.optString("text"))
            }
        }
        return sb.toString().trim()
    }

    private fun digest(s: Store, where: String): List<Topic> {
        val text = search(
            s,
            "Use web search. Reply with only a JSON array, no markdown. Today is " +
                SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(java.util.Date()) + ". " +
                "Give 6 short, current items: 3 things to do in or near $where that are " +
                "happening now or coming up in the next two weeks (never events that already " +
                "ended), or places people there love right now (new cafés, bars, " +
                "food spots, sports like pickleball, events, concerts), and 3 topics trending worldwide today (games, movies, shows, " +
                "music, tech, sports). Each item: {\"title\": a short name, " +
                "\"kind\": \"local\" or \"global\", \"fact\": one friendly sentence with the " +
                "newest detail, no links}."
        )
        // Cuts from the first '[' to the last ']', dropping any text around the array. A reply
        // with no array throws, and refresh catches it, leaving the hot queue and lastWeb as they
        // were.
        val start = text.indexOf('[').coerceAtLeast(0)
        val arr = JSONArray(text.substring(start, text.lastIndexOf(']') + 1))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("title").isNotEmpty() }.map {
                val title = it.optString("title")
                // The id hashes the lowercased title, so the same item keeps its id. extra holds
                // the model's "local" or "global", which line and situation branch on.
                Topic("w_" + title.lowercase(Locale.ROOT).hashCode(), "hot", title,
                    // keep the fact line clean: strip markdown links, keep their text
                    it.optString("fact").replace(Regex("\\s*\\(\\[.*?\\]\\(.*?\\)\\)|\\[(.*?)\\]\\(.*?\\)"), "\$1"),
                    it.optString("kind"))
            }
    }

    // ---- picking ----

    fun pick(ctx: Context): Topic? {
        // When disabled, nothing is offered at all.
        if (!enabled(ctx)) return null
        // pick does not add the chosen id; a caller must call used(id), or the same topic can come
        // back.
        val used = usedSet(ctx)
        // Keep the sources spliced in over time, not only the biggest queue: web, new places,
        // then everything else
        val hot = hot(ctx).filter { it.id !in used }
        // New places are not limited to 15 the way the general places list is.
        val newPlaces = places(ctx).filter { it.isNew && it.id !in used }
        val places = places(ctx).filter { it.id !in used }.take(15)
        val trends = trends(ctx).filter { it.id !in used }.take(10)
        // A single draw from 0 to 99 decides the source. Hot gets below 40, new places below 65,
        // trends below 85, and places the rest. An empty queue passes its share on, so r=30 with
        // no hot items picks a new place.
        val r = Random.nextInt(100)
        return when {
            hot.isNotEmpty() && r < 40 -> hot.random()
            newPlaces.isNotEmpty() && r < 65 -> newPlaces.random()
            // Trends always give the top unused entry rather than a random one.
            trends.isNotEmpty() && r < 85 -> trends.first()
            places.isNotEmpty() -> places.random()
            else -> (hot + trends).firstOrNull()
        }
    }

    // ---- conversation ----

    private fun <T> pick(r: Random, vararg a: T): T = a[r.nextInt(a.size)]
    /**
     * Chooses the article from the first letter: "ice cream place" gives "an ice cream place" and
     * "museum" gives "a museum".
     */
    private fun withArticle(kind: String) =
        (if (kind.first().lowercaseChar() in "aeiou") "an " else "a ") + kind

    /**
     * queen adds ", master" into the templates. Passing a seeded Random makes the wording
     * repeatable.
     */
    fun line(ctx: Context, t: Topic, queen: Boolean, r: Random = Random.Default): String {
        val q = if (queen) ", master" else ""
        return when (t.kind) {
            "trend" -> {
                // Drawing the headline wording first uses one value from r before the template
                // choice.
                val news = if (t.detail.isNotEmpty()) pick(r,
                    " The headline: \"${t.detail}\".",
                    " People are reading: \"${t.detail}\"."
                ) else ""
                pick(
                    r,
                    "Psst$q. \"${t.title}\" is trending in ${countryName(country(ctx))} today.$news Have you heard?",
                    "Everyone in ${countryName(country(ctx))} is searching \"${t.title}\" today.$news What do you think?",
                    "\"${t.title}\" is all over the internet today$q.$news Are you following it?",
                )
            }
            "place" -> if (t.isNew) pick(
                r,
                "Ooh, ${withArticle(t.detail)} just showed up on the map near you: ${t.title}, about ${t.extra} away. Want to check it out$q?",
                "Something new near you$q: ${t.title}, ${withArticle(t.detail)} about ${t.extra} away. Shall we go?",
            ) else pick(
                r,
                "There's ${withArticle(t.detail)} called ${t.title} about ${t.extra} from you. Ever been there$q?",
                "Bored$q? ${t.title} is ${withArticle(t.detail)} just ${t.extra} away.",
                "I found ${withArticle(t.detail)} near you: ${t.title}, ${t.extra} away. Want to go sometime?",
            )
            "hot" -> when (t.extra) {
                "local" -> pick(
                    r,
                    "I saw something$q: ${t.detail} Want to go?",
                    "${t.title} is the hot thing around you this week. ${t.detail}",
                )
                else -> pick(
                    r,
                    "Did you hear$q? ${t.detail}",
                    "${t.title} is everywhere today. ${t.detail} What do you think?",
                )
            }
            else -> ""
        }
    }

    /** Seed line for starting a conversation about a topic. */
    fun situation(ctx: Context, t: Topic): String = "Start a casual chat about this, like a friend " +
        "who just noticed it, and ask one question: " +
        when (t.kind) {
            "trend" -> "\"${t.title}\" is a top Google search in " +
                "${countryName(country(ctx))} today${if (t.detail.isNotEmpty()) " (headline: ${t.detail})" else ""}."
            "place" -> (if (t.isNew) "A place that just appeared on the map near the user: "
                else "A place near the user: ") +
                "${t.title}, ${withArticle(t.detail)}, about ${t.extra} away."
            else -> "${t.title}: ${t.detail}" + if (t.extra == "local") " (near the user)"
                else " (trending worldwide)"
        }

    /** Everything known right now, as one paragraph. */
    fun brief(ctx: Context): String {
        // Each section below is optional, so with empty queues the result is "".
        if (!enabled(ctx)) return ""
        val sb = StringBuilder()
        // At most 8 trend titles and 8 places, each place shown as "Name (kind, distance)". All
        // hot facts are included.
        val tr = trends(ctx).take(8)
        if (tr.isNotEmpty())
            sb.append("Trending searches in ").append(countryName(country(ctx))).append(" today: ")
                .append(tr.joinToString(", ") { it.title }).append(". ")
        area(ctx).let { if (it.isNotEmpty()) sb.append("The user is around ").append(it).append(". ") }
        val pl = places(ctx).take(8)
        if (pl.isNotEmpty())
            sb.append("Places near them: ")
                .append(pl.joinToString(", ") { "${it.title} (${it.detail}, ${it.extra})" }).append(". ")
        hot(ctx).let { if (it.isNotEmpty()) sb.append("From today's web search: ")
            .append(it.joinToString(" ") { t -> t.detail }).append(' ') }
        // trim drops the trailing space that each section leaves behind.
        return sb.toString().trim()
    }

    // ---- local lookups ----

    fun listTrends(ctx: Context): String {
        val tr = trends(ctx).take(8)
        val hot = hot(ctx)
        if (tr.isEmpty() && hot.isEmpty())
            // Answers this only when both trends and the hot queue are empty.
            return "I haven't caught the trends yet. Give me a moment online and ask again."
        val sb = StringBuilder()
        if (tr.isNotEmpty())
            sb.append("Trending in ").append(countryName(country(ctx))).append(" today: ")
                .append(tr.joinToString(", ") { it.title }).append('.')
        if (hot.isNotEmpty())
            // Each hot fact goes on its own bullet line after the trends sentence.
            sb.append("\n").append(hot.joinToString("\n") { "• ${it.detail}" })
        return sb.toString()
    }

    fun listPlaces(ctx: Context, filter: String = ""): String {
        // Without permission, this hint is returned even when places are stored.
        if (!hasLocation(ctx))
            return "I don't know where you are yet. Allow location in Settings, then Places near me."
        var pl = places(ctx)
        if (pl.isEmpty()) return "I'm still looking around your area. Ask me again in a minute."
        val f = filter.lowercase(Locale.ROOT)
        // The first keyword in list order that the filter contains wins and maps to a substring of
        // the kind word. For example, "cafe bar" gives "coffee", and "movie" gives "cinema".
        val key = listOf("coffee" to "coffee", "cafe" to "coffee", "bar" to "bar",
            "drink" to "bar", "pickleball" to "pickleball", "badminton" to "badminton",
            "basketball" to "basketball", "tennis" to "tennis", "padel" to "padel", "gym" to "gym", "park" to "park",
            "mall" to "mall", "cinema" to "cinema", "movie" to "cinema",
            "museum" to "museum").firstOrNull { f.contains(it.first) }?.second
        // No matching keyword means no filtering; otherwise only places whose kind word contains
        // the key remain.
        if (key != null) pl = pl.filter { it.detail.contains(key) }
        pl = pl.take(6)
        if (pl.isEmpty()) return "I couldn't find one close by on the map."
        // The area is shown in parentheses when known, and places flagged new are marked "(new)".
        return "Near you${if (area(ctx).isNotEmpty()) " (${area(ctx)})" else ""}:\n" +
            pl.joinToString("\n") { "• ${it.title}, ${it.detail}, ${it.extra}" +
                if (it.isNew) " (new)" else "" }
    }
}
