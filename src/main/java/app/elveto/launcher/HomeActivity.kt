/*
 * Top-level compile-time constants, readable from any file in this package without qualification.
 */
package app.elveto.launcher

const val AWAKEN_FADE = 0.14f
const val AWAKEN_SHIFT = 0.07f
const val BAND_PAD_BOTTOM = 4.0f
const val BAND_PAD_TOP = 16.0f
const val BAND_ROW = 74.0f
const val DOCK_PAD = 8.0f
const val DOCK_R = 26.0f
const val DOCK_SIDE = 12.0f
const val DRAWER_TILE = 3
const val MAX_PINS = 12
const val MAX_ROWS = 6
