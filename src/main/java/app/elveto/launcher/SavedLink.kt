/*
 * Immutable record; isNote is worked out from url on every read.
 */
package app.elveto.launcher

/** A saved link — or a note when [url] is empty. */
class SavedLink(val id: Long, val url: String, val title: String, val t: Long, val thumb: String = "") {
    val isNote get() = url.isEmpty()
}
