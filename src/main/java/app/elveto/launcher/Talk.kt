/*
 * Joins the chat assistant to the home screen: her card on the home page, the chat sheet
 * (AiSheet), one turn of talk (Heart, Bond and Taste hear it, Brain answers, Voice speaks), and
 * the work behind HomeActivity's AiHost members. Brain calls the host from its worker thread, so
 * anything that touches views or starts activities goes through onMain, which waits for the main
 * thread's answer; Brain's Listener calls are posted to the main thread the same way.
 */
package app.elveto.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

/** Her card on the home page (its taps are joined in Days); and the panel width she may have changed. */
fun HomeActivity.joinChat() {
    val still = runCatching { assets.open(Skin.asset("face/still.jpg")).use { BitmapFactory.decodeStream(it) } }.getOrNull()
    val card = LilithCard(this, fonts, still, unit) { store.aiName }
    card.contentDescription = "Chat with ${store.aiName}"
    lilith = card
    days.joinCard(card)
    root.addView(card, root.indexOfChild(fx), cardParams())
}

/** Her card's place: across from the rail, at the top. */
fun HomeActivity.cardParams() = FrameLayout.LayoutParams((172 * unit).toInt(), WRAP_CONTENT,
    Gravity.TOP or if (store.side == 0) Gravity.END else Gravity.START).apply {
    topMargin = (48 * unit).toInt(); marginStart = (8 * unit).toInt(); marginEnd = (8 * unit).toInt()
}

/** The chat sheet, made once and kept with its messages. */
fun HomeActivity.sheet(): AiSheet = chat ?: AiSheet(this, fonts, unit, { sendChat(it, null) },
    { pickPhoto() }, { listen() }).also {
    chat = it
    root.addView(it, root.indexOfChild(fx), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
}

/** Opens the chat over the home screen; back closes it. */
fun HomeActivity.showChat() {
    val s = sheet()
    if (s.isOpen) return
    val back: () -> Boolean = { s.close(); true }
    backs.add(back)
    s.onClosed = { backs.remove(back) }
    days.hush()
    s.open()
}

/**
 * One turn: Heart, Bond and Taste hear the user first, then Brain answers on its worker; its
 * Listener calls come back to the main thread as status lines, her bubble (spoken and heard by
 * Heart), an error line, and the end of the typing dots.
 */
fun HomeActivity.sendChat(text: String, image: Bitmap?) {
    val s = sheet()
    if (brain.busy) { s.input.setText(text); s.note(if (image == null) "One moment, I'm still answering." else "One moment, I'm still answering. The photo was not sent; pick it again after my answer."); return }
    voice.stop()
    s.mine(text, image)
    Heart.talked(this); Heart.heard(this, "User", text); Bond.talked(this)
    Taste.heard(this, text)?.let { s.her(it) }
    if (image == null && days.answer(text)) return
    s.typing(true); lilith?.status = "typing…"
    brain.send(text, image, object : Brain.Listener {
        override fun action(text: String) = runOnUiThread { s.note(text) }
        override fun reply(text: String) = runOnUiThread {
            s.her(text); voice.speak(text)
            Heart.heard(this@sendChat, store.aiName, text)
            Heart.maybeDigest(this@sendChat, store, 6)
        }
        override fun failed(text: String) = runOnUiThread { s.error(text) }
        override fun done() = runOnUiThread {
            s.typing(false); s.head(); days.card()
        }
    })
}

/** Photo: a picked picture goes to her with whatever is in the field. */
private fun HomeActivity.pickPhoto() {
    pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)) { code, data ->
        val uri = data?.data
        if (code != android.app.Activity.RESULT_OK || uri == null) return@pick
        val s = sheet()
        val pic = picture(uri) ?: run { s.error("That photo could not be opened."); return@pick }
        val text = s.input.text.toString().trim()
        s.input.setText("")
        sendChat(text, pic)
    }
}

/** The picture at [uri], shrunk to about 1280 px on its long side. */
private fun HomeActivity.picture(uri: Uri): Bitmap? = runCatching {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
    var n = 1
    while (maxOf(o.outWidth, o.outHeight) / n > 2560) n *= 2
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = n }) }
        ?.let { b -> val big = maxOf(b.width, b.height); if (big <= 1280) b else Bitmap.createScaledBitmap(b, b.width * 1280 / big, b.height * 1280 / big, true) }
}.getOrNull()

/** Mic: the phone's speech recognition fills the field. */
private fun HomeActivity.listen() {
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Talk to ${store.aiName}")
    pick(i) { code, data ->
        val said = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (code == android.app.Activity.RESULT_OK && !said.isNullOrBlank()) sheet().input.apply { setText(said); setSelection(said.length) }
    }
}

// ---- AiHost's work -------------------------------------------------------------------

/** Runs [f] on the main thread and waits for what it returns. */
fun <T> HomeActivity.onMain(f: () -> T): T {
    if (Looper.myLooper() == Looper.getMainLooper()) return f()
    val task = FutureTask(Callable { f() })
    runOnUiThread(task)
    return try { task.get() } catch (e: ExecutionException) { throw e.cause ?: e }
}

/** Starts [i]; false when no app takes it. */
fun HomeActivity.startOutside(i: Intent): Boolean = onMain {
    try { startActivity(i); true } catch (e: ActivityNotFoundException) { false } catch (e: SecurityException) { false }
}

/** Installed apps for a name: exact label first, then labels that start with it, then any match. */
fun HomeActivity.appsNamed(q: String): List<AppInfo> {
    val w = q.trim().lowercase()
    if (w.isEmpty()) return emptyList()
    val all = apps.all
    return (all.filter { it.label.lowercase() == w } + all.filter { it.label.lowercase().startsWith(w) } +
        all.filter { it.label.lowercase().contains(w) || it.pkg.lowercase().contains(w) }).distinct()
}

/**
 * Cleaner's scan of shared storage in words, its cleanup card shown in the chat; without file
 * access, the page to allow it opens.
 */
fun HomeActivity.storageReport(): String {
    if (!Cleaner.allowed(this)) {
        if (Build.VERSION.SDK_INT >= 30)
            startOutside(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", packageName, null)))
        else onMain { ask(android.Manifest.permission.READ_EXTERNAL_STORAGE) {} }
        return "Looking through the files needs All files access, which is off. The phone is showing where to allow it; after the user allows it, they can ask again."
    }
    val r = Cleaner.scan {}
    onMain { sheet().extra(cleanCard(r)) }
    return Cleaner.summary(r) + " The cleanup card with these files is shown in the chat."
}

/** The cached forecast in a few words, or "" when none is cached. */
fun HomeActivity.weatherText(): String = Forecast.line(store).let { if (it.isEmpty()) "" else "$it in ${store.city}" }

/** Fb.search for her, its card shown in the chat. */
fun HomeActivity.fbSearch(query: String, where: String, group: String): String {
    val r = Fb.search(this, query, where, group)
    if (r.error.isNotEmpty()) return "Facebook search did not work: ${r.error} Tell the user plainly."
    onMain { sheet().extra(Fb.card(this, unit, r) { url -> startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) }
    return r.text.ifEmpty { r.items.joinToString("\n") { it.text + " " + it.url }.ifEmpty { "Nothing was found." } }
}

/** The launcher actions Brain sends; a failure starts with "!". */
fun HomeActivity.launcherDo(action: String, value: String): String {
    fun app(): AppInfo? = appsNamed(value).firstOrNull()
    return when (action) {
        "pin_app" -> app()?.let { a ->
            if (onMain { pin(a) }) "Pinned ${a.label} to the home screen." else "!The home screen already holds $MAX_PINS apps. Unpin one first."
        } ?: "!No app called \"$value\"."
        "unpin_app" -> app()?.let { a ->
            if (!isPinned(a)) "!${a.label} is not on the home screen." else { onMain { unpin(a) }; "Took ${a.label} off the home screen." }
        } ?: "!No app called \"$value\"."
        "add_favorite", "remove_favorite" -> app()?.let { a ->
            val on = action == "add_favorite"
            if ((a.pkg in store.favorites) == on) "!${a.label} is already ${if (on) "a favorite" else "not a favorite"}."
            else { onMain { favorite(a, on) }; if (on) "Added ${a.label} to favorites." else "Took ${a.label} out of favorites." }
        } ?: "!No app called \"$value\"."
        "wallpaper" -> when (value) {
            "phone" -> if (store.wallPic.isEmpty()) "!No photo is picked for the wallpaper yet. The user picks one in Settings."
                else { store.wallMode = 2; onMain { showWall() }; "The wallpaper is the user's own photo now." }
            "demon_lady", "demon_girl" -> { store.wallMode = 3; onMain { showWall() }; "${Skin.cur.name}'s wallpaper is back." }
            else -> "!Unknown wallpaper \"$value\"."
        }
        "app_list_style" -> when (value) {
            "sections", "a_to_z" -> { store.smartSections = value == "sections"; onMain { refreshDrawer() }
                if (value == "sections") "The app list is sorted into sections." else "The app list is one A to Z list." }
            else -> "!Unknown list style \"$value\"."
        }
        "panel_width" -> when (val p = listOf("narrow", "medium", "wide").indexOf(value)) {
            -1 -> "!Unknown panel width \"$value\"."
            else -> { store.panel = p; onMain { backdrop.frac = panelFrac(p) }; "The panel is $value now." }
        }
        "sort_apps_with_ai" -> sortApps()
        "open_app_list" -> { onMain { chat?.close(); openDrawer() }; "Opened the app list." }
        "open_settings" -> { onMain { chat?.close(); openSettings() }; "Opened the launcher's settings." }
        "army_said" -> {
            val agent = value.substringBefore('\u0001'); val said = value.substringAfter('\u0001')
            brain.herLine("$agent answered: $said")
            onMain { sheet().extra(agentLine(agent, said)) }
            "Shown."
        }
        "army_photo" -> {
            val pic = BitmapFactory.decodeFile(value) ?: return "!The screenshot could not be read."
            onMain { sheet().extra(ImageView(this).apply { setImageBitmap(pic); adjustViewBounds = true
                setOnClickListener { showLaptopScreens(value) } }) }
            "Shown."
        }
        "army_close" -> {
            onMain { sheet().choice("Close $value" to { laptop("Closed $value.") { Army.closeApp(this, value, false) } },
                "Cancel" to { sheet().note("Left $value open.") }) }
            "Asked the user to confirm."
        }
        "army_confirm" -> {
            onMain { sheet().choice("Yes, ${value.replaceFirstChar { it.uppercase() }}" to { laptop("Laptop: $value.") { Army.act(this, value) } },
                "Cancel" to { sheet().note("Nothing was done.") }) }
            "Asked the user to confirm."
        }
        else -> "!Unknown launcher action \"$action\"."
    }
}

/** Runs a confirmed laptop command off the main thread and says how it went. */
private fun HomeActivity.laptop(done: String, f: () -> Unit) = thread {
    val said = try { f(); done } catch (e: Army.Fail) { "!" + e.message }
    runOnUiThread { if (said.startsWith("!")) sheet().error(said.substring(1)) else sheet().note(said) }
}

/** A coding agent's answer: its face and name over the text. */
private fun HomeActivity.agentLine(agent: String, said: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
    setPadding(0, (4 * unit).toInt(), 0, (4 * unit).toInt())
    addView(FaceView(this@agentLine, unit).apply { bmp = AgentLook.face(this@agentLine, agent) },
        LinearLayout.LayoutParams((30 * unit).toInt(), (30 * unit).toInt()))
    addView(TextView(this@agentLine).apply {
        text = "$agent\n$said"; setTextColor(Skin.c(0xFFE9F1FF.toInt())); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 13f * unit)
        setPadding((10 * unit).toInt(), 0, 0, 0)
    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
}

/** Asks the model for each app's section and keeps the answer in store.aiCats. */
private fun HomeActivity.sortApps(): String {
    val list = apps.all
    if (list.isEmpty()) return "!There are no apps to sort."
    val q = "Sort these apps into the sections of a home screen's app list. Section ids: ${Sections.ids.joinToString(", ")}. " +
        "Reply with JSON only: one object from each package to its section id.\n" + list.joinToString("\n") { "${it.pkg} | ${it.label}" }
    val body = JSONObject().put("model", store.aiModel)
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", q)))
    val said = try {
        val r = if (store.aiKey.isEmpty() && ClaudeLink.on(this)) ClaudeLink.chat(this, body)
            else OpenAi.chat(store, body.put("response_format", JSONObject().put("type", "json_object")))
        r.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
    } catch (e: AiFail) { return "!" + e.message } catch (e: ClaudeLink.Fail) { return "!" + e.message
    } catch (e: Exception) { return "!" + OpenAi.why(e) }
    val j = runCatching { JSONObject(said.substring(said.indexOf('{'), said.lastIndexOf('}') + 1)) }.getOrNull()
        ?: return "!The answer could not be read. Try again."
    val cats = list.mapNotNull { a -> j.optString(a.pkg).takeIf { it in Sections.ids }?.let { a.pkg to it } }.toMap()
    store.aiCats = cats; store.smartSections = true
    onMain { refreshDrawer() }
    return "Sorted ${cats.size} apps into sections."
}
