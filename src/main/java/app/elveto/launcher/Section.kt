/*
 * Immutable holder for a section's id, title, colour and pair.
 */
package app.elveto.launcher

class Section(val id: String, val title: String, val color: Int, val pair: Int)
