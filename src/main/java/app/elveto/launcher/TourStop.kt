/*
 * One page of the tour, with an optional try label and action.
 */
package app.elveto.launcher

internal class TourStop(
    val key: String,
    val title: String,
    val body: String,
    val media: String,
    val tryText: String?,
    val go: (() -> Unit)?,
)
