/*
 * Hides a set of side views once a text field gains text and shows them again when it empties,
 * animating the bar's layout change over 180 ms.
 */
package app.elveto.launcher

import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.widget.LinearLayout

/**
 * Metin yazılmaya başlanınca yan görünümleri animasyonla gizler,
 * alan boşalınca geri getirir.
 */
class TypingWatcher(
    private val bar: LinearLayout,
    private val side: Array<View>
) : TextWatcher {
    var typing = false

    override fun afterTextChanged(s: Editable?) {
        val empty = s.isNullOrEmpty()
        // Goes on only when the state flips: empty text while typing, or text while not typing.
        // Every other keystroke returns, so the transition isn't restarted.
        if (empty != typing) return
        typing = !empty
        TransitionManager.beginDelayedTransition(bar, AutoTransition().setDuration(180))
        for (v in side) v.visibility = if (empty) View.VISIBLE else View.GONE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
