/*
 * Opens a hover80army pairing link (from the laptop's QR code or a message): pairs with
 * Army.pairFrom, finishes at once without a screen of its own, and says hello on a worker thread,
 * showing the laptop's name, or why not, as a toast.
 */
package app.elveto.launcher

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import kotlin.concurrent.thread

/** The pairing link's target. */
class PairActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val app = applicationContext
        if (!Army.pairFrom(this, intent?.dataString ?: "")) Toast.makeText(app, "That isn't a pairing link.", Toast.LENGTH_SHORT).show()
        else thread {
            val said = greet(app)
            app.mainExecutor.execute { Toast.makeText(app, said, Toast.LENGTH_LONG).show() }
        }
        finish()
    }
}
