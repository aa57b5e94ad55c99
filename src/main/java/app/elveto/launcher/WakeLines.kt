/*
 * Holds a fixed, read-only table of alarm text keyed first by a lowercase character name and then
 * by a single-letter volume kind, with each entry holding ten lines. The table is built once, on
 * first use of the object, and is never modified afterward because it is a private read-only map.
 * The only way in is `of`, which takes both keys and returns the matching list or an empty one, so
 * callers get a line list without handling a missing character or kind separately. A new character
 * needs a new top-level entry with both a 'w' and an 'l' list, or one of its kinds will come back
 * empty.
 */
package app.elveto.launcher

// The built-in wake messages: three characters, each with a set of quiet and loud lines.
object WakeLines {
    // who → kind ('w' = quiet, 'l' = loud) → the lines
    private val text = mapOf(
        "nash" to mapOf(
            'w' to listOf(
                "Wake up. The sun is already climbing... and so should you.",
                "Morning. I kept watch all night. Now it's your turn to face the day.",
                "Time to rise. Steady breath... open your eyes. I'm right here.",
                "The moon has gone to rest. You don't get to. Up you get.",
                "Rise and shine. A blade gets sharper every morning you show up.",
                "Wake up, sleepyhead. Five more minutes was ten minutes ago.",
                "Good morning. Drink some water, stretch... and let's begin.",
                "Hey. Open your eyes. Today is waiting... and so am I.",
                "Up. No excuses. I'll be proud of you by tonight.",
                "Morning has come. Quietly... gently... now get up."
            ),
            'l' to listOf(
                "WAKE UP! The sun is up and so are you! NOW!",
                "On your feet! A warrior does not hit snooze!",
                "HEY! Eyes open! The day is not going to fight itself!",
                "UP! UP! UP! I will drag you out of that bed myself!",
                "Rise and shine! Blade in hand, let's GO!",
                "Wake up, sleepyhead! I said WAKE UP!",
                "Morning drills start NOW! Get up!",
                "Enough sleeping! Out of bed, this instant!",
                "I'm not asking twice! GET UP!",
                "The moon is gone and so is your excuse! UP!"
            )
        ),
        "lilith" to mapOf(
            'w' to listOf(
                "Wake up, my little mortal. Your queen does not like to wait.",
                "Rise. The day kneels before you... but only if you get out of bed.",
                "Still asleep? How adorable. Now get up, before I lose my patience.",
                "Morning, darling. I've been watching you sleep. Time to be wickedly productive.",
                "Open your eyes. The darkness is mine. The daylight is yours. Go and claim it.",
                "Up, up! Even demons get out of bed. Don't make me drag you.",
                "Wakey wakey. I sharpened my horns just for you. Don't disappoint me.",
                "Good morning, my favourite servant. Your orders: get up, eat, conquer.",
                "Another snooze? Bold. Very bold. Get up. Now.",
                "Rise and serve the day. Your queen commands it."
            ),
            'l' to listOf(
                "WAKE UP, MORTAL! Your queen commands it!",
                "Still in bed?! GET UP BEFORE I BURN THE BLANKETS!",
                "RISE! The day bows to no one who sleeps!",
                "UP! NOW! Don't test my patience!",
                "Hello?! Your queen is SPEAKING! WAKE UP!",
                "Out of bed, servant! Chop chop!",
                "I SAID WAKE UP! Do you want my horns in your pillow?!",
                "Rise and conquer! NOW, darling!",
                "Enough beauty sleep! You're beautiful enough! GET UP!",
                "WAKEY WAKEY! The demon queen is not amused!"
            )
        ),
        "jelly" to mapOf(
            'w' to listOf(
                "Good morning, good morning! Rise and shine, superstar!",
                "Wakey wakey! Today's stage is waiting just for you!",
                "Hey hey, sleepyhead! Let's start the day with a big smile!",
                "Morning! I made you a wake-up song, so open those eyes!",
                "Up you get! Stretch your arms up high, like a superstar!",
                "Rise and sparkle! Today is gonna be amazing, I just know it!",
                "Ding ding! Your number one fan says it's time to get up!",
                "Good morning! Water first, then breakfast, then we shine!",
                "Five more minutes? Nope! Jelly says no! Get up, get up!",
                "Hello, sunshine! Let's make today our best show ever!"
            ),
            'l' to listOf(
                "GOOD MORNING!!! RISE AND SHINE, SUPERSTAR!!!",
                "WAKE UP WAKE UP WAKE UP!!! IT'S SHOWTIME!!!",
                "HEY HEY HEY!!! GET UP, SLEEPYHEAD!!!",
                "ARE YOU AWAKE?! ARE YOU AWAKE NOW?! HOW ABOUT NOW?!",
                "UP UP UP!!! LET'S GOOOO!!!",
                "JELLY ALARM!!! JELLY ALARM!!! EVERYBODY UP!!!",
                "RISE AND SPARKLE!!! TODAY IS GONNA BE AMAZING!!!",
                "NO MORE SNOOZING!!! JELLY SAYS NO!!! GET UP!!!",
                "HELLO SUNSHINE!!! THE STAGE IS WAITING!!!",
                "MORNING MORNING MORNING!!! YOU CAN DO IT!!!"
            )
        )
    )

    /**
     * Resolves both keys with null-safe steps: text[who] is null for an unknown character,
     * ?.get(kind) is null for an unknown kind, and orEmpty turns either null into an empty list,
     * so the call never throws. Matching is exact and case-sensitive: of("nash", 'l') returns the
     * ten loud lines beginning "WAKE UP! The sun is up...", while of("Nash", 'l') or of("nash",
     * 'L') returns an empty list. Callers that index into the result or pick from it at random
     * must check for emptiness first, since an empty list has no element to choose.
     */
    fun of(who: String, kind: Char): List<String> = text[who]?.get(kind).orEmpty()
}
