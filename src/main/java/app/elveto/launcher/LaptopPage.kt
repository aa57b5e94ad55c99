/*
 * The Laptop page. Unpaired, it pairs from a pasted hover80army link or from an address, port and
 * code, then says hello to learn the laptop's name. Paired, it shows the laptop's battery, volume
 * and lock state with buttons for them (sleep, restart and shutdown after a confirm), the
 * screenshot viewer, the agents with their faces and states (one opens its AgentPage), stop all,
 * and the files: send picked ones, and download the ones the laptop sent, with progress. Files
 * taken from Army stay in [inbox] until downloaded, since Army forgets them once taken.
 */
package app.elveto.launcher

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

/** The laptop link: pairing, the laptop itself, its agents and files. */
internal class LaptopPage(home: HomeActivity) : PowerPage(home, "Laptop") {
    /** What the last call said. */
    private val said = text("", 12.5f, Skin.c(0xFFB8FFE0.toInt()))
    /**
     * Holds either the pairing form or the paired view; fill empties it and rebuilds it, so
     * anything added here has to be re-added on every rebuild.
     */
    private val top = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The form is chosen by Army.paired at call time. It is called from init, after hello and
     * after Unpair, so the page switches forms without reopening.
     */
    private fun fill() {
        top.removeAllViews()
        if (Army.paired(home)) paired() else pairing()
    }

    private fun say(t: String) { said.text = t }

    private fun pairing() {
        top.addView(text("Open the pairing link the laptop shows on this phone, or paste it here. " +
            "Or type the laptop's address and the code it shows.", 12.5f, Skin.c(0xB3FFE3F3.toInt())))
        val link = input("hover80army://…", "Pairing link")
        top.addView(link, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        top.addView(pills(pill("Pair") {
            // Only when Army.pairFrom accepts the link does hello run to learn the laptop's name.
            if (Army.pairFrom(home, link.text.toString())) hello() else say("That isn't a pairing link.")
        }))
        val host = input("Address", "Address")
        // The field starts at Army.port(home), so pairing by address uses that port unless it is
        // edited.
        val port = input("Port", "Port").apply { inputType = InputType.TYPE_CLASS_NUMBER; setText("${Army.port(home)}") }
        val code = input("Code", "Code")
        listOf(host, port, code).forEach { top.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) }) }
        top.addView(pills(pill("Pair by address") {
            // toIntOrNull turns an empty or non-numeric port into null, which the check below
            // treats like a blank address or code, so Army.pair never runs without all three.
            val p = port.text.toString().toIntOrNull()
            if (host.text.isBlank() || code.text.isBlank() || p == null) say("Fill in the address, port and code.")
            else { Army.pair(home, host.text.toString(), p, code.text.toString()); hello() }
        }))
    }

    private fun hello() {
        say("Saying hello…")
        // greet turns its own failures into a line, so the then branch usually gets the text
        // whether hello worked or not. The following fill shows the paired view only if greet
        // didn't unpair on "bad token".
        home.army({ greet(home) }, ::say) { say(it); fill() }
    }

    private val state = text("…", 13.5f, Skin.c(0xF2FFFFFF.toInt()))
    /**
     * The last state shown. The Mute pill reads its muted flag to choose mute or unmute; while it
     * is null, the pill sends "mute".
     */
    private var laptop: Army.Laptop? = null
    private val agents = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    private val usage = text("", 10.5f, Skin.c(0x99FFE3F3.toInt()))
    private val files = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }

    /**
     * This init comes after state, agents, usage and files because property initializers and init
     * blocks run in declaration order; fill reaches paired(), which uses them, so moving it above
     * them would meet unset views.
     */
    init {
        body.addView(said)
        body.addView(top)
        fill()
    }

    private fun paired() {
        top.addView(box().apply {
            addView(text(Army.laptopName(home).ifEmpty { "Your laptop" }, 15f, Skin.c(0xFFFF8AC6.toInt()), home.fonts.hour))
            addView(text("${Army.host(home)}:${Army.port(home)}", 10.5f, Skin.c(0x99FFE3F3.toInt())))
            // state is made once; after an unpair and a new pairing it still sits in the old box.
            addView(state.apply { (parent as? ViewGroup)?.removeView(this) })
            // The volume pills send a step of -10 or +10 in the action's JSON body.
            addView(pills(pill("Lock") { act("lock") }, pill("Mute") { act(if (laptop?.muted == true) "unmute" else "mute") },
                pill("Volume −") { act("volume", JSONObject().put("step", -10)) }, pill("Volume +") { act("volume", JSONObject().put("step", 10)) }))
            addView(pills(pill("Screen") { home.showLaptopScreens() }, pill("Sleep") { confirm("sleep", "Put the laptop to sleep?") },
                pill("Restart") { confirm("restart", "Restart the laptop?") }, pill("Shut down") { confirm("shutdown", "Shut the laptop down?") }))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })

        top.addView(heading("Agents"))
        top.addView(usage)
        top.addView(agents)
        // After the confirm, Army.stopAll's result is shown as the count of stopped chats, then
        // the agent list reloads.
        top.addView(pills(pill("Stop all") {
            AlertDialog.Builder(home).setMessage("Stop every agent's chat on the laptop?")
                .setPositiveButton("Stop all") { _, _ -> home.army({ Army.stopAll(home) }, ::say) { say("Stopped $it chats."); loadAgents() } }
                .setNegativeButton("Cancel", null).show()
        }))

        top.addView(heading("Files"))
        top.addView(pills(pill("Send a file") { send() }))
        top.addView(files)
        // Unpair drops the pairing and rebuilds top into the pairing form; the shared inbox is not
        // cleared.
        top.addView(pills(pill("Unpair") { Army.unpair(home); say("Unpaired."); fill() }).apply { setPadding(0, px(20f), 0, 0) })

        // The state line keeps its "…" until the laptop answers this request.
        show(null)
        loadAgents()
        // Army forgets files once taken, so they are merged into inbox here, skipping ids already
        // there; reopening the page doesn't list a file twice.
        home.army({ Army.takeFiles(home) }, ::say) { inbox.addAll(it.filter { f -> inbox.none { i -> i.id == f.id } }); listFiles() }
    }

    private fun heading(t: String) = text(t, 15f, Skin.c(0xFFFF8AC6.toInt()), home.fonts.hour).apply { setPadding(0, px(18f), 0, px(2f)) }

    /** Shows the laptop's state, or asks for it when [l] is null. */
    private fun show(l: Army.Laptop?) {
        // With null, it fetches Army.laptop on a worker thread and calls itself again with the
        // answer.
        if (l == null) { home.army({ Army.laptop(home) }, ::say) { show(it) }; return }
        laptop = l
        // For example, battery 80, charging, volume 40, not muted and locked give "Battery 80%,
        // charging  ·  Volume 40%  ·  Locked"; a negative battery shows "Plugged in".
        state.text = listOf(if (l.battery >= 0) "Battery ${l.battery}%" + (if (l.charging) ", charging" else "") else "Plugged in",
            if (l.muted) "Muted" else "Volume ${l.volume}%", if (l.locked) "Locked" else "Unlocked").joinToString("  ·  ")
    }

    /**
     * Army.laptop runs in the same worker job right after the action, so the state line shows the
     * laptop as it is after the change.
     */
    private fun act(action: String, body: JSONObject = JSONObject()) =
        home.army({ Army.act(home, action, body); Army.laptop(home) }, ::say) { say("Done."); show(it) }

    private fun confirm(action: String, q: String) {
        AlertDialog.Builder(home).setMessage(q).setPositiveButton("Yes") { _, _ -> act(action) }.setNegativeButton("Cancel", null).show()
    }

    /**
     * The explicit Unit type is needed because the body refers to loadAgents itself. The result is
     * the agent list paired with a usage value that may be null, which leaves the usage line
     * empty.
     */
    private fun loadAgents(): Unit = home.army({ Army.agents(home) }, ::say) { (list, u) ->
        agents.removeAllViews()
        // A negative percentage shows as "?", e.g. session -1 gives "session ? (resets …)".
        usage.text = u?.let { "Usage: session ${if (it.sessionPct >= 0) "${it.sessionPct}%" else "?"} (resets ${it.sessionResets})" +
            ", week ${if (it.weekPct >= 0) "${it.weekPct}%" else "?"} (resets ${it.weekResets})" } ?: ""
        if (list.isEmpty()) agents.addView(text("No agents open on the laptop.", 14f, Skin.c(0xFFB8FFE0.toInt())))
        list.forEach { a ->
            agents.addView(box().apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(face(a.name, 40f), LinearLayout.LayoutParams(px(40f), px(40f)))
                addView(LinearLayout(home).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(px(10f), 0, 0, 0)
                    addView(text(a.name, 14f, Skin.c(0xF2FFFFFF.toInt())))
                    // The state word is followed by the top entry's summary, or its task when the
                    // summary is empty.
                    addView(text(Army.stateWord(a.state) + (a.top?.let { "  ·  " + it.summary.ifEmpty { it.task } } ?: ""),
                        10.5f, Skin.c(0x99FFE3F3.toInt())).apply { maxLines = 2 })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                contentDescription = a.name
                // loadAgents goes to the AgentPage as its callback, so the list here can be
                // redrawn from there.
                setOnClickListener { AgentPage(home, a) { loadAgents() }.open() }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
        }
    }

    private fun send() {
        home.pickUris(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")) { uris ->
            say("Sending…")
            // One line per file comes back through say, replacing "Sending…".
            home.sendToLaptop(uris, ::say)
        }
    }

    private fun listFiles() {
        files.removeAllViews()
        if (inbox.isEmpty()) files.addView(text("Nothing from the laptop yet.", 14f, Skin.c(0xFFB8FFE0.toInt())).apply { setPadding(0, px(8f), 0, 0) })
        inbox.forEach { f ->
            val status = text((if (f.size >= 0) Cleaner.size(f.size) + "  ·  " else "") + "from ${f.from}", 10.5f, Skin.c(0x99FFE3F3.toInt()))
            // lateinit lets the click lambda refer to the pill it belongs to.
            lateinit var get: android.widget.TextView
            get = pill("Download") {
                // The pill stays disabled while the download runs so the same file isn't fetched
                // twice; the failure branch enables it again.
                get.isEnabled = false
                home.army({
                    // The progress callback runs on the worker thread, so it posts to the main
                    // thread. With size 2000 and n 500 it shows 25%; a size of 0 or less shows the
                    // byte count instead.
                    Army.download(home, f.id, f.name, f.size, f.sha256) { n ->
                        home.runOnUiThread { status.text = "Downloading " + if (f.size > 0) "${n * 100 / f.size}%" else Cleaner.size(n) }
                    }
                }, { status.text = it; get.isEnabled = true }) { uri ->
                    inbox.remove(f)
                    status.text = "Saved in Download/Hover80"
                    get.text = "Open"
                    get.isEnabled = true
                    // The same pill now opens the saved file.
                    get.setOnClickListener { open(uri, f.name) }
                }
            }
            files.addView(box().apply {
                addView(text(f.name, 13.5f, Skin.c(0xF2FFFFFF.toInt())))
                if (f.text.isNotEmpty()) addView(text(f.text, 12f, Skin.c(0xB3FFE3F3.toInt())))
                addView(status)
                addView(pills(get))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
        }
    }

    private fun open(uri: Uri, name: String) = try {
        // The read grant lets the chosen app read the uri, and the type comes from the file name;
        // when no app takes it, startActivity throws and the toast shows.
        home.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, Army.mimeOf(name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) { Toast.makeText(home, "No app can open this file.", Toast.LENGTH_SHORT).show() }

    /**
     * Being in the companion, inbox outlives each page and is shared by every LaptopPage; the code
     * shown changes it only on the main thread.
     */
    companion object {
        /** Files the laptop sent, taken from Army and not downloaded yet. */
        val inbox = mutableListOf<Army.InFile>()
    }
}

/** A text field in the pages' glass style. */
internal fun PowerPage.input(hint: String, desc: String) = EditText(home).apply {
    this.hint = hint; contentDescription = desc; setTextColor(0xffffffff.toInt()); setHintTextColor(0x66ffffff)
    // The size is set in pixels, scaled by unit like the padding.
    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 14f * unit); setPadding(px(12f), px(10f), px(12f), px(10f))
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    background = GradientDrawable().apply { cornerRadius = 14f * unit; setColor(Skin.c(0x1AFFFFFF)); setStroke(px(1f), Skin.c(0x33ff8ac6)) }
}

/** A row of pills. */
internal fun PowerPage.pills(vararg p: View) = LinearLayout(home).apply {
    setPadding(0, px(8f), 0, 0)
    // The first pill has no left margin; each later one sits 6 units from the one before.
    p.forEachIndexed { i, v -> addView(v, LinearLayout.LayoutParams(-2, -2).apply { if (i > 0) leftMargin = px(6f) }) }
}

/** An agent's face from AgentLook, round, [size] units across. */
internal fun PowerPage.face(name: String, size: Float) = ImageView(home).apply {
    // clipToOutline with the oval background crops the face round.
    scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Skin.c(0x33FFFFFF)) }
    setImageBitmap(AgentLook.face(home, name))
}
