/*
 * Orders reminders by their t value, smallest first, for sorting.
 */
package app.elveto.launcher

import kotlin.comparisons.compareValues

/** Soonest first. */
internal class ReminderByTime : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder) = compareValues(a.t, b.t)
}
