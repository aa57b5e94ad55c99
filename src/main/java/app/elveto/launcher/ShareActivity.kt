/*
 * Receives a single or multi-item share of content URIs, forwards any it finds to HomeActivity in
 * a new task with read access granted, and always finishes at once, so it never shows a screen of
 * its own.
 */
package app.elveto.launcher

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = ArrayList<Uri>()
        try {
            when (intent?.action) {
                Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
                Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
            }
        } catch (e: Exception) {
            // a malformed share is ignored
        }
        // An unknown action, a share with no stream, or one that threw leaves the list empty, so
        // nothing is started.
        if (uris.isNotEmpty()) {
            val open = Intent(this, HomeActivity::class.java)
                .setAction("app.elveto.launcher.SHARE")
                .putParcelableArrayListExtra("files", uris)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // the clip data carries the read grant for every shared uri
            val clip = ClipData.newRawUri("files", uris[0])
            // With three URIs, the first seeds the clip and the other two are added here, giving
            // three items.
            for (uri in uris.drop(1)) clip.addItem(ClipData.Item(uri))
            open.clipData = clip
            startActivity(open)
        }
        finish()
    }
}
