/*
 * A square ring sized by the smaller side. Setting pct or color redraws it, and each draw paints
 * the track first, then the arc in color.
 */
package app.elveto.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A percentage drawn as an arc from the top over a faint full-circle track, with no text. */
class UseRing(ctx: Context, private val unit: Float) : View(ctx) {
  /**
   * Clamped, so 150 draws a full circle and -5 draws no arc.
   */
  var pct = 0                          // 0–100
    set(v) { field = v.coerceIn(0, 100); invalidate() }
  var color = 0
    set(v) { field = v; invalidate() }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
  }
  private val bounds = RectF()

  override fun onDraw(canvas: Canvas) {
    // The stroke scales with unit; at unit 2 it is 9 pixels wide and the circle is inset by 4.5.
    val sw = unit * 4.5f
    val s = minOf(width, height).toFloat()
    bounds.set(sw / 2, sw / 2, s - sw / 2, s - sw / 2)   // stroke stays inside the view
    paint.strokeWidth = sw
    paint.color = 0x1FFFFFFF
    canvas.drawArc(bounds, 0f, 360f, false, paint)       // faint full-circle track
    paint.color = color
    if (pct > 0) canvas.drawArc(bounds, -90f, 360f * pct / 100f, false, paint)   // from the top, clockwise
  }
}
