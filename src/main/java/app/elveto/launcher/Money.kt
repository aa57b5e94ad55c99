/*
 * Turns payment notifications into a local ledger, sums that ledger over a payday-to-payday
 * window, speaks warnings when spending crosses set marks, and writes a plain-text report from it.
 * A notification enters through take(). It is screened by package: SMS senders must look like a
 * bank, and receipt apps are told apart from bank apps. It is then read by parse or parseReceipt,
 * checked against deleted and duplicate entries, merged with the same payment seen from another
 * app, saved, and finally passed to warn or tell. Settings live in the "money" preferences and the
 * ledger in money.json. Every method that edits the ledger does load, change, save under the
 * object's one lock. Loans and their repayments are tied together through Entry.loan and
 * Entry.back.
 */
package app.elveto.launcher

import android.content.Context
import android.provider.Settings
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Money Guard: reads payment notifications into a local ledger, works out the
 * pay-to-pay budget from them, warns about spending, and writes the report the
 * AI reads.
 */
object Money {

    // ── Settings (prefs-backed, read from non-Compose code) ──────────────

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("money", Context.MODE_PRIVATE)

    /** Whether this build of the app includes the notification listener. */
    fun available(ctx: Context) = try {
        // Class.forName throws when no class by that name is packaged, and any Throwable counts as
        // "not available".
        Class.forName(ctx.packageName + ".MoneyListener"); true
    } catch (e: Throwable) {
        false
    }

    /** Has the user granted Notification access to this app. */
    fun hasAccess(ctx: Context) = try {
        // The secure setting holds enabled listener components written as "package/class", so
        // finding "ourpackage/" means one of this app's listeners is on; a null setting becomes
        // empty and gives false.
        val flat = Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners").orEmpty()
        flat.contains(ctx.packageName + "/")
    } catch (e: Throwable) { false }

    /** The user's own switch. Off by default, they turn it on. */
    fun on(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)
    /**
     * apply() writes in the background, but the in-memory preferences change at once, so on() sees
     * the new value straight away.
     */
    fun setOn(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("on", v).apply()

    // ── Which apps' notifications get read ───────────────────────────────
    //
    // By default: the SMS app (only for senders that look like a bank), bank
    // and wallet apps, and apps that post receipts. The user can take apps
    // out or add others.

    /** Messaging apps known to deliver SMS. */
    private val smsPkgs = setOf(
        "com.google.android.apps.messaging",     // Google Messages
        "com.samsung.android.messaging",         // Samsung Messages
        "com.android.mms",
        "com.android.messaging")

    /** Is this package delivering text messages on this phone. */
    fun isSms(ctx: Context, pkg: String): Boolean {
        // The fixed list answers without a system call; the default-SMS lookup catches any other
        // messaging app the user has chosen.
        if (pkg in smsPkgs) return true
        // Otherwise ask the system whether it is the default SMS app.
        return try { pkg == Telephony.Sms.getDefaultSmsPackage(ctx) } catch (_: Throwable) { false }
    }

    // words in an app's name or package that mark a bank or wallet
    private val bankWords = listOf(
        "gotyme", "gcash", "maya", "paymaya", "maribank", "seabank",
        "bank", "wallet", "bpi", "bdo", "unionbank", "metrobank",
        "landbank", "rcbc", "tonik", "coins.ph", "paypal",
        "palawan", "remit", "cebuana", "mlhuillier",
        "grabpay", "shopeepay", "billease", "atome",
        "finance", "pay",
    )

    /**
     * Caches isBank's verdict per package for the life of the process; nothing clears it, so a
     * package keeps its first verdict.
     */
    private val moneyApp = HashMap<String, Boolean>()
    /**
     * These packages count as receipt apps without their label being looked at.
     */
    private val receiptPkgs = setOf(
        "com.google.android.gm",                 // Gmail
        "com.microsoft.office.outlook",
        "com.yahoo.mobile.client.android.mail",
        "ch.protonmail.android", "me.proton.android.mail",
        "com.samsung.android.email.provider", "com.google.android.email",
        "com.grabtaxi.passenger", "com.global.foodpanda.android", "com.shopee.ph",
        "com.lazada.android", "com.zalora.android", "com.lalamove.huolala.client",
        "com.angkas.passenger", "com.joyride.rider")
    /**
     * Matched against the app's label as whole words only, so "mail" matches "My Mail" but not
     * "mailbox".
     */
    private val receiptNames = listOf(
        "gmail", "outlook", "email", "e-mail", "mail",
        "grab", "foodpanda", "shopee", "lazada", "zalora", "lalamove",
        "angkas", "joyride")
    /**
     * Cache for isReceiptApp, guarded by its own lock separate from moneyApp.
     */
    private val receiptApp = HashMap<String, Boolean>()

    /** Is this a mail, shopping or ride app whose notifications carry receipts. */
    fun isReceiptApp(ctx: Context, pkg: String): Boolean = synchronized(receiptApp) {
        // getOrPut computes a package's answer once; the label lookup and regex work only run on
        // the first call for each package.
        receiptApp.getOrPut(pkg) {
            // This app's own package and an empty name are never receipt apps.
            if (pkg == ctx.packageName || pkg.isEmpty()) false
            else if (pkg in receiptPkgs) true else {
                // If the package can't be looked up, the label is "" and no receipt word can
                // match, so the answer is false.
                val label = try { ctx.packageManager.getApplicationInfo(pkg, 0)
                    .loadLabel(ctx.packageManager).toString() } catch (e: Throwable) { "" }
                val hay = label.lowercase(Locale.ENGLISH)
                // Each word is wrapped as "(^|[^a-z])word($|[^a-z])", so a letter on either side
                // blocks the match.
                receiptNames.any { Regex("(^|[^a-z])" + Regex.escape(it) + "($|[^a-z])").containsMatchIn(hay) }
            }
        }
    }

    /** A bank or wallet, judged by the words in the text. "pay" only counts
     *  as a whole word or at the very end. */
    private fun bankish(t: String) = bankWords.any {
        // The "pay$" branch lets "pay" also match at the end of a longer word, so
        // "com.example.easypay" counts, while "payroll" does not. The other words are plain
        // substrings, so "bank" also matches inside "riverbank".
        if (it == "pay") Regex("(^|[^a-z])pay($|[^a-z])|pay$").containsMatchIn(t)
        else t.contains(it)
    }

    /** A bank or wallet app, judged by its name and its package together. */
    fun isBank(ctx: Context, pkg: String): Boolean = synchronized(moneyApp) {
        // The label and the package are joined with a space and lowercased under the English
        // locale, so the match doesn't change with the phone's language, for example with a dotted
        // capital I.
        moneyApp.getOrPut(pkg) {
            // Never read our own notifications.
            if (pkg == ctx.packageName) false else {
                val label = try { ctx.packageManager.getApplicationInfo(pkg, 0)
                    .loadLabel(ctx.packageManager).toString() } catch (e: Throwable) { "" }
                // A failed label lookup leaves only the package name to be judged.
                bankish((label + " " + pkg).lowercase(Locale.ENGLISH))
            }
        }
    }

    /** This SMS sender name looks like a bank, wallet or lender. */
    fun bankSender(sender: String) = bankish(sender.lowercase(Locale.ENGLISH))

    /** Are this package's notifications read without the user adding it. */
    fun byDefault(ctx: Context, pkg: String): Boolean =
        isBank(ctx, pkg) || isReceiptApp(ctx, pkg) || isSms(ctx, pkg)

    /** App packages the user has taken out. */
    fun off(ctx: Context): Set<String> = prefs(ctx).getStringSet("off", null)?.toSet() ?: emptySet()
    /** App packages the user has added. */
    fun extra(ctx: Context): Set<String> = prefs(ctx).getStringSet("extra", null)?.toSet() ?: emptySet()

    /** Is this app's notifications being read. */
    fun reads(ctx: Context, pkg: String): Boolean =
        pkg !in off(ctx) && (pkg in extra(ctx) || byDefault(ctx, pkg))

    /**
     * Both sets are replaced in one edit. off() and extra() hand out copies made with toSet(), so
     * callers never change the stored sets in place.
     */
    fun setChoice(ctx: Context, off: Set<String>, extra: Set<String>) =
        prefs(ctx).edit().putStringSet("off", off).putStringSet("extra", extra).apply()

    /** Spending limit for the month, in cents. 0 means not set yet. */
    fun limit(ctx: Context): Long = prefs(ctx).getLong("limit", 0L)
    /**
     * The limit is stored in cents, so ₱20,000 is 2,000,000.
     */
    fun setLimit(ctx: Context, cents: Long) = prefs(ctx).edit().putLong("limit", cents).apply()

    /** Day of the month the budget resets on (payday). Defaults to the 1st. */
    fun payday(ctx: Context): Int = prefs(ctx).getInt("payday", 1).coerceIn(1, 31)
    /**
     * The stored day is clamped to 1..31; cycleAt then pulls days such as 31 back to the last day
     * of shorter months.
     */
    fun setPayday(ctx: Context, d: Int) = prefs(ctx).edit().putInt("payday", d.coerceIn(1, 31)).apply()

    // whether the AI may read the ledger
    fun aiReads(ctx: Context): Boolean = prefs(ctx).getBoolean("ai", true)
    /**
     * AI reading is on unless the user turns it off.
     */
    fun setAiReads(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("ai", v).apply()

    // money in and money out
    const val IN = "in"; const val OUT = "out"
    // money lent to someone else: tracked as a receivable, not counted as spending
    const val LENT = "lent"
    // a loan paid back to the user
    const val BACK = "back"
    // money moved between the user's own accounts
    const val OWN = "own"
    // the direction of the money wasn't clear, left for the user to name
    const val ASK = "ask"
    // money the user borrowed, and the user paying it back
    const val OWE = "owe"
    /**
     * Lent or borrowed money has its own kinds so that sum() counts it as neither spending nor
     * income.
     */
    const val REPAY = "repay"
    /**
     * The two loan kinds carry an outstanding balance in Entry.back and Entry.owed.
     */
    fun isLoan(kind: String) = kind == LENT || kind == OWE
    /**
     * The two repayment kinds point at a loan through Entry.loan.
     */
    fun isBack(kind: String) = kind == BACK || kind == REPAY
    /**
     * A borrowing (OWE) is paid back with REPAY; any other loan kind is paid back with BACK.
     */
    fun backOf(loanKind: String) = if (loanKind == OWE) REPAY else BACK

    // ── The ledger ───────────────────────────────────────────────────────

    class Entry(
        val id: Long, var t: Long, var cents: Long,
        var kind: String,                 // in | out | lent | back | owe | repay | own | ask
        var who: String,                  // payee for outs, source for ins
        val app: String,                  // package it came from
        val title: String,
        val raw: String,
        var salary: Boolean = false,      // an incoming entry marked as salary
        var note: String = "",            // the user's word for what it actually was
        var back: Long = 0,               // cents of a LOAN already repaid (loans only)
        var loan: Long = 0,               // a repayment points at its loan, by id
    ) {
        /**
         * The short keys must match what load() reads. id, t, c and k are required there; the rest
         * are optional.
         */
        fun json() = JSONObject().put("id", id).put("t", t).put("c", cents)
            .put("k", kind).put("w", who).put("a", app).put("ti", title).put("r", raw)
            .put("s", salary).put("n", note).put("b", back).put("l", loan)
        // what is still outstanding on a loan
        val owed: Long get() = if (isLoan(kind)) (cents - back).coerceAtLeast(0) else 0
    }

    /**
     * The ledger lives in the app's private files directory.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, "money.json")

    // Set while the last load could not read the whole ledger, so save leaves the file alone.
    private var unreadable = false

    @Synchronized
    fun load(ctx: Context): MutableList<Entry> {
        val out = mutableListOf<Entry>()
        unreadable = false
        try {
            // With no file yet, the ledger is an empty list.
            val f = file(ctx); if (!f.exists()) return out
            val a = JSONArray(f.readText())
            for (i in 0 until a.length()) {
                val j = a.getJSONObject(i)
                // A missing id, t, c or k throws; the other fields fall back to "", false or 0.
                out += Entry(j.getLong("id"), j.getLong("t"), j.getLong("c"),
                    j.getString("k"), j.optString("w"), j.optString("a"),
                    j.optString("ti"), j.optString("r"),
                    salary = j.optBoolean("s"),
                    note = j.optString("n"),
                    back = j.optLong("b"),
                    loan = j.optLong("l"))
            }
        } catch (e: Throwable) { unreadable = true }
        // A read or parse error stops reading and returns whatever entries were read before it.
        return out
    }

    @Synchronized
    fun save(ctx: Context, list: List<Entry>) {
        if (unreadable) return
        // Errors while writing are swallowed, so a caller can't tell that the save failed.
        try {
            // oldest first, only the newest 3000 are kept; written to a temp
            // file and then moved over the ledger
            val a = JSONArray()
            // Example: with 3,005 entries, the five oldest by time are dropped on this save.
            list.sortedBy { it.t }.takeLast(3000).forEach { a.put(it.json()) }
            val f = file(ctx); val tmp = File(ctx.filesDir, "money.json.tmp")
            // The JSON is written to the temp file in full before the rename replaces money.json
            // in the same directory.
            tmp.writeText(a.toString()); tmp.renameTo(f)
        } catch (e: Throwable) {}
    }

    @Synchronized
    fun change(ctx: Context, id: Long, f: (Entry) -> Unit) {
        // The file is rewritten even when no entry has this id, which still sorts and trims the
        // ledger.
        val list = load(ctx); list.find { it.id == id }?.let(f); save(ctx, list)
    }

    // Entries the user deleted, by app + time + amount, so the same
    // notification isn't taken in again. Only the newest 300 are kept.
    private fun goneKey(app: String, t: Long, cents: Long) = "$app|$t|$cents"
    /**
     * The stored set is only read here; delete() writes a new set rather than changing it.
     */
    private fun gone(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("gone", null) ?: emptySet()

    // Remove one entry and undo what hung off it: a repayment gives its amount
    // back to its loan, and removing a loan turns its repayments back into
    // plain in/out entries.
    @Synchronized
    fun delete(ctx: Context, id: Long) {
        val list = load(ctx)
        val e = list.find { it.id == id } ?: return
        // Hand-added entries have an empty app. take() never sees them, so they need no gone key.
        if (e.app.isNotEmpty()) {
            // 299 older keys plus the new one keep the set at no more than 300.
            val g = gone(ctx).sortedBy { it.split('|').getOrNull(1)?.toLongOrNull() ?: 0L }
                .takeLast(299) + goneKey(e.app, e.t, e.cents)
            prefs(ctx).edit().putStringSet("gone", g.toSet()).apply()
        }
        // Example: a loan with back 30,000 losing a 10,000 repayment goes to back 20,000; it never
        // goes below 0.
        if (isBack(e.kind)) list.find { it.id == e.loan }?.let {
            it.back = (it.back - e.cents).coerceAtLeast(0)
        }
        // The loan's repayments are turned back into plain IN or OUT entries before the loan
        // itself goes.
        if (isLoan(e.kind)) unlink(list, e)
        // The entry is removed only after its links are undone, so the lookups above still find
        // it.
        list.remove(e)
        save(ctx, list)
    }

    // Add an entry by hand, for money that never sent a notification.
    @Synchronized
    fun add(ctx: Context, kind: String, cents: Long, who: String, t: Long = System.currentTimeMillis()): Entry {
        val list = load(ctx)
        // System.nanoTime() serves as the id. The empty app marks a hand entry, and "Added by
        // hand" is its title.
        val e = Entry(System.nanoTime(), t, cents, kind, who, "",
            "Added by hand", "")
        list += e
        save(ctx, list)
        return e
    }

    // Loans of this kind with money still outstanding, oldest first.
    fun owed(all: List<Entry>, kind: String = LENT): List<Entry> =
        all.filter { it.kind == kind && it.owed > 0 }.sortedBy { it.t }

    // Turn an existing entry into a repayment of a loan, so the loan's balance
    // drops and the entry stops counting as plain in/out.
    @Synchronized
    fun payBack(ctx: Context, inId: Long, loanId: Long) {
        // Nothing changes unless both ids exist and the target is a LENT or OWE loan.
        val list = load(ctx)
        val inE = list.find { it.id == inId } ?: return
        val loan = list.find { it.id == loanId && isLoan(it.kind) } ?: return
        if (isBack(inE.kind)) list.find { it.id == inE.loan }?.let { it.back = (it.back - inE.cents).coerceAtLeast(0) }
        // Example: lent ₱1,000 (100,000) plus an incoming 40,000 gives back 40,000 and owed
        // 60,000. The entry becomes BACK or REPAY and loses any salary mark.
        inE.kind = backOf(loan.kind); inE.salary = false; inE.loan = loanId; loan.back += inE.cents
        save(ctx, list)
    }

    // Record a repayment against a loan by hand, as a separate entry that
    // points at the loan.
    @Synchronized
    fun paidBack(ctx: Context, loanId: Long, cents: Long, t: Long = System.currentTimeMillis()) {
        // Unlike payBack, this makes a new entry rather than converting one, with the loan's who
        // as the other party.
        val list = load(ctx)
        val loan = list.find { it.id == loanId && isLoan(it.kind) } ?: return
        // back may grow past cents; Entry.owed floors the outstanding amount at 0.
        loan.back += cents
        list += Entry(System.nanoTime(), t, cents, backOf(loan.kind), loan.who, "",
            "Added by hand", "", loan = loanId)
        save(ctx, list)
    }

    /** Reclassify by hand. A repayment gives its amount back to its loan, and
     *  switching a loan to another kind unlinks its repayments. */
    @Synchronized
    fun setKind(ctx: Context, id: Long, kind: String) {
        // The order matters: the old links are undone while e.kind still holds the old kind.
        val list = load(ctx)
        val e = list.find { it.id == id } ?: return
        // If the entry was a repayment, its amount is given back to its loan before it stops being
        // one.
        if (isBack(e.kind)) list.find { it.id == e.loan }?.let { it.back = (it.back - e.cents).coerceAtLeast(0) }
        // A loan that keeps its kind keeps its repayments; only a real change of kind unlinks them
        // and resets back.
        if (isLoan(e.kind) && kind != e.kind) { unlink(list, e); e.back = 0 }
        e.kind = kind
        // Only IN entries may carry the salary mark.
        if (kind != IN) e.salary = false
        // The loan link survives only when the new kind is a repayment.
        if (!isBack(kind)) e.loan = 0
        else list.find { it.id == e.loan }?.let { it.back += e.cents }
        save(ctx, list)
    }

    /**
     * BACK becomes IN and REPAY becomes OUT, the plain direction each repayment had.
     */
    private fun unlink(l: List<Entry>, loan: Entry) {
        l.filter { isBack(it.kind) && it.loan == loan.id }
            .forEach { it.kind = if (it.kind == BACK) IN else OUT; it.loan = 0 }
    }

    /** Start over: deletes the ledger file. */
    @Synchronized
    fun forget(ctx: Context) {
        // Only the ledger file is removed; settings, the gone keys and warning marks stay in the
        // preferences.
        try { file(ctx).delete() } catch (_: Throwable) {}
    }

    // ── Parsing ──────────────────────────────────────────────────────────

    // an amount written with PHP, Php, ₱ or P in front
    private const val AMT = """(?<![A-Za-z])(?:PHP|Php|₱|P)\s?(\d{1,3}(?:,\d{3})+(?:\.\d{1,2})?|\d+(?:\.\d{1,2})?)"""
    // where a name or description ends
    private const val STOP = """(?=\s+with your|\s+has been|\s+was successful|\s+from your|\s+using|\s+via|\s+and earned|\s+on \d|\.\s+(?-i:[A-Z][a-z])|\.?\s*${'$'})"""

    /**
     * Group 1 is the number alone. The lookbehind refuses a P inside a word, so "TOP 50" is no
     * amount, while "PHP 1,250.50" yields "1,250.50".
     */
    private val amount = Regex(AMT)

    // "paid / sent / transferred ... PHP x at NAME"
    private val paidTo = Regex(
        """(?:paid|sent|transferred|spent|(?:payment|transfer|purchase|cash[- ]?out) of)\s+$AMT\s+(?:of [A-Za-z]+\s+)?(?:at|to)\s+(.+?)$STOP""",
        RegexOption.IGNORE_CASE)

    // "received / got / credited PHP x from NAME"
    private val gotFrom = Regex(
        """(?:received|got|credited)\s+$AMT\s+(?:of [A-Za-z]+\s+)?from\s+(.+?)$STOP""",
        RegexOption.IGNORE_CASE)

    // "NAME has sent you ..."
    private val sentYou = Regex("""^(.+?)\s+(?:has\s+)?sent you""", RegexOption.IGNORE_CASE)

    /**
     * Checked first in parse(), so a transfer to savings is OWN even when it also says "sent".
     */
    private val ownWords = listOf("goalsave", "go save", "save the change",
        "to your deposit account", "to your savings", "between your accounts",
        "to your own account", "from your savings")
    /**
     * These are checked before outWords, so "A friend sent you PHP 500" is income even though
     * "sent" appears.
     */
    private val inSure = listOf("you received", "you've received", "you have received",
        "sent you", "credited to your", "has been credited", "was credited",
        "money received", "cash in", "cash-in", "refund")
    /**
     * A text with both an out word and a later in word, such as "you paid … credited", is read as
     * out.
     */
    private val outWords = listOf("you paid", "you have paid", "you've paid", "payment successful",
        "your payment", "payment of", "you sent", "you've sent", "you have sent", "sent money",
        "purchase", "you bought", "withdraw", "cash out", "cash-out", "debited",
        "bills payment", "bill payment", "you transferred", "you've transferred", "you have transferred",
        "transfer of", "transfer successful", "was charged", "you spent")
    /**
     * Weaker income words are checked only after no out word matched.
     */
    private val inWords = listOf("received from", "credited", "deposited to your", "salary", "incoming")
    /**
     * Any of these without a clear direction gives an ASK entry, unless advert words are present.
     */
    private val moneyWords = listOf("transfer", "payment", "paid", "sent", "received", "deposit",
        "withdraw", "debit", "credit", "purchase", "charged", "transaction", "balance",
        "bill", "fee", "top up", "top-up", "cash", "loan", "due", "remit",
        "refund", "order")

    // Words that mark an advert rather than a payment.
    private val advert = listOf("cashback", "voucher", "promo", "discount", "up to p",
        "up to ₱", "chance to win", "for as low as", "learn more", "claim your", "apply now")

    // Texts about something that hasn't happened yet, or that isn't a payment:
    // amounts due, charges to come, one-time codes, statements.
    private val notYet = listOf("is due", "amount due", "due on", "due date", "minimum amount",
        "will be charged", "will be debited", "will be deducted", "upcoming",
        "otp", "one-time pin", "one time pin", "one-time password", "verification code",
        "do not share", "don't share",
        "statement of account", "your statement")

    // An amount right after these words is a balance, limit or discount, not
    // the money that moved.
    private val notThis = Regex("""(balance|bal\.|available|limit|subtotal|sub-total|savings|you saved|discount|voucher|cashback)[^0-9]*$""")
    // a real total usually has these just before the amount
    private val totalWord = Regex("""((?<!sub)(?<!sub-)total|amount paid|total paid|you paid|paid|charged|amount)[^0-9]*$""")

    // ── Receipts from mail, shopping and ride apps ───────────────────────

    private val receiptSure = listOf(
        "receipt", "invoice",
        "order confirmed", "order confirmation", "thank you for your order", "thanks for your order",
        "thank you for your purchase", "thanks for your purchase", "payment confirmation",
        "payment confirmed", "payment successful", "you paid", "amount paid", "total paid",
        "has been charged", "was charged", "booking confirmed", "order total", "grand total")
    /**
     * Weak receipt words: they only let a receipt be read when no marketing words ruled it out
     * first.
     */
    private val receiptMaybe = listOf("total", "your order", "your booking", "your trip",
        "your ride", "delivered", "order #", "order no")

    /** One thing read from a peso amount. */
    class Parsed(val kind: String, val cents: Long, val who: String)

    /**
     * Example: "1,250.5" splits into "1250" and "5"; "5" padded to "500" and cut to "50" gives
     * 125050. A third decimal is cut off, and a non-number gives -1.
     */
    fun cents(s: String): Long {
        val parts = s.replace(",", "").split(".")
        val p = parts[0].toLongOrNull() ?: return -1
        // The padded fraction is cut to two digits, so "1.234" gives 123 cents.
        val c = if (parts.size > 1) (parts[1] + "00").take(2).toLongOrNull() ?: return -1 else 0L
        return p * 100 + c
    }

    /** The amount that moved. Skips amounts written as a balance or discount.
     *  A notification takes the first amount left; a receipt takes the last
     *  one written after a total word, else the largest. */
    private fun pick(text: String, receipt: Boolean): Long {
        // Every peso amount in the text is found, and each one is then judged by the words just
        // before it.
        val all = amount.findAll(text).toList()
        if (all.isEmpty()) return -1
        val kept = mutableListOf<Pair<Long, Boolean>>()   // cents, is it a total
        // End of the previous match, so the words written for one amount never count for the next
        // one.
        var prev = 0
        for (m in all) {
            // Example: in "Balance: PHP 5,000. You paid PHP 200" the first amount's lead "balance:
            // " is skipped; the second lead starts after the first amount, so only ". you paid "
            // counts, and 20000 is taken.
            val lead = text.substring(maxOf(prev, m.range.first - 40), m.range.first).lowercase(Locale.ENGLISH)
            prev = m.range.last + 1
            if (notThis.containsMatchIn(lead)) continue
            val c = cents(m.groupValues[1])
            // Zero amounts are never kept.
            if (c > 0) kept += c to (totalWord.containsMatchIn(lead))
        }
        if (kept.isEmpty()) return -1
        // A bank or wallet notification names the moved amount first.
        if (!receipt) return kept.first().first
        // Example: a receipt with subtotal 900, total 1,000 and later a voucher 100 ignores the
        // subtotal and voucher and takes 1,000, the last amount marked as a total.
        return kept.lastOrNull { it.second }?.first ?: kept.maxOf { it.first }
    }

    /** Read a notification. Null means "not a transaction notification",
     *  not "money I couldn't read". */
    fun parse(title: String, text: String): Parsed? {
        // The title and text are joined with ". " so the title's end reads as a sentence end for
        // STOP.
        val body = "$title. $text".trim()
        val hay = body.lowercase(Locale.ENGLISH)
        // Whole-word matching keeps "otp" from matching inside "hotpot".
        if (notYet.any { Regex("(^|[^a-z])" + Regex.escape(it) + "($|[^a-z])").containsMatchIn(hay) }) return null
        // The amount is taken from the text when it has one, and from the title otherwise.
        val cents = pick(text, false).let { if (it > 0) it else pick(title, false) }
        if (cents <= 0) return null

        if (ownWords.any { hay.contains(it) })
            // A nameless own transfer is named "My own transfer".
            return Parsed(OWN, cents, title.ifEmpty { "My own transfer" }.clean())
        if (inSure.any { hay.contains(it) }) return income(text, cents, title)
        if (outWords.any { hay.contains(it) }) {
            // Group 1 of paidTo is the amount, so group 2 is the payee; with no match the title
            // names the payee.
            val who = paidTo.find(text)?.groupValues?.get(2)?.clean().orEmpty()
            return Parsed(OUT, cents, who.ifEmpty { title.clean() })
        }
        // Reached only when no own, sure-income or out word matched.
        if (inWords.any { hay.contains(it) }) return income(text, cents, title)

        // Money words but no clear direction: kept and left for the user to name.
        if (moneyWords.any { hay.contains(it) }) {
            // An advert with a peso figure in it is not a transaction.
            if (advert.any { hay.contains(it) }) return null
            // The title stands in as the name because no direction or counterpart could be read.
            return Parsed(ASK, cents, title.clean())
        }
        return null
    }

    /**
     * Cuts names to 60 characters after stripping trailing dots, commas and spaces.
     */
    private fun String.clean() = trim().trimEnd('.', ',', ' ').take(60)
    private fun income(text: String, cents: Long, title: String): Parsed {
        // The sender is looked for only in the text, first as "received … from NAME", then as
        // "NAME sent you".
        val who = gotFrom.find(text)?.groupValues?.get(2) ?: sentYou.find(text)?.groupValues?.get(1)
        // An empty or missing name falls back to the cleaned title.
        val clean = who?.let { it.clean() }.orEmpty().ifEmpty { title.clean() }
        return Parsed(IN, cents, clean)
    }

    /** Read a receipt from a mail, shopping or ride app's notification. */
    fun parseReceipt(title: String, text: String, appName: String): Parsed? {
        // Unlike parse(), the joined body isn't trimmed, but only the lowercased hay is searched
        // here.
        val body = "$title. $text"
        val hay = body.lowercase(Locale.ENGLISH)
        if (notYet.any { Regex("(^|[^a-z])" + Regex.escape(it) + "($|[^a-z])").containsMatchIn(hay) }) return null

        // marketing mail is refused unless it also has a sure receipt word
        val sure = receiptSure.any { hay.contains(it) }
        // A sure receipt word overrides advert, newsletter and "% off" words.
        if (!sure && (advert.any { hay.contains(it) } ||
                listOf("unsubscribe", "newsletter", "% off").any { hay.contains(it) })) return null

        // a payment written in mail form is read the way a bank notification is
        val payment = parse(title, text)
        // A mail that reads as a clear payment keeps that reading; an ASK result falls through to
        // receipt reading.
        if (payment != null && payment.kind != ASK) return payment

        // Without a sure or a maybe receipt word, nothing is taken.
        if (!sure && receiptMaybe.none { hay.contains(it) }) return null
        // In receipt mode the amount after a total word is preferred over the first one.
        val cents = pick(text, true).let { if (it > 0) it else pick(title, true) }
        if (cents <= 0) return null
        // the merchant is taken from the subject line, else the app's name
        val who = title.trim().trimEnd('.', ',', ' ').take(60).ifEmpty { appName }
        // A receipt counts as money out unless it mentions a refund.
        val kind = if ("refund" in hay) IN else OUT
        return Parsed(kind, cents, who)
    }

    // ── Taking one in ────────────────────────────────────────────────────

    @Synchronized
    fun take(ctx: Context, pkg: String, title: String, text: String, time: Long, quiet: Boolean = false) {
        // For SMS the title holds the sender's name.
        val sms = isSms(ctx, pkg)
        // A text from a sender that isn't a bank is dropped here.
        if (sms && !bankSender(title)) return

        // The app's label is only the merchant fallback for receipts; a failed lookup gives "".
        val appLabel = ctx.packageManager.let {
            try { it.getApplicationInfo(pkg, 0).loadLabel(it).toString() } catch (e: Throwable) { "" }
        }
        // An app that is both a receipt app and a bank is read as a bank, and an SMS app is never
        // a receipt app.
        val receipt = !sms && isReceiptApp(ctx, pkg) && !isBank(ctx, pkg)
        val p = (if (receipt) parseReceipt(title, text, appLabel) else parse(title, text)) ?: return
        // A deleted entry is matched by exact package, post time and amount, so the same
        // notification posted again is not taken back in.
        if (goneKey(pkg, time, p.cents) in gone(ctx)) return
        // After loading, this package's own duplicates are checked: same amount and the same text
        // or time, within ten minutes.
        val list = load(ctx)
        // the same app already posted this one
        if (list.any { it.app == pkg && it.cents == p.cents &&
                (it.raw == text || it.t == time) && Math.abs(it.t - time) < 10 * 60_000 }) return

        // The same payment already seen from another app within three hours:
        // merge the two rather than counting it twice.
        val match = list.firstOrNull {
            // A cross-app match needs a different, non-empty app, the same amount within three
            // hours, at least one receipt-app side, and kinds that agree or where one is ASK.
            it.app.isNotEmpty() && it.app != pkg && it.cents == p.cents && Math.abs(it.t - time) < 3L * 3_600_000 &&
                (receipt || isReceiptApp(ctx, it.app) && !isBank(ctx, it.app)) &&
                (it.kind == p.kind || it.kind == ASK || p.kind == ASK)
        }
        // An app notification and an SMS of the same payment are one payment.
        list.firstOrNull {
            // An app and SMS pair of the same kind within 15 minutes ends here, even when a
            // receipt match was also found.
            it.app.isNotEmpty() && it.app != pkg && it.cents == p.cents && it.kind == p.kind &&
                Math.abs(it.t - time) < 15L * 60_000 && (sms || isSms(ctx, it.app))
        }?.let { return }
        // A merged payment never becomes a second entry and never gives a warning.
        if (match != null) {
            when {
                // An ASK entry takes the clearer kind; only a receipt's merchant name replaces
                // who.
                match.kind == ASK && p.kind != ASK -> { match.kind = p.kind; if (receipt) match.who = p.who; save(ctx, list) }
                // A receipt renames a matching entry's payee unless the user has written a note on
                // it.
                receipt && match.kind == p.kind && match.note.isEmpty() -> { match.who = p.who; save(ctx, list) }
                else -> {}
            }
            // In every other case the existing entry is left as it is.
            return
        }

        // The id comes from System.nanoTime(), like hand entries.
        val e = Entry(System.nanoTime(), time, p.cents, p.kind, p.who, pkg, title, text)
        // The totals before are taken without the new entry and for the window holding the
        // notification's time, so warn can see which mark this payment crossed.
        val before = sum(ctx, list, time)
        list += e
        save(ctx, list)
        // quiet: saved, but nothing is said to the user
        if (quiet) return
        // Only OUT entries can warn and only ASK entries ask; any error there is swallowed, and
        // the entry stays saved.
        if (p.kind == OUT) try { warn(ctx, e, before, sum(ctx, list, time), list) } catch (_: Throwable) {}
        else if (p.kind == ASK) try { tell(ctx, askLine(e)) } catch (_: Throwable) {}
    }


    // ── The budget window: payday to payday ──────────────────────────────

    // puts the calendar on the payday, clamped to the month's last day
    private fun cycleAt(day: Int, c: Calendar) {
        // Example: payday 31 in a 28-day February lands on the 28th.
        c.set(Calendar.DAY_OF_MONTH, minOf(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)))
    }

    /** The start of this budget month and the start of the next: from one
     *  payday to the next. */
    fun cycle(ctx: Context, now: Long = System.currentTimeMillis()): LongArray {
        // Example: payday 31 and now 10 March. The 31 March candidate is after now, so the start
        // steps back to 28 February, and the end is March clamped to the 31st. The window runs 28
        // Feb 00:00 up to 31 Mar 00:00.
        val day = payday(ctx)
        // Calendar.getInstance() uses the device's time zone, so the window starts at local
        // midnight.
        val c = Calendar.getInstance(); c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        cycleAt(day, c)
        // The candidate is today's month clamped to payday, at midnight; if it lies in the future,
        // the window began a month earlier.
        if (c.timeInMillis > now) {
            // today is before this month's payday, so the window began last
            // month. Step back from the 1st so the clamping lands in that month.
            c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, -1); cycleAt(day, c)
        }
        // The end is worked out on a copy so the start stays in c.
        val end = c.clone() as Calendar
        end.set(Calendar.DAY_OF_MONTH, 1); end.add(Calendar.MONTH, 1); cycleAt(day, end)
        return longArrayOf(c.timeInMillis, end.timeInMillis)
    }

    /**
     * One budget window's totals, with its entries newest first.
     */
    class Sum(val start: Long, val end: Long, val spent: Long, val income: Long,
              val limit: Long, val daysLeft: Int, val list: List<Entry>) {
        /**
         * left is negative once spending passes the limit.
         */
        val left get() = limit - spent
        /**
         * Example: limit 2,000,000, spent 1,400,000, 12 days left gives 50,000, that is ₱500 a
         * day. Overspending gives 0, and with no limit the result is 0.
         */
        val perDay get() = if (limit <= 0) 0L else (left.coerceAtLeast(0)) / maxOf(daysLeft, 1)
        /**
         * Integer percent that can pass 100; example: 850,000 of 1,000,000 is 85.
         */
        val pct get() = if (limit <= 0) 0 else ((spent * 100) / limit).toInt()
    }

    /**
     * load(ctx) runs only when no list is passed; take() passes its own list so the unsaved totals
     * are used.
     */
    fun sum(ctx: Context, all: List<Entry> = load(ctx),
            now: Long = System.currentTimeMillis()): Sum {
        val (s, e) = cycle(ctx, now)
        // The window is half-open, so an entry at exactly the next payday midnight belongs to the
        // next window.
        val list = all.filter { it.t in s until e }.sortedByDescending { it.t }
        // days until the window ends, rounded up, at least one
        val days = (((e - now) + 86_399_999) / 86_400_000L).toInt().coerceAtLeast(1)
        // Only OUT and IN count; loans, repayments, own transfers and ASK entries are left out of
        // both totals.
        return Sum(s, e, list.filter { it.kind == OUT }.sumOf { it.cents },
            list.filter { it.kind == IN }.sumOf { it.cents }, limit(ctx), days, list)
    }

    // ── Showing money ────────────────────────────────────────────────────

    /** 1234567 → "₱12,345.67". Negatives get a real minus, not a paren. */
    fun peso(cents: Long): String {
        // Example: -150 gives "-₱1.50"; the sign is put in front of the peso sign.
        val neg = cents < 0; val a = Math.abs(cents)
        // The English locale fixes the comma grouping and dot decimals whatever the phone's
        // language.
        val s = String.format(Locale.ENGLISH, "%,d.%02d", a / 100, a % 100)
        return (if (neg) "-" else "") + "₱" + s
    }

    /** What the user typed into a money field, tolerant of how people write
     *  money: "50,000", "50000.00", "₱50000". -1 when it isn't one. */
    fun typed(s: String): Long {
        // Longer prefixes are stripped before "P", so "PHP 500" doesn't leave "HP 500"; only these
        // exact spellings are removed.
        val t = s.trim().removePrefix("₱").removePrefix("PHP").removePrefix("Php")
            .removePrefix("P").trim()
        // A blank field or a bare prefix gives -1 rather than 0.
        if (t.isEmpty()) return -1
        return cents(t)
    }

    // ── Telling the user ─────────────────────────────────────────────────

    private fun tell(ctx: Context, line: String) {
        // The line from Watch.callName is queued with Watch.queueLine and also handed to
        // Nudge.post when Nudge.canPost allows it.
        Skin.load(ctx)
        val spoken = Watch.callName(ctx, line)
        Watch.queueLine(ctx, spoken)
        if (Nudge.canPost(ctx)) {
            // The AI's name falls back to the current skin's name when none is set.
            val ai = Store.get(ctx).aiName.ifEmpty { Skin.cur.name }
            Nudge.post(ctx, ai, spoken)
        }
    }

    // picks the line written for the current skin
    private fun by(l: String, n: String, j: String) =
        when (Skin.cur) { Skin.NASH -> n; Skin.JELLY -> j; else -> l }

    /**
     * Built for ASK entries, which have no direction yet.
     */
    private fun askLine(e: Entry) =
        "I saw ${peso(e.cents)} in a bank notification but I'm not sure if it went out or came in. Open Money Guard and tell me."

    /**
     * Checks run in order and each returns after speaking, so one payment gives at most one
     * message.
     */
    private fun warn(ctx: Context, e: Entry, before: Sum, now: Sum, all: List<Entry>) {
        Skin.load(ctx)
        // The warning marks live in the same "money" preferences as the settings.
        val sp = prefs(ctx)
        // A payment with no payee is spoken as "that".
        val peso = peso(e.cents); val at = e.who.ifEmpty { "that" }

        if (now.limit > 0) {
            // one message per threshold per budget month, the highest crossed first
            val steps = intArrayOf(100, 80, 50)
            // Scanning 100, 80, 50 picks the highest mark this payment crossed; example: limit
            // 1,000,000, going from 45% to 85% crosses 50 and 80, and 80 is spoken.
            val hit = steps.firstOrNull { before.pct < it && now.pct >= it }
            // The mark is kept per window start, so a new budget month starts again from no
            // warnings.
            val key = "warned_" + now.start
            // A mark already spoken this month, or a lower one, isn't repeated, even if spending
            // drops and crosses it again.
            if (hit != null && sp.getInt(key, 0) < hit) {
                sp.edit().putInt(key, hit).apply()
                val left = peso(now.left.coerceAtLeast(0)); val days = now.daysLeft
                tell(ctx, when (hit) {
                    80 -> by("Careful. $peso at $at puts you at ${now.pct}% of your budget. Only $left for $days days. Make it last.",
                        "$peso at $at. ${now.pct}% of the budget used. $left left for $days days. Slow down.",
                        "Hey hey! $peso at $at means ${now.pct}% is used up! Only $left for $days days. Let's be careful, okay?")
                    100 -> by("That's it. $peso at $at and your budget is gone, with $days days until payday. Not one more purchase, darling.",
                        "$peso at $at. Your budget is finished. $days days to payday. Stop here.",
                        "Oh no! $peso at $at and the budget is all gone! $days days until payday. No more buying, okay? I mean it!")
                    else -> by("$peso at $at. Half your budget is spent, $left left for $days days. I'm watching.",
                        "$peso at $at. Half the budget is gone. $left left, $days days to go.",
                        "$peso at $at! That's half the budget already. $left left for $days days. You can do it!")
                })
                // A threshold message replaces the big-payment, spree and night checks for this
                // payment.
                return
            }
        }

        // a single large payment: 15% of the limit, and at least ₱500
        if (now.limit > 0 && e.cents >= maxOf(now.limit * 15 / 100, 50_000L)) {
            tell(ctx, by("$peso at $at in one go? That's a big bite out of your budget. I hope it was worth it.",
                "$peso at $at. A large one. Noted.",
                "Whoa, $peso at $at! That's a big one! Was it something you really needed?"))
            return
        }

        // three or more payments within an hour, at most once every three hours
        val hourAgo = e.t - 3_600_000; val recent = all.count { it.kind == OUT && it.t in hourAgo..e.t }
        // The count includes the new entry itself, since it was added to the list before warn
        // runs.
        if (recent >= 3 && e.t - sp.getLong("spreeAt", 0) > 3 * 3_600_000) {
            sp.edit().putLong("spreeAt", e.t).apply()
            tell(ctx, by("Three payments in an hour. Put the phone down before the fourth, darling.",
                "Three payments within the hour. Take a breath before the next.",
                "That's three payments in one hour! Let's pause the shopping for a bit, okay?"))
            return
        }
        // a payment between 23:00 and 05:00, at most once every twelve hours
        val hr = Calendar.getInstance().apply { timeInMillis = e.t }.get(Calendar.HOUR_OF_DAY)
        // The hour is read in the device's time zone, so 23:30 and 04:59 local both count.
        if ((hr >= 23 || hr < 5) && e.t - sp.getLong("nightAt", 0) > 12 * 3_600_000) {
            sp.edit().putLong("nightAt", e.t).apply()
            tell(ctx, by("Shopping this late? $peso at $at. Tired minds spend badly. Sleep on the next one.",
                "$peso at $at, this late. Decide the next one in the morning.",
                "$peso at $at this late at night? Sleepy shopping is dangerous! Let's decide tomorrow, okay?"))
        }
    }


    // ── What the AI is told ──────────────────────────────────────────────

    /** The ledger summary the AI reads: the budget month, spending by shop,
     *  the month before, the entries, and open loans both ways. */
    fun report(ctx: Context): String {
        // Checked in this order: a missing listener or the user's switch comes before the
        // AI-reading choice.
        if (!available(ctx) || !on(ctx)) return "Money Guard is not turned on."
        if (!aiReads(ctx))
            return "The user has switched off AI reading of their money ledger. Tell them it can be turned on in Money Guard."
        val list = load(ctx)
        val s = sum(ctx, list)
        // English month names keep the report the same whatever the phone's language.
        val d = SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH)
        val day = SimpleDateFormat("MMM d", Locale.ENGLISH)
        val b = StringBuilder()
        // end - 1 is the last millisecond inside the window, so the last day shown is the day
        // before the next payday.
        b.append("Budget month ").append(day.format(s.start)).append(" to ")
            .append(day.format(s.end - 1)).append(" (payday to payday), ")
            .append(s.daysLeft).append(" days left.\n")
        b.append("Spent ").append(peso(s.spent)).append(", received ").append(peso(s.income))
        if (s.limit > 0) {
            b.append(", spending limit ").append(peso(s.limit)).append(", left ")
                .append(peso(s.left)).append(", safe to spend per day ").append(peso(s.perDay))
        } else b.append(". No spending limit is set yet")
        b.append(".\n")
        b.append("By shop: ")
        // OUT entries are grouped by payee, with an empty payee grouped as "Unknown", and the 12
        // biggest totals are kept.
        val byWho = s.list.filter { it.kind == OUT }.groupBy { it.who.ifEmpty { "Unknown" } }
            .mapValues { (_, v) -> v.sumOf { it.cents } }
            .entries.sortedByDescending { it.value }.take(12)
        b.append(byWho.joinToString("; ") { "${it.key} ${peso(it.value)}" }.ifEmpty { "nothing yet" })
        // last month, for comparison
        val prev = sum(ctx, list, s.start - 1)
        // The month before is left out when it has no entries at all.
        if (prev.list.isNotEmpty())
            b.append("\nThe month before: spent ").append(peso(prev.spent))
                .append(", received ").append(peso(prev.income)).append(".")
        // The legend tells the reader that the loan and own kinds count as neither spending nor
        // income.
        b.append("\nEntries, newest first (own = moved between the user's own accounts, lent = money lent to someone, back = a loan paid back to the user, owe = money the user borrowed, repay = the user paying a borrowing back; these count as neither):\n")
        // At most the 80 newest entries of this window are listed.
        for (e in s.list.take(80)) {
            val note = if (e.note.isNotEmpty()) "  note: ${e.note}" else ""
            b.append(d.format(e.t)).append("  ").append(e.kind).append("  ")
                .append(peso(e.cents)).append("  ").append(e.who)
                .append(if (e.salary) "  (salary)" else "").append(note).append('\n')
        }
        // Loans the user lent that are still waiting to be paid back.
        val receivable = owed(list)
        // Receivables come from the whole ledger, not just this window, oldest first.
        if (receivable.isNotEmpty()) {
            b.append("Money the user lent out and is still owed (not counted as spent): ")
            b.append(peso(receivable.sumOf { it.owed })).append(" in all.\n")
            receivable.forEach { e ->
                val to = e.who.ifEmpty { "someone" }
                val done = if (e.back > 0) ", ${peso(e.back)} paid back so far, ${peso(e.owed)} still owed"
                    else ", none paid back yet"
                b.append(d.format(e.t)).append("  lent to ").append(to).append("  ")
                    .append(peso(e.cents)).append(done)
                    .append(if (e.note.isNotEmpty()) "  note: ${e.note}" else "").append('\n')
            }
        }
        // And the other way: what the user borrowed and still has to pay back.
        val debt = owed(list, OWE)
        // Only borrowings with money still to pay are listed.
        if (debt.isNotEmpty()) {
            b.append("Money the user borrowed and still has to pay back (not counted as received): ")
            b.append(peso(debt.sumOf { it.owed })).append(" in all.\n")
            debt.forEach { e ->
                val from = e.who.ifEmpty { "someone" }
                b.append(d.format(e.t)).append("  borrowed from ").append(from).append("  ")
                    .append(peso(e.cents)).append(if (e.back > 0)
                        ", ${peso(e.back)} paid back so far, ${peso(e.owed)} still to pay"
                    else ", nothing paid back yet")
                    .append(if (e.note.isNotEmpty()) "  note: ${e.note}" else "").append('\n')
            }
        }
        // Closing lines that tell the AI how to use the numbers above.
        b.append("Amounts are exact, read from the bank's notifications. Items bought are not known, only the shop and amount. ")
        b.append("Be honest and kind; give one concrete piece of advice.")
        return b.toString()
    }

}
