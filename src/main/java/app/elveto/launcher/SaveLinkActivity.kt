/*
 * Runs as an invisible share target that reads the shared text or data URI and stores a link
 * through Links.add. It then shows a toast with the outcome and always finishes inside onCreate.
 */
package app.elveto.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Share target: saves the first link found in the shared text (or data), titled by the shared
 * subject or by the text left around the link.
 */
class SaveLinkActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val share = intent?.getStringExtra(Intent.EXTRA_TEXT)
        // The shared text is searched first, and the data string is used only as a fallback.
        val url = Links.findUrl(share) ?: Links.findUrl(intent?.dataString)
        if (url == null) { toast("There is no link in what you shared.") }
        else {
            // Without a usable subject, leftover text shorter than 3 or longer than 160 characters
            // gives a null title.
            val title = intent?.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() }
                ?: share?.replace(url, "")?.replace(url.removePrefix("https://"), "")
                    ?.trim()?.trim('-', ':', '|')?.trim()    // leftover text such as "Title - url"
                    ?.takeIf { it.length in 3..160 }
            val added = Links.add(this, url, title)
            // The toast treats false as the link having been saved already.
            toast(if (added) "Saved! Find it in Powers, Links & notes." else "Already saved. I moved it to the top.")
        }
        finish()
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
