package app.elveto.launcher

/** Alarm face bitmaps, cached by key. */
val alarmFaces = hashMapOf<String, android.graphics.Bitmap?>()
