/*
 * Robolectric tests for reading bank payment notifications into a ledger, and for the money page
 * that edits that ledger. Each test sets up state first: a launchable app registered in the shadow
 * package manager, Money switches and limit, or ledger entries. It then drives either the
 * notification listener directly or the page through taps, and checks the ledger, queued warning
 * lines, posted notifications or the figures on screen. Dialog flows follow a fixed order: a tap
 * opens the dialog, `choose` picks a list item, `fields` fills the text boxes, and `ok` confirms
 * and idles the main looper so the click's handling runs.
 */
package app.elveto.launcher

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * This is a getter, so it reads the application Robolectric has set up for the running test
     * each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val bank = "ph.example.bank"

    /**
     * The activity is registered with a MAIN/LAUNCHER filter so the package is listed as a
     * launchable app. The label is set on both the activity and its application info, so a label
     * lookup through either one returns it.
     */
    private fun install(pkg: String, label: String) {
        val cn = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = cn.className; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        shadowOf(app.packageManager).addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Every notification has id 1 and channel "x". `at` is the post time. When `big` is given it
     * becomes BigTextStyle text, so the full sentence sits only in the expanded text while the
     * content text stays cut short.
     */
    private fun note(pkg: String, title: String, text: String, at: Long, big: String? = null) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification.Builder(app, "x").setContentTitle(title).setContentText(text)
            .apply { big?.let { style = Notification.BigTextStyle().bigText(it) } }.build(), Process.myUserHandle(), null, at)

    /**
     * The service is only created here, not connected, so tests call onListenerConnected
     * themselves when they need it.
     */
    private fun listener() = Robolectric.buildService(MoneyListener::class.java).create().get()

    /**
     * Searches depth first and includes `v` itself. Returns the first view whose content
     * description matches, or null.
     */
    private fun find(v: View, desc: String): View? = if (v.contentDescription == desc) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), desc) } }

    /**
     * Fails the test with a null-pointer exception if nothing carries that description.
     */
    private fun tap(home: HomeActivity, desc: String) { find(home.root, desc)!!.performClick() }

    /** The figure beside a label in the page's window card, once the amounts have rolled. */
    private fun figure(v: View, label: String): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The label and its figure are expected to be siblings in a LinearLayout, with the figure
        // at index 1.
        if (v is TextView && v.text.toString() == label) return ((v.parent as LinearLayout).getChildAt(1) as TextView).text.toString()
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { figure(g.getChildAt(it), label) } }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /** The dialog's positive button; its click arrives through the main looper. */
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Looks up the item's position by its text in the newest dialog's list and clicks it there.
     */
    private fun choose(item: String) = shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOf(item))
    /**
     * Collects the EditTexts in tree order. Tests rely on that order: the amount box comes first
     * and the name box second.
     */
    private fun fields(d: AlertDialog): List<EditText> {
        fun walk(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList()
        return walk(d.window!!.decorView)
    }

    @Test fun bankPaymentLandsInTheLedgerAndOnePastTheMarkWarns() {
        install(bank, "GoBank")
        // The permission is granted so the warning can appear as a real notification, which is
        // checked further down.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The limit is in cents here (40_000 = PHP 400.00), so 25_000 + 10_000 = 35_000 cents is
        // 87.5% of it, shown as 87%.
        Money.setOn(app, true); Money.setLimit(app, 40_000)
        val now = System.currentTimeMillis()
        val l = listener()
        // Already showing when the listener connects: taken in quietly, though it crosses half.
        shadowOf(l).addActiveNotification(note(bank, "GoBank", "You have paid PHP 250.00 to…", now - 60_000,
            "You have paid PHP 250.00 to Jollibee."))
        // Connecting reads the notification already on display into the ledger without queuing a
        // warning.
        l.onListenerConnected()
        assertTrue(Watch.takeLines(app).isEmpty())
        l.onNotificationPosted(note(bank, "GoBank", "You have paid PHP 100.00 to…", now, "You have paid PHP 100.00 to Grab Food."))
        // Entries are sorted by time because the test makes no claim about the order load returns.
        val e = Money.load(app).sortedBy { it.t }
        // The name of each payee comes from the big text, because the content text stops at "to…".
        assertEquals(listOf(25_000L, 10_000L), e.map { it.cents })
        assertEquals(listOf("Jollibee", "Grab Food"), e.map { it.who })
        assertTrue(e.all { it.kind == Money.OUT && it.app == bank })
        val lines = Watch.takeLines(app)
        assertEquals(1, lines.size); assertTrue(lines[0], lines[0].contains("Grab Food") && lines[0].contains("87%"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        // The title is the assistant's own name, or the current skin's name when that setting is
        // empty.
        assertEquals(Store.get(app).aiName.ifEmpty { Skin.cur.name }, posted[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals(lines[0], posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun anAppSwitchedOffOnThePageIsNotRead() {
        install(bank, "GoBank")
        Money.setOn(app, true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openMoney()
        // The first tap opens the per-app list and the second switches this app off.
        tap(home, "Apps it reads"); tap(home, "GoBank")
        assertTrue(bank in Money.off(app))
        val l = listener()
        l.onNotificationPosted(note(bank, "GoBank", "You have paid PHP 100.00 to Jollibee.", System.currentTimeMillis()))
        assertTrue(Money.load(app).isEmpty())
        // Back on for the app, but Money Guard itself switched off: still nothing is read.
        tap(home, "GoBank"); tap(home, "Money Guard")
        assertTrue(Money.reads(app, bank)); assertFalse(Money.on(app))
        l.onNotificationPosted(note(bank, "GoBank", "You have paid PHP 120.00 to Jollibee.", System.currentTimeMillis()))
        assertTrue(Money.load(app).isEmpty())
    }

    /**
     * Four posts are made: 2 hours old, 1 hour old with big text, 48 hours old, and one from this
     * launcher's own package. Only the first two come back, newest first.
     */
    @Test fun whispersKeepsTheNewestNotifications() {
        install("com.example.chat", "Chat Pal")
        val now = System.currentTimeMillis(); val hour = 3_600_000L
        val l = listener()
        val ana = note("com.example.chat", "Ana", "See you at six", now - 2 * hour)
        l.onNotificationPosted(ana)
        l.onNotificationPosted(note("com.example.chat", "Ben", "Running late", now - hour, "Running late, sorry, the bus broke down"))
        l.onNotificationPosted(note("com.example.chat", "Cy", "Two days old", now - 48 * hour))
        l.onNotificationPosted(note(app.packageName, "Her", "Her own line", now))
        // The already-recorded notification is offered again when the listener connects, and the
        // result still holds it once.
        shadowOf(l).addActiveNotification(ana); l.onListenerConnected()
        val r = Whispers.recent(app)
        assertEquals(listOf("Ben", "Ana"), r.map { it.getString("title") })
        // The app name is the label registered by install. The text is the big text, and the time
        // is the post time.
        assertEquals("Chat Pal", r[0].getString("app"))
        assertEquals("Running late, sorry, the bus broke down", r[0].getString("text"))
        assertEquals(now - hour, r[0].getLong("time"))
    }

    @Test fun pageAddAndDeleteChangeTheLedgerAndTheWindowsSums() {
        // The first-run tour stays shut, so back closes this page alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("rail", 0).edit().putBoolean("toured", true).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openMoney()
        tap(home, "Add by hand"); choose("Spent")
        // The currency sign and thousands comma are ignored, so "₱1,250.50" is stored as 125_050
        // cents.
        fields(dialog()).let { it[0].setText("₱1,250.50"); it[1].setText("Jollibee") }
        ok()
        val e = Money.load(app).single()
        assertEquals(Money.OUT, e.kind); assertEquals(125_050L, e.cents); assertEquals("Jollibee", e.who)
        assertEquals("₱1,250.50", figure(home.root, "Spent"))
        // Something that isn't an amount adds nothing.
        tap(home, "Add by hand"); choose("Received")
        fields(dialog())[0].setText("lots")
        ok()
        assertEquals(1, Money.load(app).size)
        // The entry's row is found by its payee text. "Delete" asks for confirmation, which `ok`
        // gives.
        tap(home, "Jollibee"); choose("Delete")
        ok()
        assertTrue(Money.load(app).isEmpty())
        assertEquals("₱0.00", figure(home.root, "Spent"))
        home.onBackPressed()
        // After back, no back handlers remain on the activity's stack.
        assertNull(find(home.root, "Add by hand")); assertTrue(home.backs.isEmpty())
    }

    @Test fun aRepaymentCountsOnceAndAnUnreadableLedgerIsNotSavedOver() {
        // Two loans of 100_000 and 50_000 cents are made, plus 40_000 received from the first
        // borrower.
        val ana = Money.add(app, Money.LENT, 100_000, "Ana"); val ben = Money.add(app, Money.LENT, 50_000, "Ben")
        val paid = Money.add(app, Money.IN, 40_000, "Ana")
        fun owed(loan: Money.Entry) = Money.load(app).single { it.id == loan.id }.owed
        Money.payBack(app, paid.id, ana.id)
        // Moved to the other loan, or given the same repayment kind again, it counts once.
        Money.payBack(app, paid.id, ben.id)
        Money.setKind(app, paid.id, Money.BACK)
        assertEquals(100_000L, owed(ana)); assertEquals(10_000L, owed(ben))
        val ledger = File(app.filesDir, "money.json")
        // Renaming the first "k" key leaves a file the ledger can no longer read as written. The
        // next add must leave those bytes as they are.
        val broken = ledger.readText().replaceFirst("\"k\"", "\"kind\"")
        ledger.writeText(broken)
        Money.add(app, Money.OUT, 500, "Shop")
        assertEquals(broken, ledger.readText())
    }

    @Test fun pageGrantsAccessAndSetsTheLimitAndNamesAnUnclearEntry() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val ask = Money.add(app, Money.ASK, 50_000, "GoBank")
        home.openMoney()
        tap(home, "Notification access")
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, asked.intent.action)
        // Enabling the listener component in secure settings is what makes Whispers.enabled return
        // true.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/${MoneyListener::class.java.name}")
        // The page checks access again even though the result comes back as cancelled.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertTrue(Whispers.enabled(app))
        // The status text is the second child of the row's first inner group.
        assertEquals("Allowed", ((find(home.root, "Notification access") as ViewGroup).getChildAt(0) as ViewGroup)
            .let { (it.getChildAt(1) as TextView).text.toString() })
        tap(home, "Monthly limit")
        // The "PHP" prefix and the comma are dropped, so 20,000 pesos is stored as 2_000_000
        // cents.
        fields(dialog())[0].setText("PHP 20,000")
        ok()
        assertEquals(2_000_000L, Money.limit(app))
        // An unclear entry counts as neither spending nor income until it is named.
        assertEquals("₱20,000.00", figure(home.root, "Left"))
        tap(home, "GoBank"); choose("Name it"); choose("Spent")
        assertEquals(Money.OUT, Money.load(app).single { it.id == ask.id }.kind)
        // Once named as spent, the 50_000-cent entry leaves 2_000_000 − 50_000 = 1_950_000 cents.
        assertEquals("₱19,500.00", figure(home.root, "Left"))
    }
}
