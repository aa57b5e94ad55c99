/*
 * Posts her lines as notifications, for the warnings she gives while the user is in another app
 * (Money Guard's, for one). One channel, "nudge", made on first use; each line is its own
 * notification titled with her name, and a tap opens the home screen.
 */
package app.elveto.launcher

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Her lines as notifications. */
object Nudge {
    private const val CHANNEL = "nudge"
    private var next = 4100

    /** Whether notifications may be posted now: the permission (API 33 and up) and the app's switch. */
    fun canPost(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        return ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    /** Posts [text] as a notification titled [title], her name. */
    fun post(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "$title's notes", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 77, Intent(ctx, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(synchronized(this) { next++ }, Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_mono)
            .setContentTitle(title).setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open).build())
    }
}
