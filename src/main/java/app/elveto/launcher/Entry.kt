/*
 * Holds a launcher entry tree and round-trips it through JSON: toJson writes each entry and, for
 * folders, its children recursively, and fromJson rebuilds the same tree.
 */
package app.elveto.launcher

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/// One launcher entry: an app, a folder of entries, or the special Powers entry.
class Entry(
    val id: String,
    val folder: Boolean,
    var label: String,
    val pkg: String = "",
    val cls: String = "",
    val items: MutableList<Entry> = mutableListOf(),    // folder only, in order
) {
    /// True for the in-app Powers entry.
    val special: Boolean get() = pkg == "hover80.powers"
    /**
     * Folders and the Powers entry are both excluded, so only plain entries count as apps.
     */
    val isApp: Boolean get() = !folder && !special

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("folder", folder); put("label", label)
        put("pkg", pkg); put("cls", cls)
        // Children are written only for folders, though fromJson reads items whenever that key is
        // present.
        if (folder) {
            val arr = JSONArray(); for (it in items) arr.put(it.toJson()); put("items", arr)
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Entry {
            // A missing id gets a fresh random UUID on each load, missing text fields become empty
            // strings, and a missing folder flag becomes false.
            val e = Entry(
                o.optString("id", UUID.randomUUID().toString()),
                o.optBoolean("folder"), o.optString("label"),
                o.optString("pkg"), o.optString("cls"))
            o.optJSONArray("items")?.let { arr ->
                for (i in 0 until arr.length()) e.items.add(fromJson(arr.getJSONObject(i)))
            }
            return e
        }
        fun app(a: AppInfo) = Entry(UUID.randomUUID().toString(), false, a.label, a.pkg, a.cls)
        fun newFolder(name: String) = Entry(UUID.randomUUID().toString(), true, name)
        /// The Powers entry, marked by its special package name.
        fun powers() = Entry(UUID.randomUUID().toString(), false, "Powers", "hover80.powers", "")
    }
}
