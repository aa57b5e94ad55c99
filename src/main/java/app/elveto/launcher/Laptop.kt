/*
 * Joins the laptop link into the home screen: the Laptop page behind the Powers card, the
 * screenshot viewer (which the chat's army_photo opens too), sending phone files to the laptop (for
 * the share flow as well as the page), and a look for files the laptop sent each time the home
 * resumes while paired; Army.fetchPending parks them until the Laptop page takes them. Every Army
 * call runs on a worker thread and its outcome comes back on the main thread.
 */
package app.elveto.launcher

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread

/** Opens the Laptop page. */
fun HomeActivity.showLaptop() = LaptopPage(this).open()

/** Opens the screenshot viewer on the shot saved at [path], or on a fresh one when there is none. */
fun HomeActivity.showLaptopScreens(path: String? = null) = ScreenPage(this, path?.let { File(it) }).open()

/**
 * Sends [uris] to the laptop one after another with Army.upload; [said] gets one line per file,
 * where it was saved or why not, on the main thread. By default the lines show as a toast.
 */
fun HomeActivity.sendToLaptop(uris: List<Uri>, said: (String) -> Unit = { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }) {
    thread {
        val lines = uris.map { u ->
            val name = Army.fileInfo(this, u).first
            try { "Sent $name to ${Army.upload(this, u)}" } catch (e: Exception) { (e as? Army.Fail)?.message ?: "$name didn't go: ${e.message}" }
        }
        runOnUiThread { said(lines.joinToString("\n")) }
    }
}

/** Set while a look for sent files is under way, so resumes don't pile them up. */
@Volatile private var looking = false

/** From onResume: while paired, parks the files the laptop sent since the last look, and says so. */
fun HomeActivity.laptopResumed() {
    if (!Army.paired(this) || looking) return
    looking = true
    thread {
        val fresh = try { Army.fetchPending(this) } catch (e: Exception) { emptyList() } finally { looking = false }
        if (fresh.isNotEmpty()) runOnUiThread {
            Toast.makeText(this, "${fresh[0].from} sent you ${if (fresh.size == 1) "a file" else "${fresh.size} files"}. " +
                "Get them in Powers, Laptop.", Toast.LENGTH_LONG).show()
        }
    }
}

/** Says hello to the laptop just paired with: its name, or why not. A refused code unpairs again. */
internal fun greet(ctx: Context): String = try {
    "Paired with ${Army.hello(ctx).ifEmpty { "your laptop" }}."
} catch (e: Exception) {
    if (e is Army.Fail && e.code == "bad token") Army.unpair(ctx)
    (e as? Army.Fail)?.message ?: "Can't reach the laptop: ${e.message}"
}

/** Runs [job] on a worker thread; [then] gets its result on the main thread, or [failed] what went wrong. */
internal fun <T> HomeActivity.army(job: () -> T, failed: (String) -> Unit, then: (T) -> Unit) {
    thread {
        val r = runCatching(job)
        runOnUiThread {
            r.fold(then) { e -> failed((e as? Army.Fail)?.message ?: "The laptop link broke: ${e.message}") }
        }
    }
}
