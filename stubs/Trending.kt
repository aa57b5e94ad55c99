/*
 * Stand-in for the trending-searches RSS feed (trends.google.com/trending/rss); not part of the
 * app. The feed is made from the `geo` country code in the request: a handful of searches named
 * after that country, each with an approximate traffic figure and a news item whose title is
 * HTML-escaped, in the feed's ht namespace, the way the real feed sends them.
 */
package app.elveto.launcher.stubs

import java.util.Locale

object Trending : StandIn.Service {
    override val host = "trends.google.com"
    private val subjects = listOf("weather", "football", "election", "concert", "holiday sale", "earthquake")

    override fun answer(c: StandIn.Call): StandIn.Answer? {
        if (c.path != "/trending/rss") return null
        val geo = c.query["geo"].orEmpty().uppercase(Locale.ROOT)
        if (!Regex("[A-Z]{2}").matches(geo)) return StandIn.Answer(400, "text/plain", "Bad Request")
        val country = Locale("", geo).getDisplayCountry(Locale.ENGLISH)
        val items = subjects.mapIndexed { i, s ->
            val title = "$country $s"
            """<item><title>$title</title><ht:approx_traffic>${(subjects.size - i) * 1000}+</ht:approx_traffic>""" +
            """<link>https://trends.google.com/trending/rss?geo=$geo</link>""" +
            """<ht:news_item><ht:news_item_title>Why &amp;quot;$title&amp;quot; is &lt;b&gt;everywhere&lt;/b&gt; today</ht:news_item_title>""" +
            """<ht:news_item_url>https://news.example/$geo/$i</ht:news_item_url></ht:news_item></item>"""
        }
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
<rss xmlns:atom="http://www.w3.org/2005/Atom" xmlns:ht="https://trends.google.com/trending/rss" version="2.0">
<channel><title>Daily Search Trends</title><description>Recent searches in $country</description>
${items.joinToString("\n")}
</channel></rss>"""
        return StandIn.Answer(200, "application/rss+xml; charset=UTF-8", xml)
    }
}
