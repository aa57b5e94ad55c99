/*
 * Orders alarms by minute of day, so 7:05 (425) sorts before 13:00 (780).
 */
package app.elveto.launcher

/** Alarmları gün içindeki dakikalarına (saat * 60 + dakika) göre sıralar. */
class AlarmOrder : Comparator<WakeAlarm> {
    override fun compare(a: WakeAlarm, b: WakeAlarm) =
        (a.h * 60 + a.m).compareTo(b.h * 60 + b.m)
}
