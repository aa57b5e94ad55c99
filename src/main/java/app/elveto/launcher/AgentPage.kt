/*
 * One agent on the laptop: its face (a tap changes it, to a ready face or a photo of the user's),
 * its state, a field that gives it a task, and the feed of its newest chat. The feed is polled with
 * Army.feed from the last cursor, held open on the laptop while the agent works; a question shows
 * its options as buttons (Army.choose) and a field for a free answer (Army.reply), and either one
 * polls on. [after] runs when the page closes, so the agents list can refresh.
 */
package app.elveto.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout

/** An agent's page: face, task and feed. */
internal class AgentPage(home: HomeActivity, private val agent: Army.Agent, private val after: () -> Unit) : PowerPage(home, agent.name) {
    private val said = text("", 12.5f, Skin.c(0xFFB8FFE0.toInt()))
    private val look = face(agent.name, 64f)
    private val state = text(Army.stateWord(agent.state), 13.5f, Skin.c(0xF2FFFFFF.toInt()))
    private val feed = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    private val answer = input("Your answer", "Answer")
    private val answering = LinearLayout(home).apply {
        orientation = LinearLayout.VERTICAL; visibility = View.GONE
        addView(answer, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        addView(pills(pill("Answer") { val t = answer.text.toString(); if (t.isNotBlank()) send { Army.reply(home, it, t); answer.post { answer.setText("") } } }))
    }
    /** The chat shown, the cursor past what is shown, and a count that retires older polls. */
    private var key = ""
    private var cursor = ""
    private var round = 0

    init {
        body.addView(LinearLayout(home).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(look.apply { contentDescription = "Face"; setOnClickListener { faces() } }, LinearLayout.LayoutParams(px(64f), px(64f)))
            addView(LinearLayout(home).apply {
                orientation = LinearLayout.VERTICAL; setPadding(px(12f), 0, 0, 0)
                addView(state)
                addView(text(if (agent.takesTasks) agent.kind else "Doesn't take tasks", 10.5f, Skin.c(0x99FFE3F3.toInt())))
            })
        })
        body.addView(said)
        if (agent.takesTasks) {
            val task = input("What should ${agent.name} do?", "Task")
            body.addView(task, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
            body.addView(pills(pill("Give task") {
                val t = task.text.toString()
                if (t.isBlank()) return@pill
                said.text = "Sending…"
                home.army({ Army.task(home, agent.name, t) }, { said.text = it }) { k ->
                    task.setText("")
                    if (k.isEmpty()) said.text = "Queued: its chats are all busy. It starts when one frees up."
                    else { said.text = "Sent."; follow(k) }
                }
            }))
        }
        body.addView(feed)
        body.addView(answering)
        agent.top?.let { follow(it.key) }
    }

    override fun closed() = after()

    /** Shows chat [k]'s feed from the start. */
    private fun follow(k: String) {
        key = k; cursor = ""
        feed.removeAllViews()
        poll(0)
    }

    /** One poll; while the agent works, the next one waits on the laptop for news. */
    private fun poll(waitS: Int) {
        val mine = ++round; val k = key
        home.army({ Army.feed(home, k, cursor, waitS) }, { said.text = it }) { f ->
            if (mine != round || parent == null) return@army
            cursor = f.cursor
            state.text = Army.stateWord(f.state)
            f.events.forEach { show(it) }
            answering.visibility = if (f.state == "needs_you") View.VISIBLE else View.GONE
            if (f.state == "working" || f.state == "starting") poll(25)
        }
    }

    private fun show(e: Army.Event) {
        val mine = e.kind == "user"
        feed.addView(box().apply {
            addView(text(if (mine) "You" else agent.name, 10.5f, Skin.c(0xFFFF8AC6.toInt())))
            addView(text(e.text, 13.5f, Skin.c(if (mine) 0xB3FFE3F3.toInt() else 0xF2FFFFFF.toInt())))
            if (e.options.isNotEmpty()) addView(pills(*e.options.map { (id, label) -> pill(label) { send { Army.choose(home, it, id) } } }.toTypedArray()))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
    }

    /** Answers the shown chat with [job], then polls on. */
    private fun send(job: (String) -> Unit) {
        val k = key
        home.army({ job(k) }, { said.text = it }) { said.text = ""; poll(0) }
    }

    /** The ready faces to pick from, or a photo. */
    private fun faces() {
        val grid = GridLayout(home).apply { columnCount = 4; setPadding(px(12f), px(12f), px(12f), px(12f)) }
        lateinit var d: AlertDialog
        (1..AgentLook.FACES).forEach { i ->
            grid.addView(ImageView(home).apply {
                setImageBitmap(AgentLook.readyFace(home, i)); scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = "Face $i"
                setOnClickListener { AgentLook.useReady(home, agent.name, i); look.setImageBitmap(AgentLook.face(home, agent.name)); d.dismiss() }
            }, GridLayout.LayoutParams().apply { width = px(56f); height = px(56f); setMargins(px(4f), px(4f), px(4f), px(4f)) })
        }
        d = AlertDialog.Builder(home).setTitle("${agent.name}'s face").setView(grid)
            .setNeutralButton("From your photos") { _, _ ->
                home.pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")) { code, data ->
                    val uri = data?.data
                    if (code == Activity.RESULT_OK && uri != null) home.army({ AgentLook.useOwn(home, agent.name, uri) }, { said.text = it }) { ok ->
                        if (ok) look.setImageBitmap(AgentLook.face(home, agent.name)) else said.text = "I couldn't read that picture."
                    }
                }
            }.setNegativeButton("Cancel", null).show()
    }
}
