package app.elveto.launcher

import android.view.View

/** A titled group of rows, with an optional view shown above them. */
class SetSection(val title: String, val rows: List<SetRow>, val top: View? = null)
