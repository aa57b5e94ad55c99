/*
 * The app's notification listener. Every notification posted while it is connected, and those
 * already showing when it connects, is read once: title, and the big text when there is one,
 * else the plain text. Each goes to Whispers' store, and to Money.take when Money Guard is on and
 * reads that app; the ones found at connect time go in quietly, so old payments don't warn.
 * Money.available finds this class by name.
 */
package app.elveto.launcher

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Reads posted notifications into Whispers and Money Guard. */
class MoneyListener : NotificationListenerService() {

    override fun onListenerConnected() {
        // activeNotifications throws when the system has not bound the listener yet.
        try { activeNotifications?.forEach { read(it, true) } } catch (_: Throwable) {}
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) = read(sbn, false)

    /** Hands one notification on; [quiet] ones are saved without a warning. */
    private fun read(sbn: StatusBarNotification, quiet: Boolean) {
        val ex = sbn.notification?.extras ?: return
        val title = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The big text holds the whole message where the plain text is cut short.
        val text = (ex.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: ex.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        val pkg = sbn.packageName
        Whispers.keep(this, pkg, title, text, sbn.postTime)
        // take checks neither the switch nor the app choice itself.
        if (Money.on(this) && Money.reads(this, pkg))
            try { Money.take(this, pkg, title, text, sbn.postTime, quiet) } catch (_: Throwable) {}
    }
}
