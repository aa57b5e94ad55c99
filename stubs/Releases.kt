/*
 * Stand-in for the launcher's release list (updates.example/launcher/latest.json); not part of the
 * app. It keeps the versions published so far in `published` and answers latest.json with the
 * highest of them, its own page on the site and a note naming it. Nothing published is a 404.
 */
package app.elveto.launcher.stubs

import org.json.JSONObject

object Releases : StandIn.Service {
    override val host = "updates.example"
    /** The versions on the site; a test publishes one by adding it. */
    val published = mutableListOf<String>()

    private fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
    private val order = Comparator<String> { a, b ->
        val x = parts(a); val y = parts(b)
        (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/launcher/latest.json") return null
        val v = synchronized(published) { published.maxWithOrNull(order) } ?: return StandIn.Answer(404, "text/plain", "Not Found")
        return StandIn.json(JSONObject().put("version", v).put("page", "https://updates.example/launcher/$v/")
            .put("note", "Version $v is out with fixes and small improvements.").toString())
    }
}
