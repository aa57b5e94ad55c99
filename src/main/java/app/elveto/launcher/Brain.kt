/*
 * Runs the launcher's chat assistant. It keeps a shared message history and rebuilds a system
 * prompt from settings and phone state for every request, which it sends with a fixed tool list to
 * ClaudeLink or OpenAi. send starts a worker thread whose turn loop asks the model, stores each
 * reply, runs every requested tool through run and feeds the results back, for up to six rounds,
 * reporting progress through a Listener. Most tools fire intents through AiHost, read contacts,
 * calendar, battery or storage, or forward laptop commands to Army. greeting and reword are
 * one-shot calls that skip both tools and history. The history list is guarded by synchronizing on
 * itself, because the worker and calls like herLine, userLine and reset can touch it from
 * different threads.
 */
package app.elveto.launcher

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** The launcher's assistant: a chat model plus the launcher's powers, as tool calls. */
class Brain(
    private val act: Activity,
    private val store: Store,
    private val apps: Apps,
    private val host: AiHost,
) {
    /**
     * Callbacks for one turn, called on the worker thread that send starts rather than on the main
     * thread, so any UI work inside them must be posted. action may fire many times and reply at
     * most once, and done always comes last, after reply or failed.
     */
    interface Listener {
        /** Something visible happened. */
        fun action(text: String)
        /** Her final words for the bubble. */
        fun reply(text: String)
        /** The turn is over. */
        fun done()
        /** The turn failed; the text says why. */
        fun failed(text: String)
    }

    /**
     * Read-only view of busyFlag for callers deciding whether to start a new turn; send itself
     * does not check it.
     */
    val busy: Boolean get() = busyFlag
    /**
     * Set true by send on the calling thread before the worker starts, and cleared in the worker's
     * finally just before done, so it covers the whole turn even when the turn fails. It is
     * volatile because the two writes happen on different threads.
     */
    @Volatile private var busyFlag = false

    /**
     * Holds the conversation as chat messages: user, assistant with optional tool_calls, and tool
     * results. It is only touched inside synchronized(history), because the worker appends during
     * a turn while herLine, userLine and reset may run elsewhere. The list grows without limit,
     * and window decides what is sent.
     */
    private val history = mutableListOf<JSONObject>()
    /**
     * Used to post work to the main thread for ui, greeting and reword.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Call from any thread; runs f on the main thread and returns its result. */
    private fun <T> ui(f: () -> T): T {
        // On the main thread already, f runs in place, because posting it and then waiting on the
        // latch would block the very looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return f()
        var result: Result<T>? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        // runCatching captures an exception from f so it is rethrown on the waiting thread instead
        // of crashing the main looper, and countDown runs either way.
        main.post { result = runCatching(f); latch.countDown() }
        // Blocks the calling worker until the main thread has run f.
        latch.await()
        // getOrThrow hands back f's value, or rethrows f's exception on this thread.
        return result!!.getOrThrow()
    }

    /**
     * Drops the whole conversation, so the next turn starts with only the system prompt and the
     * new user message.
     */
    fun reset() = synchronized(history) { history.clear() }

    /** Add one of her lines to the history without calling the model. */
    fun herLine(t: String) = synchronized(history) { history.add(JSONObject().put("role", "assistant").put("content", t)) }
    /** And one from the user. */
    fun userLine(t: String) = synchronized(history) { history.add(JSONObject().put("role", "user").put("content", t)) }

    // ---- context -------------------------------------------------------

    private fun persona(): String {
        // Builds the system prompt again on every call, so each model round sees the current time,
        // weather, memories and settings. The parts go in a fixed order: identity, the maker note,
        // style and language rules, tool rules, then the live context blocks, each of which starts
        // on its own line.
        val name = store.aiName
        val sb = StringBuilder()
        // With aiPersona on, the skin's persona text is used and an empty callMe falls back to
        // "master"; otherwise a neutral assistant line is used.
        if (store.aiPersona) {
            sb.append("You are $name, ").append(Skin.cur.persona)
              .append(" The home screen app is called Tallybird Home. Now and then you call the user \"")
              .append(store.callMe.ifEmpty { "master" }).append("\".")
        } else {
            sb.append("You are $name, the assistant built into Tallybird Home, the user's Android home screen. ")
              .append("You are friendly, calm and to the point.")
        }
        // Added in both branches, together with a rule that limits it to questions about who made
        // the assistant or the launcher.
        sb.append(" Tallybird Home is a free gift from Tallybird (tallybird.example), an AI automation company that ")
          .append("builds AI systems that do up to 80% of the repetitive office work, and builds them for free; ")
          .append("the customer pays a monthly plan agreed on a call. Mention this only when the user asks who ")
          .append("made you or the launcher, and never invent other claims about Tallybird.")
        // When callMe is set it is stated here outside the persona branch, so it also reaches the
        // neutral mode.
        if (store.callMe.isNotEmpty()) sb.append(" The user wants to be called \"").append(store.callMe).append("\".")
        sb.append(" Keep replies short, one to three sentences, unless the user asks for more. ")
          .append("Write plain text, no markdown, no lists with symbols.")
        // The language she answers in: the picked one, or the user's own.
        val sl = store.aiLang
        // The value "auto" makes the model mirror the user's language. Any other value is written
        // into the prompt as a language name, so "French" gives "Always reply in French".
        if (sl == "auto") sb.append(" Reply in the same language the user writes in.")
        else sb.append(" Always reply in ").append(sl).append(", even when the user writes in another language, unless they ask you to switch.")
        // The tool rules tell the model to confirm things only from tool results, because the
        // intents the tools prepare leave the final tap to the user.
        sb.append(" You can act on the phone with your tools; use them whenever the user asks for something they can do. ")
          .append("If you are unsure which app the user means, call find_apps first. Only say something is done ")
          .append("when the tool result says so. You prepare messages, calls and calendar events; the user confirms ")
          .append("them in the app that opens. You cannot tap inside other apps, send money, post, or send messages ")
          .append("by yourself. When a tool reports missing permission or access, tell the user in one sentence what ")
          .append("to allow and why.")
        // The time is written with English day and month names whatever the phone's locale, in a
        // 12-hour format, followed by the zone id. This lets the model turn relative times into
        // the YYYY-MM-DDTHH:MM form the tools expect.
        sb.append("\nNow: ").append(SimpleDateFormat("EEEE d MMMM yyyy, h:mm a", Locale.ENGLISH).format(Date()))
          .append(". Time zone: ").append(java.util.TimeZone.getDefault().id).append('.')
        // An empty weather line adds nothing.
        val wx = host.weatherLine()
        if (wx.isNotEmpty()) sb.append(" Weather: ").append(wx).append('.')
        // Each optional brief is wrapped in runCatching, so a brief that throws drops only its own
        // text and the rest of the prompt is still built.
        runCatching { sb.append(Bedtime.brief(act)) }
        // The Life brief is added only when persona mode is on and MyDay.current is null. Its name
        // argument is callMe or "master" with the first letter raised, so "master" becomes
        // "Master".
        if (store.aiPersona && MyDay.current(act) == null)
            runCatching { sb.append(" ").append(Life.brief(store.callMe.ifEmpty { "master" }.replaceFirstChar { it.uppercase() })) }
        if (store.aiPersona) runCatching { sb.append(MyDay.brief(act)) }
        if (store.aiPersona) runCatching { sb.append(Heart.brief(act, store)) }
        // Usage context needs both the watch setting and granted access; if either is missing,
        // both the daily breakdown and the learned rhythm are skipped.
        if (Watch.enabled(act) && Watch.allowed(act)) {
            Watch.brief(act).takeIf { it.isNotEmpty() }?.let {
                sb.append("\nPhone use today, by kind of app: ").append(it)
                  .append(". Mention it only when it helps; call phone_usage for app names and the past week.")
            }
            // A null rhythm adds nothing.
            Watch.rhythm(act)?.let {
                sb.append("\nThe rhythm of the user's days, which you learned by watching: ").append(Watch.describe(it))
                  .append(" Use it to be a caring friend, for example their morning may not be the usual morning.")
            }
        }
        // Empty briefs from Trends and Taste are skipped through takeIf.
        Trends.brief(act).takeIf { it.isNotEmpty() }?.let {
            sb.append("\nThings you can chat about when it fits (you look these up on your own every day): ")
              .append(it).append(" Use web_search for anything newer or more detailed.")
        }
        Taste.brief(act).takeIf { it.isNotEmpty() }?.let {
            sb.append("\nShows, games and things the user loves: ").append(it)
              .append(". Joke about them now and then like a close friend (places, characters, catchphrases).")
        }
        // Heart.recall receives lastSaid, the text of the turn in progress. If it throws, every
        // saved memory is used instead.
        val facts = runCatching { Heart.recall(act, store, lastSaid) }.getOrElse { store.memories }
        // Facts are joined one per line, each starting with "- ".
        if (facts.isNotEmpty()) {
            sb.append("\nThings you know about the user (they told you, or you picked them up from your talks):\n- ")
              .append(facts.joinToString("\n- "))
        }
        return sb.toString()
    }

    // ---- tools ---------------------------------------------------------

    private val tools: JSONArray by lazy {
        // Builds one function tool in the chat-completions tools shape. Each prop is an array of
        // name, JSON type, description and an optional pipe-separated enum, and an empty
        // description is left out. For example, arrayOf("mode", "string", "", "driving|walking")
        // becomes {"type":"string","enum":["driving","walking"]}.
        fun tool(name: String, desc: String, props: Array<Array<String>>, required: List<String> = emptyList()): JSONObject {
            val p = JSONObject()
            for (s in props) {
                val t = JSONObject().put("type", s[1])
                if (s[2].isNotEmpty()) t.put("description", s[2])
                if (s.size > 3) t.put("enum", JSONArray(s[3].split("|")))
                p.put(s[0], t)
            }
            // required lists only the names passed in, and every other property is optional for
            // the model, which is why run reads arguments with opt calls and defaults.
            val params = JSONObject().put("type", "object").put("properties", p)
                .put("required", JSONArray(required))
            return JSONObject().put("type", "function")
                .put("function", JSONObject().put("name", name).put("description", desc).put("parameters", params))
        }
        // Built lazily once per Brain, so the Army and Money checks below run the first time a
        // turn needs the tools. After that, the list does not change for the life of this Brain.
        JSONArray()
            .put(tool("open_app", "Open an installed app by its name.",
                arrayOf(arrayOf("query", "string", "The app's name")), listOf("query")))
            .put(tool("close_app",
                "Help the user close (force stop) an app. Android does not let you close it yourself: this opens the app's App info page, where the user taps Force stop. Tell them to tap Force stop, then OK.",
                arrayOf(arrayOf("query", "string", "The app's name")), listOf("query")))
            .put(tool("find_apps", "List installed apps, optionally only one section or those whose name contains a word.",
                arrayOf(arrayOf("query", "string", "Word in the app name, may be empty"),
                        arrayOf("section", "string", "Section id", "any|social|money|games|shop|media|music|work|web|system|other"))))
            .put(tool("set_alarm", "Set an alarm in the clock app. If the user did not say whether it repeats (and did not say today, tonight or tomorrow), first ask: just once, every day, or which days, and only call this after they answer. Call it once per alarm: never again for an alarm you already set.",
                arrayOf(arrayOf("hour", "integer", "0 to 23"),
                        arrayOf("minute", "integer", "0 to 59"),
                        arrayOf("label", "string", "Optional name"),
                        arrayOf("days", "string", "Optional repeat days, comma separated: mon,tue,wed,thu,fri,sat,sun")),
                listOf("hour", "minute")))
            .put(tool("set_timer", "Start a countdown timer.",
                arrayOf(arrayOf("seconds", "integer", "Length in seconds"), arrayOf("label", "string", "Optional name")),
                listOf("seconds")))
            .put(tool("set_reminder", "Save a reminder: you will message the user yourself at that time. Use this whenever they say remind me. If they gave no time, ask when first.",
                arrayOf(arrayOf("text", "string", "What to remind them about, in a few words"),
                        arrayOf("when", "string", "Local time as YYYY-MM-DDTHH:MM")),
                listOf("text", "when")))
            .put(tool("add_event", "Open the calendar with a new event filled in, for the user to save. For remind me requests use set_reminder instead.",
                arrayOf(arrayOf("title", "string", ""),
                        arrayOf("start", "string", "Local start as YYYY-MM-DDTHH:MM"),
                        arrayOf("end", "string", "Optional local end as YYYY-MM-DDTHH:MM"),
                        arrayOf("all_day", "boolean", ""),
                        arrayOf("location", "string", ""),
                        arrayOf("notes", "string", "")), listOf("title", "start")))
            .put(tool("get_calendar", "Read the user's upcoming calendar events.",
                arrayOf(arrayOf("days", "integer", "How many days ahead, 1 to 31")), listOf("days")))
            .put(tool("navigate", "Open Google Maps with directions.",
                arrayOf(arrayOf("destination", "string", ""),
                        arrayOf("mode", "string", "", "driving|walking|transit|two_wheeler")),
                listOf("destination")))
            .put(tool("search", "Search inside an app or on the web.",
                arrayOf(arrayOf("query", "string", ""),
                        arrayOf("where", "string", "", "google|youtube|youtube_music|spotify|shopee|lazada|tiktok|facebook|play_store|maps")),
                listOf("query", "where")))
            .put(tool("flashlight", "Turn the flashlight on or off.",
                arrayOf(arrayOf("on", "boolean", "")), listOf("on")))
            .put(tool("open_settings", "Open a page of the phone's settings.",
                arrayOf(arrayOf("page", "string", "", "wifi|bluetooth|mobile_data|hotspot|airplane|battery|storage|display|sound|apps|notifications|location|date_time|language|usage_access|default_apps|all")),
                listOf("page")))
            .put(tool("message_contact", "Prepare a message for the user to send.",
                arrayOf(arrayOf("name", "string", "Contact name or phone number"),
                        arrayOf("text", "string", "The message"),
                        arrayOf("app", "string", "Which app, default sms", "sms|messenger|whatsapp|viber|telegram")),
                listOf("name", "text")))
            .put(tool("call_contact", "Open the dialer with a contact's number ready to call.",
                arrayOf(arrayOf("name", "string", "Contact name or phone number")), listOf("name")))
            .put(tool("launcher", "Change Tallybird Home itself.",
                arrayOf(arrayOf("action", "string", "", "pin_app|unpin_app|add_favorite|remove_favorite|wallpaper|app_list_style|panel_width|sort_apps_with_ai|open_app_list|open_settings"),
                        arrayOf("value", "string", "pin_app, unpin_app, add_favorite and remove_favorite: the app name. wallpaper: demon_lady, demon_girl or phone. app_list_style: sections or a_to_z. panel_width: narrow, medium or wide.")),
                listOf("action")))
            .put(tool("read_clipboard", "Read the text the user last copied.", emptyArray()))
            .put(tool("remember", "Save a fact the user wants you to remember.",
                arrayOf(arrayOf("fact", "string", "")), listOf("fact")))
            .put(tool("add_love", "Add something the user loves (a show, anime, game, artist, food, sport, hobby) to the Things you love list in Settings. Call it whenever they say they love, like, enjoy, play or are a fan of something specific, without asking.",
                arrayOf(arrayOf("thing", "string", "Its short name, for example GTA, Dragon Ball, Taylor Swift")),
                listOf("thing")))
            .put(tool("forget", "Delete saved facts that contain these words.",
                arrayOf(arrayOf("words", "string", "")), listOf("words")))
            .put(tool("check_storage", "Look through all the phone's files: what uses space, the biggest files, junk, trash, app installers, duplicates and old downloads. Shows the user a cleanup card where they tick files and delete them. Use it for full storage, cleaning, big files or what is safe to delete.", emptyArray()))
            .put(tool("web_search", "Search the internet for current information: news, trending topics, games like GTA 6, events, new places, opening hours, prices. Returns a short summary.",
                arrayOf(arrayOf("query", "string", "What to look up, with the town or country when it matters")), listOf("query")))
            .put(tool("nearby_places", "Places near the user from the map: coffee shops, bars, pickleball and other courts, gyms, parks, malls, cinemas, museums.",
                arrayOf(arrayOf("kind", "string", "Optional, for example coffee, bar, pickleball, gym, park"))))
            .put(tool("phone_usage", "How long the user used their phone today, the most used apps, time by kind of app and their usual day. Use it for screen time, phone habits or which app they use most.", emptyArray()))
            .put(tool("phone_health", "Check storage, battery and memory, the biggest apps and apps not used for a month.", emptyArray()))
            .also { if (Army.available(act) && Army.paired(act)) {
                // The laptop and agent tools are offered only when Army is available and paired,
                // although run maps their names either way.
                it.put(tool("laptop", "Control the user's own laptop (a Windows PC running DESK CREW): check it, take a screenshot shown in the chat, list its apps and games, open one, close one (the user confirms), lock it, change its volume, or put it to sleep, restart or shut it down. Sleep, restart and shutdown only show confirm buttons; the user must tap one.",
                    arrayOf(arrayOf("action", "string", "", "status|screenshot|apps|open_app|close_app|lock|mute|unmute|volume_up|volume_down|set_volume|sleep|restart|shutdown"),
                        arrayOf("value", "string", "For set_volume: the percent, 0 to 100. For open_app/close_app: the app or game's name as the user said it (e.g. dota). Use these, not the phone's open_app, when the user means the laptop or names a PC game or program.")),
                    listOf("action")))
                // Answers to ask arrive later, outside this turn; armyTool hands them to the host.
                it.put(tool("army", "The user's coding agents in DESK CREW on their laptop. list: every agent and what it is doing. ask: start a new chat with an agent and give it a task (its answer comes back into this chat later by itself). read: an agent's latest reply.",
                    arrayOf(arrayOf("do", "string", "", "list|ask|read"),
                        arrayOf("agent", "string", "The agent's name, e.g. NORTHWIND CODE"),
                        arrayOf("text", "string", "For ask: the task, in the user's words")),
                    listOf("do")))
            } }
            .also { if (Money.available(act)) it.put(tool("facebook_search",
                "Search Facebook with the user's spare account and read the results yourself: Marketplace listings (things for sale or rent, like a pad for rent), public posts, or posts inside a group the user names (like Bugo Rush). Use it whenever they ask you to find or look for something on Facebook, Marketplace or in a Facebook group. It shows the user a card with Open buttons and gives you the results to pick from. It only reads; it cannot post, message or join.",
                arrayOf(arrayOf("query", "string", "What to look for, in the words a person would type, with the town when it matters, e.g. pad for rent Bugo"),
                    arrayOf("where", "string", "", "marketplace|posts|group"),
                    arrayOf("group", "string", "For where=group: the group's name as the user said it")),
                listOf("query", "where"))) }
            .also { if (Money.available(act)) it.put(tool("money_report", "The user's Money Guard ledger for this budget month: what they spent and received, by shop, their spending limit and what is left, money they lent out or borrowed and is still owed, read from their bank's notifications. Use it for any question about their spending, budget, salary, savings or a shop they paid.", emptyArray())) }
    }

    /** The history from the tenth-last user turn on. */
    private fun window(): List<JSONObject> = synchronized(history) {
        // Indices of the user messages, in order.
        val users = history.indices.filter { history[it].optString("role") == "user" }
        // Keeps the tenth-last user message and everything after it. With 12 user turns, users[2]
        // is the third, so the first two turns drop out along with their replies and tool results.
        // Because the window starts on a user message, it never opens on a tool result cut off
        // from its call. With ten or fewer user turns, the whole history is sent.
        val start = if (users.size > 10) users[users.size - 10] else 0
        // toList copies the slice so the caller can iterate after the lock is released, though the
        // message objects themselves are still shared.
        history.subList(start, history.size).toList()
    }

    /**
     * Encodes the photo as JPEG at quality 82 and as Base64 without line breaks, which is the form
     * the data: URL built in turn needs.
     */
    private fun Bitmap.toBase64Jpeg(): String {
        val bos = java.io.ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, 82, bos)
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    // ---- the loop ------------------------------------------------------

    @Volatile private var lastSaid = ""

    // Why Claude did not answer this turn, when OpenAI answered instead.
    @Volatile private var claudeMiss: String? = null
    // Seconds Claude took to answer this turn.
    @Volatile private var claudeSecs = 0
    // The worker thread running the current turn; only its calls to ask update the notes above.
    @Volatile private var turnThread: Thread? = null

    /**
     * Strips markdown the prompt forbids but the model may still write: every "**", and any run of
     * # at the start of a line together with the spaces after it. For example, "## Hi **there**"
     * becomes "Hi there".
     */
    private fun clean(t: String): String =
            t.replace("**", "").replace(Regex("(?m)^#+\\s*"), "").trim()

    /**
     * Asks Claude when ClaudeLink is on. When it fails and an OpenAI key is saved,
     * the failure is noted and OpenAI answers instead.
     */
    private fun ask(body: JSONObject): JSONObject {
        // ClaudeLink is tried first when it is on. claudeSecs adds the whole seconds of each
        // successful call, so a turn with two 12.9 s calls counts 24 and triggers the slow note.
        if (ClaudeLink.on(act)) {
            val own = Thread.currentThread() === turnThread
            val t0 = System.currentTimeMillis()
            try {
                val out = ClaudeLink.chat(act, body)
                if (own) claudeSecs += ((System.currentTimeMillis() - t0) / 1000).toInt()
                return out
            } catch (f: ClaudeLink.Fail) {
                // The failure is recorded with its elapsed seconds, for the note shown at the end
                // of turn.
                if (own) claudeMiss = (f.message ?: "Claude didn't answer.") + " (after ${(System.currentTimeMillis() - t0) / 1000} s)"
                // Without an OpenAi key there is nothing to fall back to, so the failure ends the
                // turn as an AiFail, whose message send passes to failed.
                if (store.aiKey.isEmpty()) throw AiFail(f.message ?: "Claude didn't answer.")
            }
        }
        // Reached when ClaudeLink is off, or after a recorded ClaudeLink failure when a key is
        // saved.
        return OpenAi.chat(store, body)
    }

    /**
     * Starts one assistant turn on a new background thread and returns at once. Errors never
     * escape the thread: an AiFail supplies its own message, anything else is put into words by
     * OpenAi.why, and done follows either way.
     */
    fun send(text: String, image: Bitmap?, l: Listener) {
        // Set before the thread starts, so busy already reads true when send returns.
        busyFlag = true
        // Kept for persona, which passes it to Heart.recall on every round of this turn.
        lastSaid = text
        thread {
            try {
                turn(text, image, l)
            } catch (f: AiFail) {
                // An AiFail message goes to the user as it is; the fallback text is used only when
                // the message is null.
                l.failed(f.message ?: "OpenAI refused the request.")
            } catch (e: Throwable) {
                // Any other throwable, from the network or from parsing the response, is worded by
                // OpenAi.why.
                l.failed(OpenAi.why(e))
            } finally {
                // Cleared before done, so a listener that starts the next turn from done sees busy
                // as false.
                busyFlag = false
                l.done()
            }
        }
    }

    /**
     * The agent loop. The user message joins the history first. Each round then sends the system
     * prompt, the window and the tools, and stores the assistant message. The loop ends on plain
     * text, or runs every tool call and appends one tool message per call id before asking again,
     * for six rounds at most.
     */
    private fun turn(text: String, image: Bitmap?, listener: Listener) {
        val msg = JSONObject().put("role", "user")
        // With a photo, the content becomes a two-part array of text and image_url holding a JPEG
        // data URL, and empty text is replaced by a question about the picture.
        if (image != null) {
            msg.put("content", JSONArray()
                .put(JSONObject().put("type", "text").put("text", text.ifEmpty { "What is in this picture?" }))
                .put(JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/jpeg;base64," + image.toBase64Jpeg()))))
        } else msg.put("content", text)
        synchronized(history) { history.add(msg) }
        // Reset for each turn, so the note after the loop describes only this turn's calls to ask.
        turnThread = Thread.currentThread()
        claudeMiss = null
        claudeSecs = 0

        // Stays false if the rounds run out while the model still wants tools.
        var finished = false
        try {
            // Each round is one model request; six of them bound a model that keeps calling tools.
            for (round in 0 until 6) {
                // persona is rebuilt every round, so the prompt's clock and recalled facts stay fresh
                // even within one turn.
                val messages = JSONArray().put(JSONObject().put("role", "system").put("content", persona()))
                for (m in window()) messages.put(m)
                // The tools go with every round, so the model can chain calls, for example find_apps
                // and then open_app.
                val reqBody = JSONObject().put("model", store.aiModel).put("messages", messages).put("tools", tools)
                val resp = ask(reqBody)
                // Only the first choice is read. A response without choices or a message throws, which
                // ends the turn through send's handlers.
                val msgObj = resp.getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                val calls = msgObj.optJSONArray("tool_calls")
                // isNull is checked first, so a JSON null content becomes an empty string.
                val content = if (msgObj.isNull("content")) "" else msgObj.optString("content")

                // The assistant message is stored in the shape the API expects back. Its content is
                // JSON null when the model only called tools, and tool_calls is kept so the tool
                // messages that follow can point to its ids.
                val keep = JSONObject().put("role", "assistant")
                    .put("content", if (content.isEmpty() && calls != null) JSONObject.NULL else content)
                if (calls != null && calls.length() > 0) keep.put("tool_calls", calls)
                synchronized(history) { history.add(keep) }

                // No tool calls means this is the final answer. clean strips markdown, and an empty
                // answer sends no reply.
                if (calls == null || calls.length() == 0) {
                    val said = clean(content)
                    if (said.isNotEmpty()) listener.reply(said)
                    finished = true
                    break
                }
                // Calls run one after another in the order given, and each result is recorded before
                // the next call starts.
                for (i in 0 until calls.length()) {
                    val call = calls.getJSONObject(i)
                    val fn = call.getJSONObject("function")
                    // Arguments arrive as a JSON string. If they do not parse, the tool runs with an
                    // empty object and falls back on its defaults.
                    val args = try { JSONObject(fn.optString("arguments", "{}")) } catch (e: Exception) { JSONObject() }
                    // Any exception from a tool becomes its result text. That way one failing tool
                    // neither ends the turn nor leaves a call without its tool message.
                    val result = try {
                        run(fn.getString("name"), args, listener)
                    } catch (e: Throwable) {
                        "That did not work: " + (e.message ?: "unknown error")
                    }
                    // Each result is linked to its call through tool_call_id.
                    synchronized(history) {
                        history.add(JSONObject().put("role", "tool")
                            .put("tool_call_id", call.getString("id")).put("content", result))
                    }
                }
            }
        } finally {
            // The image was used once for this turn; keep only a note about it.
            if (image != null) synchronized(history) {
                // msg is the same object already in the history, so changing it here swaps the Base64
                // image for a short note in every later window. For example, the text "what is this"
                // becomes "[sent a photo] what is this".
                msg.put("content", "[sent a photo] " + text)
            }
        }
        // When all six rounds ended in tool calls there was no final text, so a plain "Done." is
        // sent.
        if (!finished) listener.reply("Done.")

        // Note when OpenAI stood in for Claude, or when Claude was slow.
        claudeMiss?.let { listener.action("⚠️ $it OpenAI answered instead.") }
            ?: if (claudeSecs >= 20) listener.action("🐢 Claude took $claudeSecs s") else Unit

    }

    /**
     * Greet the user first when they pick up the phone in the morning, afternoon
     * or evening. She speaks in her own words and may glance at the weather,
     * a remembered date or the next event to lead in.
     */
    fun greeting(done: (String) -> Unit) {
        // Runs on its own thread with a one-off prompt: the persona plus a single user
        // instruction. It uses neither the history nor the tools, and calls OpenAi.chat directly
        // without ClaudeLink. done is always called on the main thread, with an empty string on
        // any failure.
        thread {
            try {
                val h = Bedtime.userHour(act)
                // Hours 5 to 11 are morning, 12 to 17 afternoon, and everything else, including 0
                // to 4, evening; so hour 3 gives evening.
                val part = when (h) { in 5..11 -> "morning"; in 12..17 -> "afternoon"; else -> "evening" }
                val sb = StringBuilder("Write your first message of the day in a speech bubble on the home screen, as the user picks up the phone this ").append(part).append(". ")
                sb.append("Greet them warmly by the name you call them, then ask how their day is going (or how they slept in the morning, or how their day went in the evening). ")
                sb.append("Two short sentences, at most 28 words, no emojis. You may mention the weather, a remembered date or the next event when it is useful.")
                // Next events are added only when calendar permission is already granted, since
                // the greeting never asks for it. events(1) covers the next 24 hours.
                if (host.hasPermission(android.Manifest.permission.READ_CALENDAR))
                    sb.append("\nNext events: ").append(events(1))
                if (Whispers.available(act) && Whispers.enabled(act)) {
                    // Counts notifications from the last 12 hours, 43,200,000 ms; only the count
                    // goes into the prompt, never the contents.
                    val recent = Whispers.recent(act).count { (it.optLong("time")) > System.currentTimeMillis() - 43_200_000 }
                    if (recent > 0) sb.append("\nNotifications in the last 12 hours: ").append(recent)
                }
                val messages = JSONArray().put(JSONObject().put("role", "system").put("content", persona()))
                    .put(JSONObject().put("role", "user").put("content", sb.toString()))
                // With no tools key in the request, the model can only answer in text.
                val reqBody = JSONObject().put("model", store.aiModel).put("messages", messages)
                val resp = OpenAi.chat(store, reqBody)
                val said = clean(resp.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content"))
                main.post { done(said) }
            } catch (e: Throwable) {
                // A failure still calls done, with an empty string.
                main.post { done("") }
            }
        }
    }

    /**
     * Turn facts the launcher already knows into one line she says first.
     * No tools, no history: a very short answer in her own words.
     */
    fun reword(facts: String, done: (String) -> Unit) {
        // Follows the same one-shot pattern as greeting but stays silent, and asks Claude or OpenAI
        // as the chat does. On failure or an empty answer, done is never called, so callers must
        // not wait on it without a time limit.
        thread {
            try {
                // The facts are passed in as the situation, and the model only rewords them into
                // at most 30 words.
                val prompt = "Write what you say to the user in a speech bubble on the home screen, as if you started the conversation yourself. One or two sentences, at most 30 words. Situation: $facts"
                val messages = JSONArray().put(JSONObject().put("role", "system").put("content", persona()))
                    .put(JSONObject().put("role", "user").put("content", prompt))
                val reqBody = JSONObject().put("model", store.aiModel).put("messages", messages)
                val resp = ask(reqBody)
                val said = clean(resp.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content"))
                if (said.isNotEmpty()) main.post { done(said) }
            } catch (e: Throwable) {
                // Stay quiet on failure.
            }
        }
    }

    // ---- the powers ----------------------------------------------------

    private fun run(name: String, a: JSONObject, listener: Listener): String = when (name) {

        "open_app" -> {
            // AiHost matches the query. The first hit is opened, and up to five other matches are
            // named so the model can correct a wrong pick.
            val hits = host.findApps(a.optString("query"))
            if (hits.isEmpty()) "No installed app is called \"${a.optString("query")}\". Use find_apps to look by section."
            else {
                host.openApp(hits[0]); listener.action("✦ Opened " + hits[0].label)
                "Opened ${hits[0].label}." + (if (hits.size > 1) " Other matches: " + hits.drop(1).take(5).joinToString { it.label } else "")
            }
        }

        "close_app" -> {
            // Android offers no way to stop another app from here, so this opens the App info page
            // of the first match by package, and the user taps Force stop.
            val hits = host.findApps(a.optString("query"))
            if (hits.isEmpty()) "No installed app is called \"${a.optString("query")}\". Use find_apps to look by section."
            else {
                val hit = hits[0]
                val s = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", hit.pkg, null))
                // startOut tells whether an app took the intent, and the action line shows only on
                // success.
                if (host.startOut(s)) { listener.action("✕ ${hit.label}: tap Force stop"); "The App info page of ${hit.label} is open. The user must tap Force stop, then OK, to close it." }
                else "The App info page could not be opened."
            }
        }

        "find_apps" -> {
            // Both filters are optional: an empty query keeps every name, and "any" or an empty
            // section keeps every section. The label is compared lowercased, but the package name
            // is compared as it is.
            val query = a.optString("query").lowercase().trim()
            val want = a.optString("section", "any")
            // Sections.of uses the saved AI categories, so the section printed in each row matches
            // the one the filter used.
            val cats = store.aiCats
            // Capped at 150 apps to keep the tool result short.
            val rows = apps.all.filter {
                (query.isEmpty() || it.label.lowercase().contains(query) || it.pkg.contains(query)) &&
                (want == "any" || want.isEmpty() || Sections.of(it, cats) == want)
            }.take(150)
            if (rows.isEmpty()) "No apps found."
            else rows.joinToString("; ") { it.label + " (" + Sections.of(it, cats) + ")" }
        }

        "set_alarm" -> {
            // A missing hour or minute reads as 0.
            val hour = a.optInt("hour"); val minute = a.optInt("minute")
            // Repeat days are normalised to sorted day numbers, so "fri, mon" and "Monday,Friday"
            // both give "2,6"; unknown words are dropped.
            val repeat = a.optString("days").split(",")
                .mapNotNull { dayOf(it.trim()) }.sorted().joinToString(",")
            // Minute of the day: 7:30 gives 450. Together with repeat, it identifies the alarm in
            // lastAlarm.
            val key = hour * 60 + minute
            // The same alarm again within 15 minutes is not set twice; a changed
            // repeat opens the Clock app instead.
            val justSet = lastAlarm?.takeIf { it.first == key && System.currentTimeMillis() - it.third < 900_000 }
            when {
                // Same time and same days within 15 minutes: nothing is set, and the model is told
                // not to retry.
                justSet != null && justSet.second == repeat ->
                    "That alarm is already set. Do not set it again; just confirm it to the user."
                // Same time but different days: the Clock app's alarm list opens instead, and
                // lastAlarm is cleared so a later request for that time sets a new alarm.
                justSet != null -> {
                    host.startOut(Intent(AlarmClock.ACTION_SHOW_ALARMS))
                    lastAlarm = null
                    "An alarm for that time was set a moment ago. Alarms cannot be changed from here, so the Clock app is now open: tell the user to tap that alarm there to change how it repeats. Do not set it again."
                }
                else -> {
                    // Recorded before the intent is sent, whatever startOut then returns.
                    lastAlarm = Triple(key, repeat, System.currentTimeMillis())
                    // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its
                    // screen.
                    val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minute)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                    if (a.optString("label").isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("label"))
                    // EXTRA_DAYS takes java.util.Calendar day numbers, which is what dayOf
                    // returns, Sunday 1 to Saturday 7.
                    val days = a.optString("days").split(",").mapNotNull { dayOf(it.trim()) }
                    if (days.isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
                    // 12-hour label: hour 0 gives 12 AM, hour 12 gives 12 PM, and hour 19 with
                    // minute 5 gives 7:05 PM.
                    val pretty = String.format(Locale.ENGLISH, "%d:%02d %s", (hour % 12).let { if (it == 0) 12 else it }, minute, if (hour < 12) "AM" else "PM")
                    if (host.startOut(intent)) { listener.action("⏰ Alarm set for $pretty"); "Alarm set for $pretty." }
                    else "No clock app accepted the alarm."
                }
            }
        }

        "set_timer" -> {
            // Clamped from 1 second to one second short of 24 hours, so a value of 0, a negative
            // value or a missing one all become 1.
            val total = a.optInt("seconds").coerceIn(1, 86_399)
            val intent = Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, total).putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            if (a.optString("label").isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("label"))
            // Above an hour the leftover seconds are dropped: 3725 gives "1 h 2 min", 90 gives "1
            // min 30 s", and 45 gives "45 s".
            val pretty = when {
                total >= 3600 -> "${total / 3600} h ${total % 3600 / 60} min"
                total >= 60 -> "${total / 60} min" + if (total % 60 > 0) " ${total % 60} s" else ""
                else -> "$total s"
            }
            // The action line and the result use the same pretty text.
            if (host.startOut(intent)) { listener.action("⏳ Timer $pretty"); "Timer started for $pretty." }
            else "No clock app accepted the timer."
        }

        "add_event" -> {
            // The model's times are parsed as local phone time, and the US locale keeps the digits
            // plain.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            // A bad or missing start returns from run at once with a format hint.
            val start = try { fmt.parse(a.optString("start"))!!.time } catch (e: Exception) { return "The start time could not be read. Use YYYY-MM-DDTHH:MM." }
            // A missing or unreadable end makes the event one hour long.
            val end = try { fmt.parse(a.optString("end"))!!.time } catch (e: Exception) { start + 3_600_000L }
            // ACTION_INSERT only opens the calendar's editor, and nothing is saved until the user
            // taps Save.
            val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.TITLE, a.optString("title"))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, a.optBoolean("all_day"))
            if (a.optString("location").isNotEmpty()) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, a.optString("location"))
            if (a.optString("notes").isNotEmpty()) intent.putExtra(CalendarContract.Events.DESCRIPTION, a.optString("notes"))
            if (host.startOut(intent)) {
                listener.action("📅 ${a.optString("title")}, tap Save in Calendar")
                "The calendar opened with the event filled in. The user must tap Save."
            } else "No calendar app was found."
        }

        "get_calendar" -> {
            // Without the permission, the system prompt is shown and the model is told the user
            // must ask again, because the answer only comes after this turn.
            if (!host.hasPermission(android.Manifest.permission.READ_CALENDAR)) {
                host.askPermission(android.Manifest.permission.READ_CALENDAR)
                "Calendar permission is not allowed yet. The phone is asking the user now; after they tap Allow, they can ask again."
            } else events(a.optInt("days", 1).coerceIn(1, 31))
        }

        "navigate" -> {
            // Unknown or missing modes become driving, and two_wheeler is written with a hyphen in
            // the URL.
            val mode = when (a.optString("mode")) { "walking" -> "walking"; "transit" -> "transit"; "two_wheeler" -> "two-wheeler"; else -> "driving" }
            // A directions URL with the destination form-encoded; any app that handles the link
            // may open it.
            val url = "https://www.google.com/maps/dir/?api=1&destination=" + enc(a.optString("destination")) + "&travelmode=" + mode
            if (host.startOut(Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                listener.action("🧭 Directions to " + a.optString("destination")); "Maps opened with directions."
            } else "No maps app was found."
        }

        "search" -> search(a.optString("query"), a.optString("where"), listener)
        "flashlight" -> torch(a.optBoolean("on"), listener)
        "open_settings" -> settingsPage(a.optString("page"), listener)
        "message_contact" -> message(a.optString("name"), a.optString("text"), a.optString("app", "sms"), listener)
        "call_contact" -> {
            // number returns either digits or "!" followed by a message for the model.
            val number = number(a.optString("name"))
            // A "!" result is a refusal text: it goes back without its marker, and no dialer
            // opens.
            if (number.startsWith("!")) number.substring(1)
            else if (host.startOut(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)))))
            { listener.action("📞 Ready to call " + a.optString("name")); "The dialer is open with the number; the user taps call." }
            else "No phone app was found."
        }
        "launcher" -> host.launcherAction(a.optString("action"), a.optString("value")).let { msg ->
            if (!msg.startsWith("!")) listener.action("✦ $msg")
            // launcherAction marks failures with a leading "!". Those show no action line, and the
            // marker is removed before the model sees the text.
            msg.removePrefix("!")
        }
        "read_clipboard" -> ui {
            // Runs inside ui on the main thread while the worker waits.
            val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Takes the first clip item, coerced to text; no clip, no items or blank text all
            // count as empty. At most 4000 characters go back.
            val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(act)?.toString() ?: ""
            if (text.isBlank()) "The clipboard is empty." else "Copied text:\n" + text.take(4000)
        }
        "remember" -> {
            // Appended to the saved list, which keeps only the newest 80, so an 81st fact drops
            // the oldest.
            val fact = a.optString("fact").trim()
            if (fact.isEmpty()) "Nothing to remember."
            else { store.memories = (store.memories + fact).takeLast(80); listener.action("🧠 Remembered"); "Saved." }
        }
        "add_love" -> {
            val what = a.optString("thing").trim()
            // A false from Taste.add gives the already-listed result.
            if (Taste.add(act, what)) { listener.action("💛 Saved to the things you love: $what"); "Added to the things they love." }
            else "It is already on the list."
        }
        "forget" -> {
            // Case-insensitive substring match on each saved fact. Empty words match nothing, so
            // nothing is deleted.
            val words = a.optString("words").lowercase().trim()
            val before = store.memories
            val kept = before.filterNot { words.isNotEmpty() && it.lowercase().contains(words) }
            // The list is written back even when nothing matched.
            store.memories = kept
            // The count is the size difference, so 5 facts with 2 matching gives "Deleted 2 saved
            // facts."
            if (kept.size < before.size) { listener.action("🧠 Forgot " + (before.size - kept.size)); "Deleted ${before.size - kept.size} saved facts." }
            else "No saved fact matched."
        }
        "check_storage" -> host.storageScan()
        "web_search" -> {
            // Shown before the search runs.
            listener.action("✦ Searching the web")
            // The user's area, when known, is appended to the query so results can be local.
            val place = Trends.area(act)
            Trends.search(store, "Search the web and answer briefly in plain text, 3 to 5 sentences, with the newest facts and no links: " + a.optString("query") + if (place.isNotEmpty()) " (the user is around $place)" else "")
                .ifEmpty { "The search found nothing useful." }
        }
        "nearby_places" -> Trends.listPlaces(act, a.optString("kind"))
        "phone_usage" -> {
            // Both the watch setting and usage access are needed, and the reply names the exact
            // setting, using the assistant's name.
            if (!Watch.enabled(act) || !Watch.allowed(act))
                "Usage watching is off. The user can turn on \"${store.aiName} watches over me\" in Tallybird Home Settings, AI assistant."
            else Watch.report(act, Watch.record(act))
        }
        "phone_health" -> health()
        "notifications" -> {
            // Three outcomes: reading not available in this build, access turned off, or the list
            // itself.
            if (!Whispers.available(act)) "Notifications cannot be read in this version of the launcher. Tell the user you cannot see their notifications; do not suggest turning on notification access."
            else if (!Whispers.enabled(act)) "Notification access is off, so you cannot see notifications. Ask the user to allow it; you can open the page with open_settings page notification_access."
            else {
                // Covers the last 24 hours and at most 40 entries, each on one line as time, app,
                // title and text.
                val cutoff = System.currentTimeMillis() - 86_400_000L
                val rows = Whispers.recent(act).filter { it.optLong("time") > cutoff }.take(40)
                if (rows.isEmpty()) "No notifications in the last 24 hours."
                else rows.joinToString("\n") {
                    SimpleDateFormat("h:mm a", Locale.ENGLISH).format(Date(it.optLong("time"))) + " " + it.optString("app") + ": " + it.optString("title") + " " + it.optString("text")
                }
            }
        }
        "set_reminder" -> {
            // Same local format as add_event, and a bad time returns at once.
            val at = try { SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(a.optString("when"))!!.time }
                     catch (e: Exception) { return "The time could not be read. Use YYYY-MM-DDTHH:MM." }
            val text = a.optString("text").trim()
            // Empty text, or a time at or before now, goes back to the model as a question for the
            // user instead of being saved.
            if (text.isEmpty()) "Ask what the reminder is about."
            else if (at <= System.currentTimeMillis()) "That time has already passed. Ask for a later time."
            else { Remind.add(act, at, text)
                "Saved. You will remind them " + Remind.whenText(at) + ". They can see or delete it in your powers, under Remind me." }
        }
        "army" -> armyTool(a.optString("do"), a.optString("agent"), a.optString("text"), listener)
        "laptop" -> laptopTool(a.optString("action"), a.optString("value"), listener)
        "money_report" -> Money.report(act)
        "facebook_search" -> {
            // Shown before the host runs the search, whose text becomes the tool result.
            listener.action("🔎 Searching Facebook: " + a.optString("query"))
            host.facebook(a.optString("query"), a.optString("where"), a.optString("group"))
        }
        else -> "Unknown tool."
    }

    // ---- helpers -------------------------------------------------------

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /**
     * Maps a day word to its java.util.Calendar number by its first three letters, so "Wednesday"
     * and "WED" both give 4; anything else is null.
     */
    private fun dayOf(s: String): Int? = when (s.lowercase().take(3)) {
        "mon" -> 2; "tue" -> 3; "wed" -> 4; "thu" -> 5; "fri" -> 6; "sat" -> 7; "sun" -> 1; else -> null
    }

    // The last alarm set: minute of the day, repeat days and when it was set.
    private var lastAlarm: Triple<Int, String, Long>? = null

    /**
     * Raises only the first letter, so "whatsapp" gives "Whatsapp".
     */
    private fun String.cap() = replaceFirstChar { it.uppercase() }

    /**
     * Builds a search link for the chosen place; an unknown or missing where searches the web.
     */
    private fun search(q: String, where: String, l: Listener): String {
        // Form-encodes the query for URL parameters, with spaces written as +.
        val e = enc(q)
        var url = when (where) {
            "youtube" -> "https://www.youtube.com/results?search_query=$e"
            "youtube_music" -> "https://music.youtube.com/search?q=$e"
            "spotify" -> "https://open.spotify.com/search/$e"
            "tiktok" -> "https://www.tiktok.com/search?q=$e"
            "facebook" -> "https://www.facebook.com/search/top?q=$e"
            "shopee" -> "https://shopee.ph/search?keyword=$e"
            "lazada" -> "https://www.lazada.com.ph/catalog/?q=$e"
            "maps" -> "https://www.google.com/maps/search/?api=1&query=$e"
            "play_store" -> "market://search?q=$e"
            else -> "https://www.google.com/search?q=$e"
        }
        // Spotify opens straight to results when the app is installed.
        if (where == "spotify" && act.packageManager.getLaunchIntentForPackage("com.spotify.music") != null)
            // When the Spotify app is installed its own URI is used instead, encoded with
            // Uri.encode.
            url = "spotify:search:" + Uri.encode(q)
        // The label comes from the where id, so youtube_music gives "Youtube music" and an empty
        // where gives an empty label.
        val label = where.replace('_', ' ').cap()
        return if (host.startOut(Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
            l.action("🔎 $label: $q"); "Opened $label search for \"$q\"."
        } else "Nothing could open that search."
    }

    /**
     * Uses the first camera that reports a flash unit. Any exception from the camera service
     * becomes the busy message.
     */
    private fun torch(on: Boolean, l: Listener): String = try {
        val cm = act.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return "This phone has no flashlight."
        cm.setTorchMode(id, on)
        l.action(if (on) "🔦 Flashlight on" else "🔦 Flashlight off")
        // The result repeats the requested state, not a state read back from the camera.
        if (on) "Flashlight is on." else "Flashlight is off."
    } catch (e: Exception) { "The flashlight is busy, maybe the camera is open." }

    private fun settingsPage(page: String, l: Listener): String {
        // Each page id maps to a settings action, and unknown pages open the main settings page.
        val action = when (page) {
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "mobile_data" -> Settings.ACTION_DATA_ROAMING_SETTINGS
            "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
            "hotspot" -> Settings.ACTION_WIRELESS_SETTINGS
            "battery" -> Intent.ACTION_POWER_USAGE_SUMMARY
            "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            "display" -> Settings.ACTION_DISPLAY_SETTINGS
            "sound" -> Settings.ACTION_SOUND_SETTINGS
            "apps" -> Settings.ACTION_APPLICATION_SETTINGS
            "notifications" -> "android.settings.NOTIFICATION_SETTINGS"
            "notification_access" -> "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "date_time" -> Settings.ACTION_DATE_SETTINGS
            "language" -> Settings.ACTION_LOCALE_SETTINGS
            "usage_access" -> Settings.ACTION_USAGE_ACCESS_SETTINGS
            "default_apps" -> Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        // If the specific page cannot open, the main settings page is tried. The action line and
        // result still name the page that was asked for.
        return if (host.startOut(Intent(action)) || host.startOut(Intent(Settings.ACTION_SETTINGS))) {
            l.action("⚙ Opened ${page.replace('_', ' ')} settings")
            "Opened the ${page.replace('_', ' ')} settings page."
        } else "Settings could not be opened."
    }

    /** Returns a phone number, or "!" plus a message when none could be had. */
    private fun number(who: String): String {
        // Keeps digits and + only. Seven or more digits counts as a dialable number, so "0917 555
        // 1234" gives "09175551234", while a name without digits goes on to the contacts lookup.
        val raw = who.filter { it.isDigit() || it == '+' }
        if (raw.count { it.isDigit() } >= 7) return raw
        // The permission is requested and a "!" message is returned at once; the user's answer is
        // not awaited.
        if (!host.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
            host.askPermission(android.Manifest.permission.READ_CONTACTS)
            return "!Contacts permission is not allowed yet. The phone is asking the user now; after they tap Allow, they can ask again."
        }
        return try {
            // Finds contacts whose display name contains the text, sorted by name, and takes the
            // first row's number; when several names match, the first in sort order wins.
            act.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                arrayOf("%${who.trim()}%"), ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            )?.use { c ->
                if (c.moveToFirst()) c.getString(1) else "!No contact called \"$who\" was found."
            } ?: "!The contacts could not be read."
        } catch (e: Exception) { "!The contacts could not be read." }
    }

    /**
     * Chat apps get a plain share intent to their package, so the user picks the person inside
     * that app; only sms resolves the contact to a number.
     */
    private fun message(who: String, text: String, app: String, l: Listener): String {
        // Unknown app names fall back to sms.
        val pkg = when (app) {
            "whatsapp" -> "com.whatsapp"; "messenger" -> "com.facebook.orca"
            "telegram" -> "org.telegram.messenger"; "viber" -> "com.viber.voip"
            else -> ""
        }
        if (pkg.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).setPackage(pkg)
            // The result tells the model that the user still picks the person and taps send.
            return if (host.startOut(intent)) { l.action("💬 Message ready in " + app.cap()); "${app.cap()} opened with the message. The user picks $who and taps send." }
                   else "${app.cap()} is not installed."
        }
        // SMS path: the number is resolved first, and a "!" refusal goes back without its marker.
        val number = number(who)
        if (number.startsWith("!")) return number.substring(1)
        // smsto opens a messaging app with the body filled in but not sent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", text)
        return if (host.startOut(intent)) { l.action("💬 Message to $who ready, tap send"); "Messages opened with the text for $who. The user taps send." }
               else "No messaging app was found."
    }

    /**
     * Reads calendar instances from now to the given days ahead, so a repeating event shows once
     * per occurrence.
     */
    private fun events(days: Int): String {
        return try {
            val now = System.currentTimeMillis()
            // The Instances URI takes begin and end millis as path segments, so 7 days covers now
            // to now plus 604,800,000 ms.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .also { ContentUris.appendId(it, now); ContentUris.appendId(it, now + days * 86_400_000L) }.build()
            val fmt = SimpleDateFormat("EEE d MMM h:mm a", Locale.ENGLISH)
            act.contentResolver.query(uri, arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION), null, null,
                CalendarContract.Instances.BEGIN + " ASC")?.use { c ->
                val out = ArrayList<String>()
                // Stops after 30 events.
                while (c.moveToNext() && out.size < 30) {
                    // All-day instances show the date plus "all day"; the others show the date and
                    // a 12-hour time.
                    val when_ = if (c.getInt(2) == 1) SimpleDateFormat("EEE d MMM", Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date(c.getLong(1))) + " all day"
                                else fmt.format(Date(c.getLong(1)))
                    // A blank or null location adds nothing.
                    val where = c.getString(3)?.takeIf { it.isNotBlank() }?.let { " at $it" } ?: ""
                    out.add("$when_: ${c.getString(0)}$where")
                }
                // A null cursor and an exception both give the same unreadable message.
                if (out.isEmpty()) "No events in the next $days days." else out.joinToString("\n")
            } ?: "The calendar could not be read."
        } catch (e: Exception) { "The calendar could not be read." }
    }

    // ---- what the phone can tell us about itself -----------------------

    private fun gb(b: Long) = String.format(Locale.ENGLISH, "%.1f GB", b / 1e9)

    /** Whether the user has allowed usage access. */
    fun usageAllowed(): Boolean {
        // Usage access is an app op, not a runtime permission, so it is checked through
        // AppOpsManager for this app's uid and package.
        val ops = act.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From API 29 unsafeCheckOpNoThrow is used, and before that the older checkOpNoThrow.
        val mode = if (Build.VERSION.SDK_INT >= 29)
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), act.packageName)
        else @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), act.packageName)
        // Only MODE_ALLOWED counts; default or ignored modes read as not allowed.
        return mode == AppOpsManager.MODE_ALLOWED
    }
    /**
     * Reads the sticky battery broadcast without registering a receiver: registerReceiver with a
     * null receiver returns the last battery intent, or null when there is none.
     */
    fun batteryReport(): String {
        val b = act.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return "I could not read the battery."
        // Percent from level and scale, so level 45 of scale 100 gives 45. The scale is at least 1
        // so it never divides by zero, and a missing level gives a negative number.
        val level = b.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) * 100 /
            b.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val status = b.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, 0)
        val full = status == android.os.BatteryManager.BATTERY_STATUS_FULL
        // Full counts as charging too, which is why full is tested first when the text is written.
        val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || full
        // The plug source only shows up in the charging or full text.
        val plug = when (b.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0)) {
            android.os.BatteryManager.BATTERY_PLUGGED_AC -> " on the wall charger"
            android.os.BatteryManager.BATTERY_PLUGGED_USB -> " over USB"
            android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS -> " wirelessly"
            else -> ""
        }
        // Health codes become advice sentences, and unknown codes say the phone does not report
        // it.
        val health = when (b.getIntExtra(android.os.BatteryManager.EXTRA_HEALTH, 0)) {
            android.os.BatteryManager.BATTERY_HEALTH_GOOD -> "good. Your battery is healthy."
            android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheating! Let it cool down: take off the case and stop charging for a bit."
            android.os.BatteryManager.BATTERY_HEALTH_DEAD -> "worn out. It may be time for a new battery."
            android.os.BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "getting too much power. Try a different charger."
            android.os.BatteryManager.BATTERY_HEALTH_COLD -> "too cold. Warm the phone up before you charge it."
            android.os.BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "not right. Have it checked."
            else -> "not reported by your phone."
        }
        return buildString {
            append("Battery: ").append(level).append("%")
            // Full wins over charging, and with no charger the text says not charging.
            append(if (full) ", full$plug" else if (charging) ", charging$plug" else ", not charging")
            append(".\nHealth: ").append(health).append("\n")
            // Temperature arrives in tenths of a degree, so 372 is 37.2 and rounds to 37. A
            // missing extra, or a value of -400 or lower, is skipped.
            val temp = b.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            if (temp != Int.MIN_VALUE && temp > -400) {
                val celsius = (temp / 10f).let { Math.round(it) }
                append("Temperature: ").append(celsius).append(" degrees C")
                // 45 and up is too hot, and 40 to 44 is a bit warm.
                append(when { celsius >= 45 -> ", too hot!"; celsius >= 40 -> ", a bit warm."; else -> ", just right." })
                append("\n")
            }
            // Android's own estimate, in milliseconds, of the rest of this charge.
            if (charging && !full && Build.VERSION.SDK_INT >= 28) {
                val bm = act.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                // A negative result means no estimate, so only positive values are shown;
                // 5,400,000 ms gives 90 minutes, shown as "1 h 30 min".
                val ms = bm.computeChargeTimeRemaining()
                if (ms > 0) {
                    // Rounded down to whole minutes, with at least 1.
                    val mins = (ms / 60000).toInt().coerceAtLeast(1)
                    append("Full in about ").append(if (mins >= 60) "${mins / 60} h ${mins % 60} min" else "$mins min").append(".\n")
                }
            }
            // The cycle count extra is read from API 34 on.
            if (Build.VERSION.SDK_INT >= 34) {
                // Read by its key name; zero or a missing value is skipped.
                val cycles = b.getIntExtra("android.os.extra.CYCLE_COUNT", -1)
                if (cycles > 0) append("Charge cycles so far: ").append(cycles).append(".\n")
            }
            // The low-battery warning shows only when not charging and at 20% or less.
            if (!charging && level <= 20) append("You're getting low. Plug in soon!")
        }.trimEnd()
    }

    /** Storage, battery, memory, the biggest apps and the ones not opened in 30 days.
     *  App sizes need usage access; without it, the report says so. */
    fun health(): String {
        // Always reports storage, battery and memory; the app size and idle lists need usage
        // access and are left out without it.
        val out = StringBuilder()
        // Free and total bytes of the data partition, in decimal GB through gb, so 12,345,000,000
        // bytes shows as "12.3 GB".
        val stat = StatFs(android.os.Environment.getDataDirectory().path)
        out.append("Storage: ").append(gb(stat.availableBytes)).append(" free of ").append(gb(stat.totalBytes)).append(".\n")

        // The same sticky battery read as batteryReport but shorter, with full counted as
        // charging.
        val bat = act.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (bat != null) {
            val level = bat.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) * 100 /
                bat.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            val status = bat.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, 0)
            val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
                status == android.os.BatteryManager.BATTERY_STATUS_FULL
            out.append("Battery: ").append(level).append('%').append(if (charging) ", charging" else "").append(".\n")
        }

        // Fills availMem and totalMem from the system's memory info.
        val mem = ActivityManager.MemoryInfo().also {
            (act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        out.append("Memory: ").append(gb(mem.availMem)).append(" free of ").append(gb(mem.totalMem)).append(".\n")

        // Without usage access the report ends here, with a pointer to the usage_access settings
        // page.
        if (!usageAllowed()) {
            out.append("App sizes and unused apps need usage access, which is off. The user can allow it with open_settings page usage_access.")
            return out.toString()
        }
        return try {
            val end = System.currentTimeMillis()
            // Usage stats aggregated by package over the past 90 days, so lastTimeUsed reflects
            // any use within that span.
            val usageStats = (act.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
                .queryAndAggregateUsageStats(end - 90L * 86_400_000, end)
            val storage = act.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            // distinctBy keeps one entry per package, so no package is measured twice.
            val pkgs = apps.all.distinctBy { it.pkg }
            // Sums app, data and cache bytes per package; packages whose stats cannot be read are
            // left out of size.
            val size = pkgs.mapNotNull { app ->
                try {
                    val s = storage.queryStatsForPackage(StorageManager.UUID_DEFAULT, app.pkg, android.os.Process.myUserHandle())
                    app to (s.appBytes + s.dataBytes + s.cacheBytes)
                } catch (e: Exception) { null }
            }
            // The top 10 by total bytes.
            out.append("Biggest apps: ")
                .append(size.sortedByDescending { it.second }.take(10).joinToString("; ") { it.first.label + " " + gb(it.second) })
                .append(".\n")
            // Non-system apps whose last use is over 30 days ago. Apps missing from the 90-day
            // stats count as last used at 0, so they are listed too. Each is paired with its size,
            // 0 when unknown, biggest first.
            val idle = pkgs.filterNot { it.sys }
                .filter { (usageStats[it.pkg]?.lastTimeUsed ?: 0L) < end - 30L * 86_400_000 }
                .map { it to (size.firstOrNull { s -> s.first.pkg == it.pkg }?.second ?: 0L) }
                .sortedByDescending { it.second }
            // Up to 15 idle apps are listed.
            out.append("Apps not opened for over a month: ")
                .append(if (idle.isEmpty()) "none" else idle.take(15).joinToString("; ") { it.first.label + " " + gb(it.second) })
                .append('.')
            out.toString()
        } catch (e: Exception) {
            // Any failure after the basic lines keeps them and adds one line saying sizes could
            // not be read.
            out.append("App sizes could not be read.").toString()
        }
    }

    // ---- the laptop ----------------------------------------------------

    /** Lists the coding agents on the laptop, gives one a task, or reads its latest reply. */
    private fun armyTool(what: String, agent: String, text: String, l: Listener): String { return try {
        // Every Army.Fail from any branch becomes one result line that asks the model to tell the
        // user.
        when (what) {
            "list" -> Army.agents(act).first.joinToString("\n") { a ->
                val t = a.top
                "${a.name}: ${Army.stateWord(a.state)}" +
                    (if (t != null) " (${t.summary.ifEmpty { t.task }.take(120)})" else "") +
                    (if (!a.takesTasks) " [cannot take tasks]" else "")
            }
            "read" -> {
                // Looks for an exact name first, ignoring case, then for the first name that
                // starts with the given text, also ignoring case.
                val a = Army.agents(act).first.find { it.name.equals(agent, true) }
                    ?: Army.agents(act).first.find { it.name.startsWith(agent, true) }
                // The agent's top chat is the one read, and no agent or no chat returns early.
                val t = a?.top ?: return "That agent has no open chat."
                // Takes the latest text or ask event from that chat's feed, falls back to the chat
                // summary when there is none, and cuts the result to 1500 characters.
                val reply = Army.feed(act, t.key).events.lastOrNull { it.kind == "text" || it.kind == "ask" }?.text.orEmpty()
                "${a.name} is ${Army.stateWord(t.state)}. Its latest reply: " + reply.ifEmpty { t.summary }.take(1500)
            }
            "ask" -> {
                // Blank task text returns before anything is sent.
                if (text.isBlank()) return "Say what the agent should do."
                // An empty key means the task was queued rather than started.
                val key = Army.task(act, agent, text)
                l.action("📨 Sent to $agent")
                if (key.isEmpty()) "Queued: all of the agent's chat slots are busy; it starts as soon as one frees up. Tell the user."
                else {
                    // The agent's answer comes back into the chat by itself.
                    Army.watch(act, key) { reply -> host.launcherAction("army_said", "$agent\u0001$reply") }
                    "Sent. A new chat with $agent started on the laptop. Its answer will appear here by itself when it is done; tell the user that, briefly."
                }
            }
            else -> "Unknown."
        }
    } catch (e: Army.Fail) {
        "DESK CREW could not be reached or refused: ${e.message} Tell the user plainly."
    } }

    /** Controls the user's own laptop; when Army fails, says so instead. */
    private fun laptopTool(action: String, value: String, l: Listener): String = try {
        // Each action maps to an Army call. Destructive actions only ask the host to show confirm
        // buttons, and any Army.Fail becomes a plain failure line.
        when (action) {
            "apps" -> {
                // Lists running apps first, then up to 120 others, with games tagged.
                val apps = Army.apps(act)
                if (apps.isEmpty()) "No apps found."
                else "Open now: " + (apps.filter { it.running }.joinToString(", ") { it.name }.ifEmpty { "nothing" }) +
                     "\nCan open: " + apps.filter { !it.running }.take(120).joinToString(", ") { it.name + (if (it.game) " (game)" else "") }
            }
            "open_app" -> {
                if (value.isBlank()) "Say which app."
                else {
                    // A name the laptop knows is used when one is found; otherwise the raw words
                    // are sent. n is the name openApp reports back.
                    val match = Army.appNamed(act, value)
                    val n = Army.openApp(act, match ?: value)
                    l.action("🎮 Opening $n on your laptop")
                    "$n is starting on the laptop."
                }
            }
            "close_app" -> {
                if (value.isBlank()) "Say which app."
                else {
                    // Killing a process is destructive: show confirm buttons and
                    // let the user tap, exactly as for the power actions below.
                    val match = Army.appNamed(act, value)
                    // Nothing is closed here: the host gets army_close with the matched or raw
                    // name and shows the buttons.
                    host.launcherAction("army_close", match ?: value)
                    "Two buttons are now shown in the chat. Nothing is closed yet: ask the user to tap one. Do not say it is done."
                }
            }
            "status" -> {
                // A negative battery value is shown as unknown.
                val s = Army.laptop(act)
                "Laptop: battery ${if (s.battery >= 0) "${s.battery}%" + (if (s.charging) " and charging" else "") else "unknown (plugged in)"}, volume ${if (s.muted) "muted" else "${s.volume}%"}, ${if (s.locked) "locked." else "awake and unlocked."}"
            }
            "screenshot" -> {
                l.action("📸 Screenshot of your laptop")
                // The screenshot file's path goes to the host to be shown in the chat; the model
                // never receives the image.
                val file = Army.screenshot(act)
                host.launcherAction("army_photo", file.path)
                "The screenshot of the laptop is now shown in the chat. Say one short line; you cannot see what is on it."
            }
            "lock" -> { Army.act(act, "lock"); l.action("🔒 Laptop locked"); "Locked." }
            "sleep", "restart", "shutdown" -> {
                // These only show confirm buttons; the user taps one.
                host.launcherAction("army_confirm", action)
                "Two buttons are now shown in the chat. Nothing has happened yet: ask the user to tap one to confirm. Do not say it is done."
            }
            "mute" -> { Army.act(act, "mute"); l.action("🔇 Laptop muted"); "Muted." }
            "unmute" -> { Army.act(act, "unmute"); l.action("🔊 Laptop unmuted"); "Unmuted." }
            "volume_up", "volume_down" -> {
                // Volume moves 10 points up or down per call.
                val step = if (action == "volume_up") 10 else -10
                Army.act(act, "volume", JSONObject().put("step", step))
                l.action(if (action == "volume_up") "🔊 Volume up" else "🔉 Volume down"); "Done."
            }
            "set_volume" -> {
                // Digits only, so "70%" gives 70, and the value is then held to 0 to 100, so "150"
                // gives 100. Text without digits makes the model ask again.
                val pct = value.filter { it.isDigit() }.toIntOrNull()
                if (pct == null) "Say the volume as a percent."
                else { val v = pct.coerceIn(0, 100); Army.act(act, "volume", JSONObject().put("pct", v)); l.action("🔊 Volume $v%"); "Volume set to $v%." }
            }
            else -> "Unknown laptop action."
        }
    } catch (e: Army.Fail) {
        "The laptop could not be reached or refused: ${e.message} Tell the user plainly."
    }
}
