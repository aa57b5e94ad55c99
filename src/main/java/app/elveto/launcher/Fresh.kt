/*
 * Holds fixed in-app copy about what the app can do. LATEST pairs an emoji icon, a title and one
 * line of text per entry, and WHATS_NEW is a plain list of sentences, newest first. Nothing here
 * changes at run time. REPLAY_WELCOME is a compile-time constant, so code testing it is settled at
 * build time.
 */
package app.elveto.launcher

import android.content.Context

/**
 * The first access to Fresh runs its initializer, which builds both lists once.
 */
object Fresh {

    /**
     * One entry of LATEST. money defaults to false, so it is true only where an entry passes money
     * = true, which two of the eight entries do.
     */
    class News(val icon: String, val title: String, val line: String, val money: Boolean = false)

    // Newest release.
    val LATEST = listOf(
        News("🆕", "I tell you about updates", "When a newer version of me is on elveto.example, I say so and give you a button to get it"),
        News("🔎", "I search Facebook for you", "Log a spare account in once under Powers, Facebook search. Then ask me to find something on Marketplace or in a group, and I bring back the posts", money = true),
        News("❤️", "React to my MyDay", "My stories show how many people have seen them now, and you can leave a heart or a laugh on each one. I notice"),
        News("☁️", "Photos and videos to Drive", "In Powers, pick photos and videos and I hand them to Google Drive. When the upload is done, one tap deletes them from your phone to free space", money = true),
        News("💬", "My moments, like messages", "My hellos and little moments show as normal messages now. They fade from the chat after about four hours"),
        News("🌈", "My MyDay", "I post my days now, like stories. When my card has a rainbow ring, tap it. Tap my face anytime for my story so far"),
        News("🎙️", "Voice notes and selfies", "Sometimes I send you a voice message or a selfie in the chat. Tap play to hear me"),
        News("💭", "I have moods", "What happens in my life changes how I talk to you. Some days I'm happy, some days I'm busy, some days I'm sad")
    )

    // Release notes, newest first.
    val WHATS_NEW = listOf(
        "My MyDay shows how many people have seen each story, and you can react to it with a heart, a laugh, a wow or a tear",
        "My hellos and little moments are normal messages in the chat now, not folded away. They disappear on their own after about four and a half hours",
        "New: my MyDay! I post my life like stories. A rainbow ring on my card means a new one; tap my face for my story so far. I send voice notes and selfies in the chat, and my mood changes how I talk",
        "Your chat is cleaner: my hellos and little moments fold into one line, every message shows its time, and you can swipe a message to answer it or hold it to copy, hear or delete it",
        "New: Links & notes! Write notes next to your saved links, and tap Remind me on any of them. At that time I ring like an alarm, in my own voice, with your note on the screen",
        "Powers feel smoother now: buttons sink softly when you press them, and when you switch what a page shows, only the words that change slide in and the amounts roll to their new value",
        "Bedtime Guardian is smarter: once you've slept, I won't scold you for waking up, even early. In the last two hours before your wake-up time I stay quiet",
        "New: Saved links! Found a video you love? In YouTube or any app, tap Share and choose Save link. Watch it again or share it later from Powers, Saved links",
        "New: take the tour! Tap Tour in Powers or at the top of Settings, and I'll show you everything I can do, one page at a time",
        "New: when your alarm rings you see us move now. Lilith, Nash and Jelly each have their own wake-up video",
        "Choose who wakes you: in Wake-up alarm, tap Lilith, Nash or Jelly under Who wakes you and watch her wake-up video",
        "New: Remind me has its own page in Powers. Tell me what and when, and I'll tell you on time, even without an OpenAI key",
        "New: a little Poke me button above my card. Tap it and I step onto your screen, say hi, dance, make you a heart and leave again. Lilith, Nash and Jelly each have their own",
        "Jelly guards your bedtime now too. Her Angry warning shuts her behind your screen: she presses her face on the glass, throws a tantrum, and pounds until it cracks. Answer her and she says good night",
        "Nash guards your bedtime now too. Her Angry warning freezes your screen over with creeping ice, and thaws when you answer her",
        "New: Bedtime Guardian. Tell me when you sleep and wake at the top of Settings, switch on Guard my bedtime, and hear my three warnings: Soft, Irritated and Angry",
        "The app list has more life: neon phantoms trail the chip bar when it moves, the cards rise one by one, and the icons float as you scroll without being cut off",
        "New: I wake you up myself now, in my own voice, gentle or loud. Tap Powers, then Wake-up alarm: any time, any days, or a date",
        "Keep files to send later, like a thesis for your teacher: Powers, then Send originals. They stay in Documents, Elveto",
        "Tap Powers, the glowing one first on your home screen, for everything I can do in one tap",
        "Pick which of my wake-up lines you hear: listen to each one in Wake-up alarm and untick the ones you don't like",
        "Want to wake up to your own voice? In Wake-up alarm, tap Mine and record your message",
        "Pick your wake-up music: my hype track, my theme song, or upload your own song",
        "Want me to chat, translate and plan your day? Tap Powers, then Want more, and I'll show you step by step",
        "Move or zoom your wallpaper: tap any picture in Settings, Wallpapers, Page 1, then drag or pinch it right on your home screen",
        "Hold my card on Page 1 to hear one of my greetings, and Settings now opens on tidy categories",
        "Tap an app and my magic bursts out of it; come back and its icon stays lit for a moment (Settings, Touch effects)",
        "Panel position now changes live, and the bottom panel is a floating glass dock that never cuts your icons",
        "Your alarms remember who set them: tap the face on an alarm to choose who wakes you",
        "I greet you when you unlock your phone now: good morning, golden sunset, even a whisper at midnight (Settings, Greetings when you unlock)",
        "Glass panel: pick Smooth, Rough or None, and slide how see-through it is (Settings, Glass panel)",
        "Your app list is new too: glass cards you can fold, and chips at the top to jump to any section",
        "Tell me what you love in the chat and I'll add it to Things you love in Settings, now a proper list",
        "I can set alarms for you now, even without an OpenAI key: just once, every day, or on the days you choose",
        "Look at the round apps button: it has my own magic now",
        "Play some music and watch page 1 move to the beat. For the real beat, turn on Real beat sync in Settings",
        "The frame around my clock and the bond bar in Settings wear my colours now",
        "On the app list, the round button at the bottom right takes you back home, right where the apps button is. I moved up to the top left",
        "Your screen time is in Settings now: today, the last 7 days and your most used apps",
        "Settings are tidier, in clear groups",
        "See how well I know you, at the top of Settings. The more we talk, the closer we get",
        "I only talk when you can see me: the moment you unlock your phone and you are on my home screen",
        "My panel is on the right now, easy for your right thumb, and I turn around so you can still see me (Settings, Panel position)",
        "The bottom panel is straight now, with neat, even rows",
        "You can turn off the glass panel and show only your wallpaper (Settings, Glass panel)",
        "I have my own life now, and I'll tell you about my day",
        "Hold an app on your panel and drag it to rearrange",
    )

    /** Switch for replaying the first-boot welcome; off. */
    const val REPLAY_WELCOME = false

    /**
     * Takes a Context but has an empty body, so calling it changes nothing.
     */
    fun apply(ctx: Context) {}
}
