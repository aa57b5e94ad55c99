/*
 * Orders reminders by t, largest first, by swapping compareValues' arguments.
 */
package app.elveto.launcher

import kotlin.comparisons.compareValues

internal class ReminderByTimeDescending : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder) = compareValues(b.t, a.t)
}
