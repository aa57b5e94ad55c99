/*
 * Stand-in for YouTube's oEmbed endpoint and its thumbnail host; not part of the app. oEmbed takes
 * the video address in `url`, finds the video id in it (youtu.be/ID, watch?v=ID, /shorts/ID,
 * /embed/ID, /live/ID) and answers a video description made from that id, with a thumbnail address
 * on i.ytimg.com. YouTubeThumbs draws that thumbnail: a JPEG filled with a colour taken from the id.
 */
package app.elveto.launcher.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.imageio.ImageIO
import org.json.JSONObject

object YouTube : StandIn.Service {
    override val host = "www.youtube.com"
    private val ID = Regex("[A-Za-z0-9_-]{6,20}")

    /** The video id in a YouTube address, or null. */
    fun idOf(url: String): String? {
        val u = try { URI(url) } catch (e: Exception) { return null }
        val h = (u.host ?: return null).lowercase().removePrefix("www.").removePrefix("m.")
        val path = u.path.orEmpty().trim('/').split('/')
        val id = when {
            h == "youtu.be" -> path.firstOrNull()
            !h.endsWith("youtube.com") -> null
            path.firstOrNull() == "watch" -> u.query.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.substring(2)
            path.size >= 2 && path[0] in setOf("shorts", "embed", "live") -> path[1]
            else -> null
        }
        return id?.takeIf { ID.matches(it) }
    }

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/oembed") return null
        if (c.query["format"].let { it != null && it != "json" }) return StandIn.Answer(501, "text/plain", "Not Implemented")
        val url = c.query["url"] ?: return StandIn.Answer(400, "text/plain", "Bad Request")
        val id = idOf(url) ?: return StandIn.Answer(404, "text/plain", "Not Found")
        return StandIn.json(JSONObject()
            .put("title", "Video $id").put("author_name", "Channel ${id.take(3)}")
            .put("author_url", "https://www.youtube.com/@channel${id.take(3)}")
            .put("type", "video").put("version", "1.0").put("provider_name", "YouTube").put("provider_url", "https://www.youtube.com/")
            .put("width", 200).put("height", 113)
            .put("thumbnail_url", "https://i.ytimg.com/vi/$id/hqdefault.jpg").put("thumbnail_width", 480).put("thumbnail_height", 360)
            .put("html", "<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/$id?feature=oembed\"></iframe>")
            .toString())
    }
}

object YouTubeThumbs : StandIn.Service {
    override val host = "i.ytimg.com"

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        // /vi/ID/hqdefault.jpg
        val parts = c.path.trim('/').split('/')
        if (parts.size != 3 || parts[0] != "vi" || !parts[2].endsWith(".jpg")) return null
        val img = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(parts[1].hashCode() and 0xFFFFFF); g.fillRect(0, 0, 480, 360); g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        return StandIn.Answer(200, "image/jpeg", out.toByteArray())
    }
}
