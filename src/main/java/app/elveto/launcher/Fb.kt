/*
 * Keeps the search calls usable while doing nothing. loggedIn is always false, and search always
 * returns a Result with error "Not available." and empty text, items, url and title. showLogin
 * does nothing, and card returns an empty View.
 */
package app.elveto.launcher

import android.app.Activity
import android.content.Context
import android.view.View

// Stub: Facebook search is not available in this build.
object Fb {
    class Item(val text: String, val url: String)
    class Result(val error: String, val text: String, val items: List<Item>, val url: String, val title: String)

    fun loggedIn(ctx: Context) = false

    fun search(act: Activity, query: String, where: String, group: String) =
        Result("Not available.", "", emptyList<Item>(), "", "")

    fun showLogin(act: Activity, unit: Float) {}

    fun card(ctx: Context, unit: Float, r: Result, open: (String) -> Unit): View = View(ctx)
}
