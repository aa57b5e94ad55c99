/*
 * The Money Guard page: a plain scrolling page over the home screen, on the sheet background. Its
 * fixed header holds the title and a close button; below it one ScrollView holds the body, which
 * fill() builds anew after every change, so Motion.polish rolls the changed amounts. The body
 * shows the settings (the switch, notification access, the apps read, the limit, the payday and
 * AI reading), the budget window from Money.sum, the open loans both ways, and the ledger from
 * Money.load with a dialog of edits per entry. Every rule is Money's; amounts go in through
 * Money.typed and come out through Money.peso. Back closes the page through HomeActivity.backs;
 * moneyResumed fills it again when the home resumes.
 */
package app.elveto.launcher

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Opens the Money Guard page over the home screen. */
fun HomeActivity.showMoney() = MoneyPage(this).open()

/** From onResume: an open Money Guard page shows what came in while the home was away. */
fun HomeActivity.moneyResumed() = layers().mapNotNull { it.tag as? MoneyPage }.forEach { it.fill() }

/** The Money Guard page: settings, this budget month, loans and the ledger. */
class MoneyPage(private val home: HomeActivity) {
    /**
     * The screen's unit: dp() multiplies by it, so with u = 2.75 a dp(18f) comes out as 49.5,
     * rounded to 50 pixels.
     */
    private val u = home.unit
    /**
     * The root that open() adds to home.root; its tag is this page, which is how moneyResumed
     * picks the page out of the layers.
     */
    val view = FrameLayout(home)
    /**
     * The scrolling column that fill() empties and rebuilds; the header outside it stays put.
     */
    private val body = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
    /** Whether the list of apps to read is unfolded. */
    private var appsOpen = false
    /**
     * Kept as one stored lambda so close() can remove from home.backs the same object that open()
     * added.
     */
    private val back: () -> Boolean = { close(); true }
    private val day = SimpleDateFormat("MMM d", Locale.getDefault())
    private val shown = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
    /** How a time is typed in when it is changed. */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    private fun dp(v: Float) = (v * u).roundToInt()

    init {
        // Being clickable, the page takes taps on its empty areas, so they do not fall through to
        // the home screen under it.
        view.background = SheetBg(u); view.isClickable = true; view.tag = this
        val head = LinearLayout(home).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24f), dp(18f), dp(16f), dp(6f))
        }
        head.addView(TextView(home).apply {
            text = "Money Guard"; typeface = home.fonts.hour
            setTextColor(Skin.c(0xFFFFD1EC.toInt())); setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * u)
            setShadowLayer(10f * u, 0f, 0f, Skin.c(0xAAFF3DA6.toInt())); includeFontPadding = false
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        head.addView(CloseView(home).apply { contentDescription = "Close Money Guard"; setOnClickListener { close() } },
            LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val scroll = ScrollView(home).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER }
        body.setPadding(dp(18f), 0, dp(18f), dp(28f))
        scroll.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val col = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL }
        col.addView(head)
        col.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        view.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        Motion.polish(view)
    }

    /** Shows the page above the home screen, under the touch effects, sliding up. */
    fun open() {
        // Inserting at the touch-effects layer's index puts the page just beneath that layer; the
        // 24dp top margin leaves a strip of the home screen visible above the sheet.
        home.root.addView(view, home.root.indexOfChild(home.fx),
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = dp(24f) })
        // The back handler is added before the body is built; close() is its only remover here.
        home.backs += back
        fill()
        // Starts a full screen height below its place, then slides up to 0 over 420 ms.
        view.translationY = home.resources.displayMetrics.heightPixels.toFloat()
        view.animate().translationY(0f).setDuration(420).setInterpolator(Motion.emph).start()
    }

    /**
     * Closes at once, without an exit animation.
     */
    fun close() { home.backs.remove(back); home.root.removeView(view) }

    /** Rebuilds the body from Money's current state. */
    fun fill() {
        // Every handler below changes Money first and then calls fill(), so the body always
        // matches Money's stored state after an edit.
        body.removeAllViews()
        val on = Money.on(home)
        // The settings card is one list: three rows, the per-app rows while appsOpen is true, then
        // three more; its empty title gives a 10dp spacer instead of a heading. The apps summary
        // names at most three, so five read apps show as "A, B, C and 2 more", and none shows
        // "None".
        section("", listOf(
            row("Money Guard", "Reads your bank, wallet and receipt notifications into a ledger", on) {
                // on holds the state before the tap, so !on means it is being switched on, and
                // only then is askNotes run.
                Money.setOn(home, !on); if (!on) home.askNotes(); fill() },
            row("Notification access", if (Money.hasAccess(home)) "Allowed" else "Off. Tap to allow it in Settings", null) {
                // fill runs when the settings screen returns, so the row reads "Allowed" as soon
                // as access is granted.
                home.pick(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) { _, _ -> fill() } },
            row("Apps it reads", home.apps.all.filter { Money.reads(home, it.pkg) }.map { it.label }
                .let { n -> n.take(3).joinToString(", ") + if (n.size > 3) " and ${n.size - 3} more" else "" }
                .ifEmpty { "None" }, null) { appsOpen = !appsOpen; fill() }) + (if (appsOpen) appRows() else emptyList()) + listOf(
            row("Monthly limit", Money.limit(home).let { if (it > 0) Money.peso(it) else "Not set" }, null) {
                // zero = true lets 0 through, which sets the limit to 0; the row then shows "Not
                // set", because it only prints limits above 0.
                amount("Monthly limit", Money.limit(home), true) { Money.setLimit(home, it); fill() } },
            row("Payday", "Day ${Money.payday(home)} of each month", null) {
                // The list index starts at 0, so choosing "Day 31" (index 30) stores 31.
                AlertDialog.Builder(home).setTitle("Payday").setItems((1..31).map { "Day $it" }.toTypedArray()) { _, i ->
                    Money.setPayday(home, i + 1); fill() }.show() },
            row("Let the AI read it", "For questions about your spending in chat", Money.aiReads(home)) {
                // Reads the stored value again rather than trusting the value the row was drawn
                // with.
                Money.setAiReads(home, !Money.aiReads(home)); fill() }))

        // One load feeds the budget window, the loans and the ledger, so all three are drawn from
        // the same entries.
        val list = Money.load(home)
        val s = Money.sum(home, list)
        // The heading shows the window's end less one millisecond, so an end falling exactly at
        // midnight is labelled with the last day inside the window.
        section("${day.format(Date(s.start))} to ${day.format(Date(s.end - 1))}", emptyList(), window(s))

        // The Loans card appears only when either list has something; each row's wording comes
        // from the entry's own kind.
        val lent = Money.owed(list); val owe = Money.owed(list, Money.OWE)
        if (lent.isNotEmpty() || owe.isNotEmpty()) section("Loans", (lent + owe).map { e ->
            row((if (e.kind == Money.LENT) "Lent to " else "Borrowed from ") + e.who.ifEmpty { "someone" },
                "${Money.peso(e.owed)} of ${Money.peso(e.cents)} still open", null) {
                // The amount prompt starts empty and refuses 0.
                amount("Paid back", 0, false) { Money.paidBack(home, e.id, it); fill() } }
        })

        // The ledger lists newest first and stops at 200 rows; each row also gets the full list,
        // which its edit dialog searches for open loans.
        section("Ledger", listOf(row("Add by hand", "Money that sent no notification", null) { addByHand() }) +
            list.sortedByDescending { it.t }.take(200).map { entryRow(it, list) } +
            row("Forget the ledger", "Deletes every entry; the settings stay", null) {
                AlertDialog.Builder(home).setTitle("Forget the ledger?").setMessage("Every entry is deleted.")
                    .setPositiveButton("Forget") { _, _ -> Money.forget(home); fill() }.setNegativeButton("Cancel", null).show() })
    }

    /** One row per launcher app, read ones first, each with its own switch. */
    private fun appRows() = home.apps.all.sortedBy { !Money.reads(home, it.pkg) }.map { a ->
        val reads = Money.reads(home, a.pkg)
        row(a.label, when { !reads -> "Not read"; Money.byDefault(home, a.pkg) -> "Read by default"; else -> "Added by you" }, reads) {
            // off and extra are copied into new sets; setChoice stores both together.
            val off = Money.off(home).toMutableSet(); val extra = Money.extra(home).toMutableSet()
            // Switching a read app off adds it to off and drops it from extra; switching it on
            // drops it from off, and adds it to extra only when it is not read by default. So a
            // default app comes back by leaving off, and any other app by joining extra.
            if (reads) { off += a.pkg; extra -= a.pkg }
            else { off -= a.pkg; if (!Money.byDefault(home, a.pkg)) extra += a.pkg }
            Money.setChoice(home, off, extra); fill()
        }
    }

    /** The window's figures: spent, received, and with a limit what is left and per day. */
    private fun window(s: Money.Sum) = LinearLayout(home).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        // Each line puts the label on the left, taking the spare width, and the figure on the
        // right.
        fun line(k: String, v: String) = addView(LinearLayout(home).apply {
            addView(text(k, 14f, 0xBFD9B8FF.toInt()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(text(v, 15f, 0xFFFFFFFF.toInt()))
            setPadding(0, dp(3f), 0, dp(3f))
        })
        line("Spent", Money.peso(s.spent)); line("Received", Money.peso(s.income))
        // Left and Per day only mean something against a limit; without one a single "Not set"
        // line takes their place.
        if (s.limit > 0) { line("Left", Money.peso(s.left)); line("Per day", Money.peso(s.perDay)) }
        else line("Limit", "Not set")
        line("Days left", s.daysLeft.toString())
    }

    /**
     * Unknown kinds, Money.ASK among them, fall to the prompt that asks the user to name the
     * entry.
     */
    private fun word(k: String) = when (k) {
        Money.OUT -> "Spent"; Money.IN -> "Received"; Money.LENT -> "Lent"; Money.BACK -> "Paid back to you"
        Money.OWE -> "Borrowed"; Money.REPAY -> "You paid back"; Money.OWN -> "Own transfer"; else -> "Not sure: tap to name it"
    }

    /**
     * Clicking the row opens edit with the full list, not only the 200 rows shown.
     */
    private fun entryRow(e: Money.Entry, all: List<Money.Entry>): View {
        val v = row(e.who.ifEmpty { "Unknown" }, word(e.kind) + (if (e.salary) ", salary" else "") + " · " +
            shown.format(Date(e.t)) + (if (e.note.isNotEmpty()) " · " + e.note else ""), null) { edit(e, all) }
        (v as LinearLayout).addView(text(Money.peso(e.cents), 15f,
            if (e.kind == Money.IN || e.kind == Money.BACK) 0xFF7CFFB2.toInt() else 0xFFFFC2E6.toInt())
            .apply { setPadding(0, 0, dp(6f), 0) }, 1)
        // The amount went in at index 1, between the text column and the chevron; incoming and
        // paid-back money is green, all else pink.
        return v
    }

    /** What can be done with one entry, as a list; each choice goes through Money. */
    private fun edit(e: Money.Entry, all: List<Money.Entry>) {
        // An incoming entry can repay money lent out, an outgoing one a borrowing.
        val loans = when (e.kind) { Money.IN -> Money.owed(all); Money.OUT -> Money.owed(all, Money.OWE); else -> emptyList() }
        // Labels and actions stay paired, so the dialog's index i runs acts[i]; naming or changing
        // the kind is always the first choice.
        val acts = mutableListOf<Pair<String, () -> Unit>>(
            (if (e.kind == Money.ASK) "Name it" else "Change what it was") to { kind(e) })
        // Only incoming entries can be marked as salary; the tap flips the current flag.
        if (e.kind == Money.IN) acts += (if (e.salary) "Not salary" else "Salary") to { Money.change(home, e.id) { it.salary = !e.salary }; fill() }
        acts += "Note" to { ask("Note", e.note, false) { t -> Money.change(home, e.id) { it.note = t.trim() }; fill() } }
        acts += "Payee" to { ask("Who", e.who, false) { t -> Money.change(home, e.id) { it.who = t.trim() }; fill() } }
        acts += "Amount" to { amount("Amount", e.cents, false) { c -> Money.change(home, e.id) { it.cents = c }; fill() } }
        // The current time is offered in the stamp format, so the user edits it in the same
        // pattern the parse expects.
        acts += "Time" to { ask("Time (year-month-day hour:minute)", stamp.format(Date(e.t)), false) { t ->
            val at = try { stamp.parse(t.trim())?.time } catch (x: Exception) { null }
            // A parse exception or a null result leaves the entry alone and shows a toast.
            if (at == null) say("That isn't a time") else { Money.change(home, e.id) { it.t = at }; fill() } } }
        // Offered only when open loans on the matching side exist: lent money for an incoming
        // entry, borrowings for an outgoing one.
        if (loans.isNotEmpty()) acts += "It paid back a loan" to {
            AlertDialog.Builder(home).setTitle("Which loan").setItems(loans.map { "${it.who.ifEmpty { "someone" }}, ${Money.peso(it.owed)} open" }
                .toTypedArray()) { _, i -> Money.payBack(home, e.id, loans[i].id); fill() }.show() }
        // Any kind Money.isLoan accepts can record a partial repayment; the amount must be above
        // 0.
        if (Money.isLoan(e.kind)) acts += "Paid back…" to { amount("Paid back", 0, false) { Money.paidBack(home, e.id, it); fill() } }
        acts += "Delete" to {
            // The message uses who as stored, so an unnamed entry shows the amount alone.
            AlertDialog.Builder(home).setTitle("Delete this entry?").setMessage("${e.who} ${Money.peso(e.cents)}")
                .setPositiveButton("Delete") { _, _ -> Money.delete(home, e.id); fill() }.setNegativeButton("Cancel", null).show() }
        AlertDialog.Builder(home).setTitle("${e.who.ifEmpty { "Unknown" }} ${Money.peso(e.cents)}")
            .setItems(acts.map { it.first }.toTypedArray()) { _, i -> acts[i].second() }.show()
    }

    /**
     * The five kinds a user can pick or add by hand; the two paid-back kinds and ASK are not among
     * them.
     */
    private val kinds = listOf(Money.OUT, Money.IN, Money.OWN, Money.LENT, Money.OWE)

    /** Names what an entry was, through Money.setKind. */
    private fun kind(e: Money.Entry) = AlertDialog.Builder(home).setTitle("What was it?")
        .setItems(kinds.map { word(it) }.toTypedArray()) { _, i -> Money.setKind(home, e.id, kinds[i]); fill() }.show()

    /** Adds an entry by hand: its kind, then the amount and who. */
    private fun addByHand() {
        // The first dialog picks the kind; only then is the second dialog, with its amount and who
        // fields, built.
        AlertDialog.Builder(home).setTitle("Add").setItems(kinds.map { word(it) }.toTypedArray()) { _, i ->
            val sum = field("Amount, ₱", ""); val who = field("Who", "")
            val box = LinearLayout(home).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(8f), dp(20f), 0)
                addView(sum); addView(who) }
            AlertDialog.Builder(home).setTitle(word(kinds[i])).setView(box).setPositiveButton("Add") { _, _ ->
                val c = Money.typed(sum.text.toString())
                // An amount of 0 or less is refused; who is trimmed and may be left empty.
                if (c <= 0) say("That isn't an amount") else { Money.add(home, kinds[i], c, who.text.toString().trim()); fill() }
            }.setNegativeButton("Cancel", null).show()
        }.show()
    }

    /** Asks for an amount; [zero] lets 0 through (no limit). */
    private fun amount(title: String, now: Long, zero: Boolean, done: (Long) -> Unit) =
        ask(title, if (now > 0) Money.peso(now) else "", true) { t ->
            val c = Money.typed(t)
            // Negative amounts are always refused; 0 passes only with zero set, so typing "0"
            // clears the limit but is refused as a repayment.
            if (c < 0 || (c == 0L && !zero)) say("That isn't an amount") else done(c)
        }

    /**
     * money only changes the hint to the peso sign; the text goes back to done as typed, and
     * amount() parses it.
     */
    private fun ask(title: String, now: String, money: Boolean, done: (String) -> Unit) {
        val f = field(if (money) "₱" else "", now)
        AlertDialog.Builder(home).setTitle(title).setView(FrameLayout(home).apply {
            setPadding(dp(20f), dp(8f), dp(20f), 0); addView(f) })
            .setPositiveButton("Save") { _, _ -> done(f.text.toString()) }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Every field, amount fields among them, takes single-line plain text input.
     */
    private fun field(hint: String, now: String) = EditText(home).apply {
        this.hint = hint; setText(now); setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT
    }

    private fun say(t: String) = Toast.makeText(home, t, Toast.LENGTH_SHORT).show()

    /**
     * Text wraps to two lines at most, then ends with an ellipsis.
     */
    private fun text(t: String, size: Float, color: Int) = TextView(home).apply {
        text = t; setTextColor(Skin.c(color)); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * u)
        typeface = home.fonts.label; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }

    /** A row: title, a smaller line under it, and a switch when [on] is given. */
    private fun row(title: String, value: String, on: Boolean?, act: () -> Unit): View = PressLayout(home).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14f), dp(10f), dp(12f), dp(10f)); minimumHeight = dp(58f)
        // The whole row is the button and its title is what it says aloud; the toggle drawn at the
        // end only shows the state.
        isClickable = true; setOnClickListener { act() }; contentDescription = title
        addView(LinearLayout(home).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(title, 16f, 0xFFFFFFFF.toInt()).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); maxLines = 1 })
            // An empty value leaves the row with its title alone.
            if (value.isNotEmpty()) addView(text(value, 12.5f, 0xBFD9B8FF.toInt()))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(8f) })
        // A Boolean gives a toggle drawn in that state, null gives a chevron.
        if (on != null) addView(Toggle(home, u, on), LinearLayout.LayoutParams(dp(46f), dp(26f)))
        else addView(Chevron(home, u), LinearLayout.LayoutParams(dp(16f), dp(22f)))
    }

    /** A titled glass card holding [rows], with [top] above them. */
    private fun section(title: String, rows: List<View>, top: View? = null) {
        // An empty title gives a 10dp gap in place of a heading.
        if (title.isNotEmpty()) body.addView(TextView(home).apply {
            text = title; typeface = home.fonts.hour; setTextColor(Skin.c(0xFFFFD1EC.toInt()))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * u); setPadding(dp(6f), dp(20f), dp(6f), dp(8f))
        }) else body.addView(View(home), LinearLayout.LayoutParams(MATCH_PARENT, dp(10f)))
        val box = LinearLayout(home).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = 18f * u; orientation = GradientDrawable.Orientation.TOP_BOTTOM
                colors = intArrayOf(Skin.c(0x1AFFFFFF), Skin.c(0x0DFFFFFF))
                // The border is at least 1 pixel wide, even on screens where 1.2 units rounds down
                // to 0.
                setStroke((1.2f * u).toInt().coerceAtLeast(1), Skin.c(0x2EFFB3E0))
            }
        }
        top?.let { box.addView(it) }
        // A hairline goes before each row but the first, and before the first too when a top view
        // sits above it; each is inset 14dp on the left.
        rows.forEachIndexed { i, r ->
            if (i > 0 || top != null) box.addView(View(home).apply { setBackgroundColor(Skin.c(0x14FFFFFF)) },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(1f).coerceAtLeast(1)).apply { leftMargin = dp(14f) })
            box.addView(r, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        body.addView(box)
    }
}
