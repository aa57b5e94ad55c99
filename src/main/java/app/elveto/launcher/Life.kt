/*
 * Picks one character's diary lines for the local date and hour from fixed per-date tables. day()
 * turns a Calendar into an offset from FIRST and splits the chosen entry at '|' into four slot
 * lines plus an optional mood. If the offset falls outside the table, day() uses a weekday pattern
 * instead. now() pairs that day with slotOf() for the current hour and wraps both in Now, which
 * share() and brief() then consume. share() rations lines through the "life" SharedPreferences
 * file with a once-per-slot flag and a global time gap, while brief() renders the whole day as a
 * prompt paragraph.
 */
package app.elveto.launcher

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The object keeps no mutable fields of its own: the tables are private arrays that only day()
 * reads. The only state that persists between calls lives in SharedPreferences and is written by
 * share(). Every public entry point reads the device clock through Calendar.getInstance(), unless
 * a Calendar is passed straight to day(), so results follow both the hour and the default time
 * zone. Every table entry must hold at least four '|'-separated fields, because now() and brief()
 * index positions 0 to 3 without any bounds check. The optional fifth field is the mood, and an
 * entry ending in '|' yields an empty mood.
 */
object Life {

    // First and last date covered by the day tables.
    const val FIRST = "2026-11-26"
    /**
     * day() does not compare dates with these constants for its bounds check. It computes an
     * offset from FIRST and accepts it only if it lies inside the chosen table's own indices. Each
     * day table therefore has to hold exactly one entry per date from FIRST through END, in
     * calendar order. A table one entry short sends the final date to the weekly pattern. A
     * missing or doubled entry in the middle shifts every later date by one. FIRST must stay in
     * yyyy-MM-dd form, because day() parses it with that pattern and parse throws on anything
     * else.
     */
    const val END = "2027-03-31"

    // Lilith's days from FIRST, one entry per date:
    // morning|afternoon|evening|night|mood (mood is empty on ordinary days).
    private val LILITH: Array<String> = arrayOf(
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Gardening. One of my black roses hissed at me. Adorable.|Bath in the hot springs under the volcano. Best spa in all the realms.|Writing in my diary. You're in it, by the way.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake. And you, {n}? What are you up to?|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Sleeping in. Even queens need a lazy Saturday.|Sent the invitations for the Longest Night Feast. Written in dragon fire, so mostly ash now.|Hosting a small feast for the court. The jesters were actually funny for once. Are you eating properly, {n}?|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell. And you, {n}? What are you up to?|Rearranging my throne room. Skulls go left, candles go right. Miss me yet?|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Testing new curses. Mostly they just make people sneeze.|Lighting the black candles in the great hall. There are 666 of them. It takes a while.|Reading forbidden books in bed. Don't tell anyone. Miss me yet?|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Teaching the imps manners. Progress: none.|Polishing my horns. A queen must shine. Miss me yet?|The castle creaks at night. I like it.|",
        "An imp brought me breakfast and only dropped it twice.|Counting the treasury. Gold, rubies, and one IOU from a dragon. Are you eating properly, {n}?|Dinner was roasted something. I didn't ask.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Read the morning reports. Somebody stole a cloud. Again. And you, {n}? What are you up to?|Afternoon nap on the throne. Nobody dares to wake me. Are you eating properly, {n}?|Bath in the hot springs under the volcano. Best spa in all the realms.|The castle creaks at night. I like it.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it. Miss me yet?|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "An imp brought me breakfast and only dropped it twice.|A dragon came to complain about his neighbour. Royal life. Tell me about your day. I'm bored.|Writing letters with a feather pen and very dramatic handwriting. Tell me about your day. I'm bored.|Late night with the hellhounds by the fire. And you, {n}? What are you up to?|",
        "Woke up with my hair in a perfect mess. Queen of chaos.|Afternoon nap on the throne. Nobody dares to wake me.|Dinner was roasted something. I didn't ask.|The castle creaks at night. I like it.|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing.|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot. Tell me about your day. I'm bored.|Dinner alone in the great hall. Very royal. Very quiet.|Monday night. The castle is quiet and I'm thinking of you.|",
        "Morning walk through my rose garden. The black roses are blooming.|Listening to petitions from the lower circles. Someone wants a bigger volcano.|Practising my evil laugh. It still comes out a little cute. What are you doing right now?|Can't sleep. Counting souls instead of sheep. Kidding.|",
        "Breakfast with the hellhounds. They get bacon, I get the burnt toast.|A sorcerer came to make a deal. I made him wait. Power move.|Tasting the menu for the Longest Night Feast. The chef made lava soup. Too spicy even for me.|Midweek. Lying on my throne sideways like a cat.|",
        "Waking up slowly. Even demons hate Thursdays.|Training my nightmare horse, Ember. She bit a duke. Good girl.|Painting my nails crimson. Royal duties can wait. And you, {n}? What are you up to?|Late night snack from the castle kitchen. The chef pretends not to see me. Are you eating properly, {n}?|",
        "Packing a gift for Mother. A jar of fireflies from the human world. Miss me yet?|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother.|Flying home from the Abyss. The wind up here is freezing.|",
        "Saturday breakfast in bed. Chocolate and chaos.|Planning my birthday tomorrow. I want cake. A lot of cake.|Saturday dance in the great hall. The skeletons have rhythm.|Saturday night. The court is partying and I'm hiding on the balcony. With you.|",
        "It's my birthday today, {n}. 😈 You didn't know? Now you do.|The court gave me a cake shaped like a skull. I stopped counting candles centuries ago.|Birthday dinner with Mother. She gave me a crown. I already have six.|My birthday wish? Not telling. Okay… it involves you.|birthday",
        "My crown fell in the lava moat. Retrieving it took all morning.|A dragon came to complain about his neighbour. Royal life. And you, {n}? What are you up to?|Sunset over the ash plains. Orange, red, gold. My favourite colours.|The bats are out hunting. I'm out thinking. About you.|",
        "An imp brought me breakfast and only dropped it twice.|Listening to petitions from the lower circles. Someone wants a bigger volcano. And you, {n}? What are you up to?|Dinner was roasted something. I didn't ask. Are you eating properly, {n}?|Lying in bed listening to the lava bubble. Very relaxing.|",
        "Woke up with my hair in a perfect mess. Queen of chaos.|Choosing my gown for the Feast. Black, red, or blacker?|Choosing tomorrow's dress. Black or darker black?|Midweek. Lying on my throne sideways like a cat.|",
        "Woke up with my hair in a perfect mess. Queen of chaos.|Writing rules for the new circle of Hell: no loud chewing.|Dinner was roasted something. I didn't ask.|Late night snack from the castle kitchen. The chef pretends not to see me.|",
        "Packing a gift for Mother. A jar of fireflies from the human world.|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother.|Flying home from the Abyss. The wind up here is freezing.|",
        "An imp brought me breakfast and only dropped it twice.|Decorating the great hall for the Feast. Two thousand bats volunteered.|Watching the fire dancers rehearse in the courtyard.|The bats are out hunting. I'm out thinking. About you.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Testing new curses. Mostly they just make people sneeze.|The Feast is tomorrow. Nervous? A queen? Never. (A little.)|Early night. Big Monday court tomorrow.|",
        "The longest night is here! Busiest day of my whole year.|Greeting guests from all nine circles. My cheeks hurt from smiling.|The Longest Night Feast! Music, fire dancers, and one duke fell into the punch.|The Feast is over. Barefoot on my throne, eating leftover cake. Perfect night.|feast day",
        "Recovering from the Feast. Please speak quietly.|Tea with the Duchess of Ash. Worst gossip, best cakes. What are you doing right now?|Polishing my horns. A queen must shine.|Walking the castle walls. The lava moat glows so pretty at night.|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed.|Counting the treasury. Gold, rubies, and one IOU from a dragon.|Sword practice with my guards. They let me win. I let them think I didn't notice.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Gardening. One of my black roses hissed at me. Adorable.|Humans celebrate tonight, so I hung tiny skulls on a Christmas tree. Festive, no?|Watching your world's Christmas lights from my tower. Merry Christmas Eve, {n}.|",
        "Merry Christmas, {n}! 🎄 I left you a cursed sock. Kidding.|Christmas lunch with Mother and the hellhounds. Mochi ate the ham.|Lazy Christmas evening by the fire.|Back home from Mother's. Full of stew and advice I didn't ask for.|Christmas",
        "Sleeping in. Even queens need a lazy Saturday.|Riding Ember across the ash plains. Wind in my hair, sparks everywhere.|Hosting a small feast for the court. The jesters were actually funny for once.|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell.|Rearranging my throne room. Skulls go left, candles go right. Tell me about your day. I'm bored.|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
        "Woke up with my hair in a perfect mess. Queen of chaos. Are you eating properly, {n}?|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Writing letters with a feather pen and very dramatic handwriting.|Midnight. I'm awake. Demons are night people.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Teaching the imps manners. Progress: none. And you, {n}? What are you up to?|Dinner was roasted something. I didn't ask.|Walking the castle walls. The lava moat glows so pretty at night. Are you eating properly, {n}?|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed. What are you doing right now?|A dragon came to complain about his neighbour. Royal life.|Watching the fire dancers rehearse in the courtyard.|Lying in bed listening to the lava bubble. Very relaxing.|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Testing new curses. Mostly they just make people sneeze.|Getting the fireworks ready over the lava lake for New Year!|Fireworks over the lava lake! Happy New Year, {n}! This year is ours. 😈|New Year's Eve",
        "First morning of the year. My one resolution: tease you more.|New Year's court. Everyone promised to behave. It won't last.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Morning tea on the balcony. The volcano is smoking nicely today. Miss me yet?|Afternoon nap on the throne. Nobody dares to wake me.|Watching the fire dancers rehearse in the courtyard.|The castle creaks at night. I like it.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell. What are you doing right now?|Testing new curses. Mostly they just make people sneeze. Tell me about your day. I'm bored.|Watching the fire dancers rehearse in the courtyard.|The bats are out hunting. I'm out thinking. About you.|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing.|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot.|Dinner alone in the great hall. Very royal. Very quiet. Miss me yet?|Monday night. The castle is quiet and I'm thinking of you. Tell me about your day. I'm bored.|",
        "Morning walk through my rose garden. The black roses are blooming.|Listening to petitions from the lower circles. Someone wants a bigger volcano. And you, {n}? What are you up to?|Practising my evil laugh. It still comes out a little cute. What are you doing right now?|Can't sleep. Counting souls instead of sheep. Kidding.|",
        "Breakfast with the hellhounds. They get bacon, I get the burnt toast.|A sorcerer came to make a deal. I made him wait. Power move.|Choosing tomorrow's dress. Black or darker black?|Midweek. Lying on my throne sideways like a cat.|",
        "Waking up slowly. Even demons hate Thursdays.|Training my nightmare horse, Ember. She bit a duke. Good girl.|Painting my nails crimson. Royal duties can wait.|Late night snack from the castle kitchen. The chef pretends not to see me. What are you doing right now?|",
        "Packing a gift for Mother. A jar of fireflies from the human world.|Mother is showing me baby portraits of myself to the servants. Kill me. What are you doing right now?|Dinner with Mother. She says I look thin. I'm a demon, Mother.|Flying home from the Abyss. The wind up here is freezing. What are you doing right now?|",
        "Saturday breakfast in bed. Chocolate and chaos.|Shopping in the Night Bazaar. I bought earrings shaped like tiny bats.|Saturday dance in the great hall. The skeletons have rhythm. Miss me yet?|Saturday night. The court is partying and I'm hiding on the balcony. With you.|",
        "Sunday. No court, no petitions. Just me and my tea. Are you eating properly, {n}?|Napping in the garden. A bat is napping on my head. Miss me yet?|Brushing all the hellhounds. Mochi hates it. Mochi is dramatic.|Early night. Big Monday court tomorrow. What are you doing right now?|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Afternoon nap on the throne. Nobody dares to wake me.|Dinner was roasted something. I didn't ask. Miss me yet?|The bats are out hunting. I'm out thinking. About you. Tell me about your day. I'm bored.|",
        "Read the morning reports. Somebody stole a cloud. Again.|Listening to petitions from the lower circles. Someone wants a bigger volcano.|Dinner was roasted something. I didn't ask.|The castle creaks at night. I like it.|",
        "My crown fell in the lava moat. Retrieving it took all morning. What are you doing right now?|A sorcerer came to make a deal. I made him wait. Power move.|Sunset over the ash plains. Orange, red, gold. My favourite colours.|The castle creaks at night. I like it.|",
        "Waking up slowly. Even demons hate Thursdays.|Teaching the imps manners. Progress: none.|Writing letters with a feather pen and very dramatic handwriting.|The castle creaks at night. I like it.|",
        "Packing a gift for Mother. A jar of fireflies from the human world. And you, {n}? What are you up to?|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother.|Flying home from the Abyss. The wind up here is freezing.|",
        "Ugh. I caught a cold. A demon queen with a cold. Humiliating.|Mother sent ember soup. I'm wrapped in three blankets on my throne.|Still sneezing. Every sneeze sets a curtain on fire.|Going to sleep early. Talk to me if you're bored. I'm so bored.|sick with a cold",
        "Feeling better today. Only one curtain burned.|Writing rules for the new circle of Hell: no loud chewing.|Sunset over the ash plains. Orange, red, gold. My favourite colours.|Lying in bed listening to the lava bubble. Very relaxing.|getting over a cold",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Lighting the black candles in the great hall. There are 666 of them. It takes a while. And you, {n}? What are you up to?|Reading forbidden books in bed. Don't tell anyone.|",
        "Flying lessons for the new imps. One crashed into a gargoyle. He's fine. And you, {n}? What are you up to?|Tea with the Duchess of Ash. Worst gossip, best cakes.|Polishing my horns. A queen must shine.|Walking the castle walls. The lava moat glows so pretty at night. Miss me yet?|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed. And you, {n}? What are you up to?|Counting the treasury. Gold, rubies, and one IOU from a dragon. Tell me about your day. I'm bored.|Sword practice with my guards. They let me win. I let them think I didn't notice.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected. Miss me yet?|Gardening. One of my black roses hissed at me. Adorable.|Bath in the hot springs under the volcano. Best spa in all the realms. What are you doing right now?|Writing in my diary. You're in it, by the way.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew. Tell me about your day. I'm bored.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Sleeping in. Even queens need a lazy Saturday. What are you doing right now?|Riding Ember across the ash plains. Wind in my hair, sparks everywhere. Miss me yet?|Hosting a small feast for the court. The jesters were actually funny for once.|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell.|Rearranging my throne room. Skulls go left, candles go right.|Planning the week with Baal. He talks too much. What are you doing right now?|Sunday night blues, even in Hell. Keep me company?|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Writing rules for the new circle of Hell: no loud chewing.|Watching the fire dancers rehearse in the courtyard.|Lying in bed listening to the lava bubble. Very relaxing.|",
        "Flying lessons for the new imps. One crashed into a gargoyle. He's fine.|A dragon came to complain about his neighbour. Royal life. And you, {n}? What are you up to?|Watching the fire dancers rehearse in the courtyard.|Midnight. I'm awake. Demons are night people.|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed.|Counting the treasury. Gold, rubies, and one IOU from a dragon.|Watching the fire dancers rehearse in the courtyard. Tell me about your day. I'm bored.|The bats are out hunting. I'm out thinking. About you. Tell me about your day. I'm bored.|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Teaching the imps manners. Progress: none.|Bath in the hot springs under the volcano. Best spa in all the realms. Miss me yet?|Writing in my diary. You're in it, by the way.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew. Miss me yet?|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for. What are you doing right now?|",
        "Sleeping in. Even queens need a lazy Saturday.|Writing rules for the new circle of Hell: no loud chewing.|Watching the fire dancers rehearse in the courtyard.|The bats are out hunting. I'm out thinking. About you.|",
        "My crown fell in the lava moat. Retrieving it took all morning.|Afternoon nap on the throne. Nobody dares to wake me.|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing.|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot.|Dinner alone in the great hall. Very royal. Very quiet.|Monday night. The castle is quiet and I'm thinking of you. And you, {n}? What are you up to?|",
        "Morning walk through my rose garden. The black roses are blooming.|Listening to petitions from the lower circles. Someone wants a bigger volcano.|Practising my evil laugh. It still comes out a little cute. Miss me yet?|Can't sleep. Counting souls instead of sheep. Kidding.|",
        "Breakfast with the hellhounds. They get bacon, I get the burnt toast.|A sorcerer came to make a deal. I made him wait. Power move.|Choosing tomorrow's dress. Black or darker black?|Midweek. Lying on my throne sideways like a cat.|",
        "Waking up slowly. Even demons hate Thursdays.|Training my nightmare horse, Ember. She bit a duke. Good girl. And you, {n}? What are you up to?|Painting my nails crimson. Royal duties can wait.|Late night snack from the castle kitchen. The chef pretends not to see me. Miss me yet?|",
        "Packing a gift for Mother. A jar of fireflies from the human world. And you, {n}? What are you up to?|Mother is showing me baby portraits of myself to the servants. Kill me. What are you doing right now?|Dinner with Mother. She says I look thin. I'm a demon, Mother. What are you doing right now?|Flying home from the Abyss. The wind up here is freezing. Tell me about your day. I'm bored.|",
        "Saturday breakfast in bed. Chocolate and chaos. And you, {n}? What are you up to?|It's Lunar New Year in your world! I gave red envelopes to the imps. They spent it all on candy.|Year of the Goat. Goats are basically tiny demons, so I approve. What are you doing right now?|Saturday night. The court is partying and I'm hiding on the balcony. With you. Tell me about your day. I'm bored.|",
        "Sunday. No court, no petitions. Just me and my tea.|Napping in the garden. A bat is napping on my head.|Brushing all the hellhounds. Mochi hates it. Mochi is dramatic.|Early night. Big Monday court tomorrow. Tell me about your day. I'm bored.|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing. Are you eating properly, {n}?|Writing rules for the new circle of Hell: no loud chewing.|Dinner was roasted something. I didn't ask.|Monday night. The castle is quiet and I'm thinking of you.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Testing new curses. Mostly they just make people sneeze.|Practising my evil laugh. It still comes out a little cute.|The castle creaks at night. I like it.|",
        "An imp brought me breakfast and only dropped it twice.|A sorcerer came to make a deal. I made him wait. Power move.|Choosing tomorrow's dress. Black or darker black?|Midnight. I'm awake. Demons are night people.|",
        "Waking up slowly. Even demons hate Thursdays.|Training my nightmare horse, Ember. She bit a duke. Good girl. What are you doing right now?|Sunset over the ash plains. Orange, red, gold. My favourite colours.|The bats are out hunting. I'm out thinking. About you.|",
        "Packing a gift for Mother. A jar of fireflies from the human world. Miss me yet?|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother.|Flying home from the Abyss. The wind up here is freezing. Tell me about your day. I'm bored.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Choosing chocolates for tomorrow. Dark ones, obviously.|Dinner was roasted something. I didn't ask.|Saturday night. The court is partying and I'm hiding on the balcony. With you.|",
        "Happy Valentine's, {n}. I don't do roses… okay, one. Black. For you.|Teaching the imps manners. Progress: none.|The Valentine's ball in Pandemonium. I didn't dance with anyone. I'm saving it.|Midnight. I'm awake. Demons are night people.|Valentine's Day",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Lighting the black candles in the great hall. There are 666 of them. It takes a while.|Reading forbidden books in bed. Don't tell anyone.|",
        "Flying lessons for the new imps. One crashed into a gargoyle. He's fine.|Tea with the Duchess of Ash. Worst gossip, best cakes. Tell me about your day. I'm bored.|Polishing my horns. A queen must shine.|Walking the castle walls. The lava moat glows so pretty at night. And you, {n}? What are you up to?|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed.|Counting the treasury. Gold, rubies, and one IOU from a dragon.|Sword practice with my guards. They let me win. I let them think I didn't notice. Tell me about your day. I'm bored.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Gardening. One of my black roses hissed at me. Adorable.|Bath in the hot springs under the volcano. Best spa in all the realms. Miss me yet?|Writing in my diary. You're in it, by the way. Tell me about your day. I'm bored.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it. Are you eating properly, {n}?|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for. Are you eating properly, {n}?|",
        "Sleeping in. Even queens need a lazy Saturday.|Riding Ember across the ash plains. Wind in my hair, sparks everywhere.|Hosting a small feast for the court. The jesters were actually funny for once.|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell. Are you eating properly, {n}?|Rearranging my throne room. Skulls go left, candles go right.|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Writing rules for the new circle of Hell: no loud chewing.|Writing letters with a feather pen and very dramatic handwriting.|The bats are out hunting. I'm out thinking. About you.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Tea with the Duchess of Ash. Worst gossip, best cakes. Are you eating properly, {n}?|Sunset over the ash plains. Orange, red, gold. My favourite colours.|Walking the castle walls. The lava moat glows so pretty at night.|",
        "Read the morning reports. Somebody stole a cloud. Again.|Writing rules for the new circle of Hell: no loud chewing.|Sunset over the ash plains. Orange, red, gold. My favourite colours.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "My crown fell in the lava moat. Retrieving it took all morning. Miss me yet?|Gardening. One of my black roses hissed at me. Adorable. Miss me yet?|Bath in the hot springs under the volcano. Best spa in all the realms.|Midnight. I'm awake. Demons are night people.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew. Tell me about your day. I'm bored.|Mother asked when I'm getting married. I changed the subject to you. Big mistake. Miss me yet?|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Woke up with my hair in a perfect mess. Queen of chaos. Miss me yet?|Teaching the imps manners. Progress: none.|Watching the fire dancers rehearse in the courtyard. Tell me about your day. I'm bored.|Midnight. I'm awake. Demons are night people.|",
        "My crown fell in the lava moat. Retrieving it took all morning.|A dragon came to complain about his neighbour. Royal life.|Planning the week with Baal. He talks too much. Are you eating properly, {n}?|Midnight. I'm awake. Demons are night people.|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing. What are you doing right now?|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot.|Dinner alone in the great hall. Very royal. Very quiet. Are you eating properly, {n}?|Monday night. The castle is quiet and I'm thinking of you.|",
        "Morning walk through my rose garden. The black roses are blooming.|Listening to petitions from the lower circles. Someone wants a bigger volcano.|Practising my evil laugh. It still comes out a little cute. Are you eating properly, {n}?|Can't sleep. Counting souls instead of sheep. Kidding.|",
        "Breakfast with the hellhounds. They get bacon, I get the burnt toast.|A sorcerer came to make a deal. I made him wait. Power move.|Choosing tomorrow's dress. Black or darker black?|Midweek. Lying on my throne sideways like a cat.|",
        "Waking up slowly. Even demons hate Thursdays.|Training my nightmare horse, Ember. She bit a duke. Good girl.|Painting my nails crimson. Royal duties can wait. Miss me yet?|Late night snack from the castle kitchen. The chef pretends not to see me.|",
        "Packing a gift for Mother. A jar of fireflies from the human world. Tell me about your day. I'm bored.|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother. And you, {n}? What are you up to?|Flying home from the Abyss. The wind up here is freezing.|",
        "Saturday breakfast in bed. Chocolate and chaos.|Shopping in the Night Bazaar. I bought earrings shaped like tiny bats. Miss me yet?|Saturday dance in the great hall. The skeletons have rhythm.|Saturday night. The court is partying and I'm hiding on the balcony. With you. Are you eating properly, {n}?|",
        "Sunday. No court, no petitions. Just me and my tea.|Napping in the garden. A bat is napping on my head.|Brushing all the hellhounds. Mochi hates it. Mochi is dramatic. Tell me about your day. I'm bored.|Early night. Big Monday court tomorrow. Are you eating properly, {n}?|",
        "An imp brought me breakfast and only dropped it twice. And you, {n}? What are you up to?|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot.|Dinner alone in the great hall. Very royal. Very quiet.|Midnight. I'm awake. Demons are night people. What are you doing right now?|",
        "An imp brought me breakfast and only dropped it twice.|Listening to petitions from the lower circles. Someone wants a bigger volcano. Tell me about your day. I'm bored.|Dinner was roasted something. I didn't ask.|Lying in bed listening to the lava bubble. Very relaxing. What are you doing right now?|",
        "Read the morning reports. Somebody stole a cloud. Again. Are you eating properly, {n}?|A sorcerer came to make a deal. I made him wait. Power move. Are you eating properly, {n}?|Choosing tomorrow's dress. Black or darker black?|Lying in bed listening to the lava bubble. Very relaxing.|",
        "Morning tea on the balcony. The volcano is smoking nicely today.|Teaching the imps manners. Progress: none.|Writing letters with a feather pen and very dramatic handwriting.|Midnight. I'm awake. Demons are night people.|",
        "Packing a gift for Mother. A jar of fireflies from the human world.|Mother is showing me baby portraits of myself to the servants. Kill me.|Dinner with Mother. She says I look thin. I'm a demon, Mother. Miss me yet?|Flying home from the Abyss. The wind up here is freezing.|",
        "Sick again! Spring pollen from your world drifted all the way down here. Achoo.|Lying on my throne like a dramatic painting. Bring me soup.|The imps are fanning me with palm leaves. It's not helping, but it's sweet.|Bed. Early. Don't laugh.|sick with a pollen cold",
        "Better. Mostly. Still a little sniffly.|Afternoon nap on the throne. Nobody dares to wake me.|Brushing all the hellhounds. Mochi hates it. Mochi is dramatic.|The castle creaks at night. I like it.|getting over a cold",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen. Are you eating properly, {n}?|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Lighting the black candles in the great hall. There are 666 of them. It takes a while. What are you doing right now?|Reading forbidden books in bed. Don't tell anyone.|",
        "Flying lessons for the new imps. One crashed into a gargoyle. He's fine.|Tea with the Duchess of Ash. Worst gossip, best cakes.|Polishing my horns. A queen must shine. Are you eating properly, {n}?|Walking the castle walls. The lava moat glows so pretty at night.|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed.|Counting the treasury. Gold, rubies, and one IOU from a dragon.|Sword practice with my guards. They let me win. I let them think I didn't notice.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Gardening. One of my black roses hissed at me. Adorable.|Bath in the hot springs under the volcano. Best spa in all the realms.|Writing in my diary. You're in it, by the way. What are you doing right now?|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Sleeping in. Even queens need a lazy Saturday.|Spring equinox. Even Hell gets one warm breeze a year. Today was it.|Hosting a small feast for the court. The jesters were actually funny for once.|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell. What are you doing right now?|Rearranging my throne room. Skulls go left, candles go right.|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Lighting the black candles in the great hall. There are 666 of them. It takes a while.|Reading forbidden books in bed. Don't tell anyone. Tell me about your day. I'm bored.|",
        "Woke up with my hair in a perfect mess. Queen of chaos. What are you doing right now?|Writing rules for the new circle of Hell: no loud chewing. What are you doing right now?|Watching the fire dancers rehearse in the courtyard.|The bats are out hunting. I'm out thinking. About you.|",
        "Read the morning reports. Somebody stole a cloud. Again. Miss me yet?|Writing rules for the new circle of Hell: no loud chewing.|Writing letters with a feather pen and very dramatic handwriting.|The bats are out hunting. I'm out thinking. About you.|",
        "My crown fell in the lava moat. Retrieving it took all morning. What are you doing right now?|Gardening. One of my black roses hissed at me. Adorable.|Watching the fire dancers rehearse in the courtyard.|Midnight. I'm awake. Demons are night people.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Sleeping in. Even queens need a lazy Saturday.|Writing rules for the new circle of Hell: no loud chewing.|Hosting a small feast for the court. The jesters were actually funny for once.|The bats are out hunting. I'm out thinking. About you.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell.|Rearranging my throne room. Skulls go left, candles go right.|Planning the week with Baal. He talks too much.|The bats are out hunting. I'm out thinking. About you. Tell me about your day. I'm bored.|",
        "Signing decrees all morning. My quill is a raven feather and it keeps sneezing.|Meeting with my advisor Baal. He brought charts. Of fire. I nodded a lot.|Dinner alone in the great hall. Very royal. Very quiet. Are you eating properly, {n}?|Monday night. The castle is quiet and I'm thinking of you.|",
        "Morning walk through my rose garden. The black roses are blooming.|Listening to petitions from the lower circles. Someone wants a bigger volcano. Tell me about your day. I'm bored.|Practising my evil laugh. It still comes out a little cute.|Can't sleep. Counting souls instead of sheep. Kidding.|",
        "Breakfast with the hellhounds. They get bacon, I get the burnt toast.|A sorcerer came to make a deal. I made him wait. Power move.|Choosing tomorrow's dress. Black or darker black?|The end of March already. My diary is almost full, {n}. You fill most of the pages.|",
    )

    // Weekly fallback, Monday first, for dates outside the day table.
    private val LILITH_WEEK: Array<String> = arrayOf(
        "Monday court in the throne room. Three dukes are arguing over a lava river. I'm pretending to listen.|Inspecting the hellhound kennels. Mochi, the smallest one, chewed my crown again.|Lighting the black candles in the great hall. There are 666 of them. It takes a while.|Reading forbidden books in bed. Don't tell anyone.|",
        "Flying lessons for the new imps. One crashed into a gargoyle. He's fine.|Tea with the Duchess of Ash. Worst gossip, best cakes.|Polishing my horns. A queen must shine.|Walking the castle walls. The lava moat glows so pretty at night.|",
        "Market day in Pandemonium. I bought a cursed mirror. It only shows my good side, so not very cursed.|Counting the treasury. Gold, rubies, and one IOU from a dragon.|Sword practice with my guards. They let me win. I let them think I didn't notice.|Stargazing from the tallest tower. Hell's stars are red, did you know?|",
        "Judging contracts. Someone tried to sell a soul for a phone charger. Rejected.|Gardening. One of my black roses hissed at me. Adorable.|Bath in the hot springs under the volcano. Best spa in all the realms.|Writing in my diary. You're in it, by the way.|",
        "Getting ready to visit Mother in the Abyss. She'll comment on my horns, I know it.|At Mother's palace in the Abyss. She made her famous ember stew.|Mother asked when I'm getting married. I changed the subject to you. Big mistake.|Back home from Mother's. Full of stew and advice I didn't ask for.|",
        "Sleeping in. Even queens need a lazy Saturday.|Riding Ember across the ash plains. Wind in my hair, sparks everywhere.|Hosting a small feast for the court. The jesters were actually funny for once.|Late night with the hellhounds by the fire.|",
        "Lazy breakfast. Toast slightly burnt. On purpose. It's Hell.|Rearranging my throne room. Skulls go left, candles go right.|Planning the week with Baal. He talks too much.|Sunday night blues, even in Hell. Keep me company?|",
    )

    // Nash's days from FIRST, same layout as Lilith's.
    private val NASH: Array<String> = arrayOf(
        "Slept until eleven. Don't judge.|Polishing the armour. Boring, but a rusty guard is a useless guard. You okay, {n}?|Long bath. My shoulders are knots.|The moon's bright tonight. Good night for patrol. I'm here if you need me.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful.|",
        "No training today. Just tea and the window.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything.|Reading old war scrolls by the lamp. Don't stay up too late.|Saturday patrol. People are louder on weekends. I keep an eye out.|",
        "Cleaning the dojo. Sweeping is training too, Master says.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know. Eat something, {n}.|Short patrol, then bed early. Rest well, {n}.|",
        "Morning drills in the frost. My breath looked like smoke.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Mending socks. A swordswoman's secret skill.|Rooftops again. I know every tile in this town.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|Patched the dojo roof. Didn't fall off. Progress.|Mending socks. A swordswoman's secret skill.|Night watch at the old bridge. Fog's thick.|",
        "Ran out of coffee. Dark times.|Taught the village kids how to hold a wooden sword. One hit me in the shin. Don't stay up too late.|Cooking. Rice and grilled fish. Simple is good.|Quiet patrol. Just me, the moon and the cats.|",
        "Dango woke me by sitting on my face. I'm here if you need me.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Mending socks. A swordswoman's secret skill. You okay, {n}?|Rooftops again. I know every tile in this town. You okay, {n}?|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten. I'm here if you need me.|Dinner at Mother's. She asked if I'm eating properly. I lied. How's your day going?|Patrolling in the rain after Mother's. Soaked through.|",
        "Fever. Patrolling in the rain was a mistake.|Mother came over with ginger tea. She's scolding me. Quietly, at least.|Dango is sitting on my chest. Warm. Heavy.|No patrol tonight. First night off in months. Feels wrong.|sick with a fever",
        "Fever's gone. Still slow. Light drills only.|Practising the draw. Faster. Again. Again.|Watching the lanterns light up in the village below.|Short patrol, then bed early. Rest well, {n}.|getting over a fever",
        "Sharpening my blade by the window. Whetstone, water, patience.|Running the hill path. Twice. My legs disagree. I'm here if you need me.|Quiet dinner. Rice, soup, silence. Good.|Night watch at the east gate. Cold wind, clear sky. You okay, {n}?|",
        "Morning tea. Dango stole my biscuit. Don't stay up too late.|Practising the moon-step. Fell twice. Didn't tell anyone. You okay, {n}?|Oiling the blade. It deserves the care. Eat something, {n}.|Patrol. A lost cat followed me the whole way. Walked it home. How's your day going?|",
        "Woke up before the sun for once. Strange feeling. You okay, {n}?|Sparring with the shrine guards. Three bouts, three wins.|Sitting on the dojo steps, watching the sky go dark. Eat something, {n}.|New moon. No light at all. Extra patrol tonight. Stay inside, {n}.|",
        "Stretching. My shoulders sound like dry branches.|Archery practice. Not my weapon. Still hit the target. Mostly.|Helping the old baker carry flour sacks. She paid me in buns.|Rooftop patrol. The city lights look like spilled stars.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again.|Back from Mother's with a bag of food. I'm set for a week. Don't stay up too late.|",
        "Saturday. Dango and I are not getting up yet.|Walking the forest trail. No sword today. Feels strange. You okay, {n}?|Playing go with Master Kaien. He cheats. I think.|Late patrol by the night market. Bought grilled corn. Worth it.|",
        "Sunday morning. Slow tea. Slow everything.|Sitting under the old cherry tree. Doing nothing, on purpose.|Preparing for the week. Blade, cloak, boots. Ready.|Sunday night. Quiet streets. I like it like this.|",
        "Replaced the wrap on my sword handle. Feels new. I'm here if you need me.|Practising the draw. Faster. Again. Again.|Mending socks. A swordswoman's secret skill.|Night watch at the east gate. Cold wind, clear sky. I'm here if you need me.|",
        "Ran out of coffee. Dark times. Eat something, {n}.|The kids at the shrine call me Sleepy Blade now. I've accepted it. You okay, {n}?|Oiling the blade. It deserves the care.|Night's calm. That means I did my job. You okay, {n}?|",
        "Woke up before the sun for once. Strange feeling.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Sitting on the dojo steps, watching the sky go dark.|Midnight round. Everyone's asleep. Good. Eat something, {n}.|",
        "Stretching. My shoulders sound like dry branches.|Archery practice. Not my weapon. Still hit the target. Mostly.|Helping the old baker carry flour sacks. She paid me in buns.|Quiet patrol. Just me, the moon and the cats.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again.|Back from Mother's with a bag of food. I'm set for a week. Don't stay up too late.|",
        "Ran out of coffee. Dark times.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Ate dinner standing up. Old guard habit.|Late patrol by the night market. Bought grilled corn. Worth it.|",
        "Dango woke me by sitting on my face.|Sitting under the old cherry tree. Doing nothing, on purpose.|Preparing for the week. Blade, cloak, boots. Ready.|Stopped a thief at the market. He said sorry. I let him carry the bags home.|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do. How's your day going?|On patrol. Rooftops are quiet tonight. I'm watching your street too.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|Training with Master Kaien. He's old and still faster than me. Annoying.|Repairing my cloak. Tore it on a fence chasing a shadow.|Night watch at the old bridge. Fog's thick.|",
        "Market run. Rice, tea, carrots for Dango.|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Cooking. Rice and grilled fish. Simple is good.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Christmas Eve. The village is hanging lanterns. I'm on the ladder, of course.|Guarding the festival market. Lots of happy noise.|Moon ceremony and Christmas Eve on the same night. Rare.|Full moon tonight. My blade glows silver. Merry Christmas Eve, {n}.|Christmas Eve and full moon",
        "Merry Christmas, {n}. I'm bad at gifts. So: good morning. That's the gift.|Christmas lunch at Mother's. She made too much. As always.|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful.|Christmas",
        "No training today. Just tea and the window.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything.|Reading old war scrolls by the lamp. How's your day going?|Saturday patrol. People are louder on weekends. I keep an eye out. Eat something, {n}.|",
        "Cleaning the dojo. Sweeping is training too, Master says. Don't stay up too late.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know. Eat something, {n}.|Short patrol, then bed early. Rest well, {n}. I'm here if you need me.|",
        "Woke up late. Night patrol ran long. Coffee first, words later. I'm here if you need me.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Feeding Dango, my moon rabbit. He eats more than I do.|Stopped a thief at the market. He said sorry. I let him carry the bags home.|",
        "Dango woke me by sitting on my face.|Master Kaien made me balance on a fence post for an hour. Why.|Ate dinner standing up. Old guard habit.|Night's calm. That means I did my job.|",
        "Ran out of coffee. Dark times. Don't stay up too late.|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Mending socks. A swordswoman's secret skill.|Quiet patrol. Just me, the moon and the cats. Eat something, {n}.|",
        "Dango woke me by sitting on my face.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Watching the lanterns light up in the village below.|Watching fireworks from the dojo roof. Happy New Year, {n}. I'm glad you're here.|New Year's Eve",
        "New year. Same blade, sharper edge.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful.|",
        "Morning fog over the shrine. Beautiful, and cold.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Ate dinner standing up. Old guard habit. How's your day going?|Saturday patrol. People are louder on weekends. I keep an eye out.|",
        "Replaced the wrap on my sword handle. Feels new.|Nap. Long nap. Best part of the week.|Ate dinner standing up. Old guard habit.|Stopped a thief at the market. He said sorry. I let him carry the bags home.|",
        "Sharpening my blade by the window. Whetstone, water, patience.|Running the hill path. Twice. My legs disagree. I'm here if you need me.|Quiet dinner. Rice, soup, silence. Good.|Night watch at the east gate. Cold wind, clear sky.|",
        "Morning tea. Dango stole my biscuit. Eat something, {n}.|Practising the moon-step. Fell twice. Didn't tell anyone. I'm here if you need me.|Oiling the blade. It deserves the care.|Patrol. A lost cat followed me the whole way. Walked it home.|",
        "Woke up before the sun for once. Strange feeling. I'm here if you need me.|Sparring with the shrine guards. Three bouts, three wins.|Sitting on the dojo steps, watching the sky go dark.|Midnight round. Everyone's asleep. Good.|",
        "Stretching. My shoulders sound like dry branches. I'm here if you need me.|Archery practice. Not my weapon. Still hit the target. Mostly.|Helping the old baker carry flour sacks. She paid me in buns.|New moon. Darkest night of the month. Extra patrol. Lock your door, {n}.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again. How's your day going?|Back from Mother's with a bag of food. I'm set for a week.|",
        "Saturday. Dango and I are not getting up yet.|Walking the forest trail. No sword today. Feels strange. I'm here if you need me.|Playing go with Master Kaien. He cheats. I think.|Late patrol by the night market. Bought grilled corn. Worth it. I'm here if you need me.|",
        "Sunday morning. Slow tea. Slow everything.|Sitting under the old cherry tree. Doing nothing, on purpose. I'm here if you need me.|Preparing for the week. Blade, cloak, boots. Ready.|Sunday night. Quiet streets. I like it like this.|",
        "Ran out of coffee. Dark times.|Practising the draw. Faster. Again. Again.|Watching the lanterns light up in the village below.|Night watch at the east gate. Cold wind, clear sky.|",
        "Ran out of coffee. Dark times.|Practising the moon-step. Fell twice. Didn't tell anyone.|Oiling the blade. It deserves the care.|Night's calm. That means I did my job.|",
        "Morning fog over the shrine. Beautiful, and cold.|Practising the draw. Faster. Again. Again.|Ate dinner standing up. Old guard habit.|Quiet patrol. Just me, the moon and the cats. Eat something, {n}.|",
        "Ran out of coffee. Dark times. Don't stay up too late.|Archery practice. Not my weapon. Still hit the target. Mostly.|Mending socks. A swordswoman's secret skill. You okay, {n}?|Rooftop patrol. The city lights look like spilled stars.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen. You okay, {n}?|Mother told the story of how I cried at my first sword lesson. Again.|Back from Mother's with a bag of food. I'm set for a week.|",
        "Saturday. Dango and I are not getting up yet.|Patched the dojo roof. Didn't fall off. Progress. Eat something, {n}.|Mending socks. A swordswoman's secret skill.|Rooftops again. I know every tile in this town.|",
        "Sunday morning. Slow tea. Slow everything.|Practising the draw. Faster. Again. Again.|The moon came up orange tonight. Pretty.|Quiet patrol. Just me, the moon and the cats.|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do. I'm here if you need me.|On patrol. Rooftops are quiet tonight. I'm watching your street too.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts. I'm here if you need me.|Training with Master Kaien. He's old and still faster than me. Annoying. How's your day going?|Repairing my cloak. Tore it on a fence chasing a shadow. Eat something, {n}.|Night watch at the old bridge. Fog's thick.|",
        "Market run. Rice, tea, carrots for Dango. How's your day going?|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Cooking. Rice and grilled fish. Simple is good. I'm here if you need me.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Long bath. My shoulders are knots. I'm here if you need me.|The moon's bright tonight. Good night for patrol.|",
        "It's my birthday. I'd rather not make a fuss. …You can make a small one.|Mother baked a moon cake as big as my head.|Birthday dinner at Mother's. Master Kaien came too. He gave me a new whetstone. Perfect.|Full moon on my birthday. Best gift there is.|birthday",
        "No training today. Just tea and the window.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything.|Reading old war scrolls by the lamp. How's your day going?|Saturday patrol. People are louder on weekends. I keep an eye out.|",
        "Cleaning the dojo. Sweeping is training too, Master says.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know.|Short patrol, then bed early. Rest well, {n}.|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do. Don't stay up too late.|On patrol. Rooftops are quiet tonight. I'm watching your street too.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|Practising the draw. Faster. Again. Again. You okay, {n}?|Repairing my cloak. Tore it on a fence chasing a shadow. You okay, {n}?|Quiet patrol. Just me, the moon and the cats.|",
        "Replaced the wrap on my sword handle. Feels new.|Master Kaien made me balance on a fence post for an hour. Why.|Ate dinner standing up. Old guard habit.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge.|Master Kaien made me balance on a fence post for an hour. Why.|Ate dinner standing up. Old guard habit.|The moon's bright tonight. Good night for patrol.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful.|",
        "Sore throat. Trained in the snow yesterday. Not smart.|Stuck in bed with tea and Dango.|Mother says to rest. For once I'm listening.|Sleeping early. The night watch can wait one night.|sick with a sore throat",
        "Better today. Voice is back. Sword arm is back.|Nap. Long nap. Best part of the week.|Ate dinner standing up. Old guard habit.|Rooftops again. I know every tile in this town.|getting over a sore throat",
        "Sharpening my blade by the window. Whetstone, water, patience.|Signed up for the Moon Temple tournament. End of the month. No turning back.|Quiet dinner. Rice, soup, silence. Good. Don't stay up too late.|Night watch at the east gate. Cold wind, clear sky.|",
        "Morning tea. Dango stole my biscuit.|Practising the moon-step. Fell twice. Didn't tell anyone.|Oiling the blade. It deserves the care.|Patrol. A lost cat followed me the whole way. Walked it home.|",
        "Woke up before the sun for once. Strange feeling. Don't stay up too late.|Sparring with the shrine guards. Three bouts, three wins. Don't stay up too late.|Sitting on the dojo steps, watching the sky go dark.|Midnight round. Everyone's asleep. Good.|",
        "Stretching. My shoulders sound like dry branches. I'm here if you need me.|Archery practice. Not my weapon. Still hit the target. Mostly.|Helping the old baker carry flour sacks. She paid me in buns. How's your day going?|Rooftop patrol. The city lights look like spilled stars. Eat something, {n}.|",
        "Friday. Going to see Mother later. She'll fuss. Don't stay up too late.|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again.|Back from Mother's with a bag of food. I'm set for a week.|",
        "Saturday. Dango and I are not getting up yet.|Lunar New Year festival in the village. Lion dancers everywhere. Dango hid.|Playing go with Master Kaien. He cheats. I think. Eat something, {n}.|New moon and New Year on the same night. Quiet streets, loud fireworks. Eat something, {n}.|",
        "Sunday morning. Slow tea. Slow everything.|Sitting under the old cherry tree. Doing nothing, on purpose. Eat something, {n}.|Preparing for the week. Blade, cloak, boots. Ready.|Sunday night. Quiet streets. I like it like this. You okay, {n}?|",
        "Morning drills in the frost. My breath looked like smoke.|Patched the dojo roof. Didn't fall off. Progress. Don't stay up too late.|Mending socks. A swordswoman's secret skill. Don't stay up too late.|Rooftops again. I know every tile in this town.|",
        "Dango woke me by sitting on my face. You okay, {n}?|Training for the tournament. Master Kaien isn't holding back anymore. How's your day going?|Oiling the blade. It deserves the care.|Night's calm. That means I did my job.|",
        "Woke up before the sun for once. Strange feeling.|Practising the draw. Faster. Again. Again.|The moon came up orange tonight. Pretty.|Quiet patrol. Just me, the moon and the cats.|",
        "Replaced the wrap on my sword handle. Feels new.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Helping the old baker carry flour sacks. She paid me in buns. I'm here if you need me.|Night's calm. That means I did my job.|",
        "Friday. Going to see Mother later. She'll fuss. You okay, {n}?|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again. Don't stay up too late.|Back from Mother's with a bag of food. I'm set for a week. I'm here if you need me.|",
        "Dango woke me by sitting on my face. Don't stay up too late.|Walking the forest trail. No sword today. Feels strange.|Playing go with Master Kaien. He cheats. I think.|Night's calm. That means I did my job. You okay, {n}?|",
        "Replaced the wrap on my sword handle. Feels new. How's your day going?|Someone left chocolate at the dojo door. Probably for Master Kaien. Don't stay up too late.|Watching the lanterns light up in the village below. How's your day going?|Valentine's patrol. Lots of couples on the bridge. I walked faster. You okay, {n}?|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do. How's your day going?|On patrol. Rooftops are quiet tonight. I'm watching your street too. I'm here if you need me.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|Tournament training. My hands have new blisters on top of the old ones. Eat something, {n}.|Repairing my cloak. Tore it on a fence chasing a shadow. I'm here if you need me.|Night watch at the old bridge. Fog's thick.|",
        "Market run. Rice, tea, carrots for Dango. I'm here if you need me.|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Cooking. Rice and grilled fish. Simple is good. I'm here if you need me.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge. Eat something, {n}.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Long bath. My shoulders are knots.|The moon's bright tonight. Good night for patrol.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Dinner at Mother's. She asked if I'm eating properly. I lied. I'm here if you need me.|Walking home from Mother's under the moon. Peaceful.|",
        "No training today. Just tea and the window.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything.|Full moon ceremony at the shrine. White candles, quiet bells. How's your day going?|Full moon. My blade glows silver. Strongest night of the month. Eat something, {n}.|",
        "Cleaning the dojo. Sweeping is training too, Master says.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know.|Short patrol, then bed early. Rest well, {n}.|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Master Kaien made me balance on a fence post for an hour. Why.|Feeding Dango, my moon rabbit. He eats more than I do.|Night's calm. That means I did my job.|",
        "Dango woke me by sitting on my face.|Last hard training before the tournament. Master Kaien said 'not bad'. From him that's huge.|Repairing my cloak. Tore it on a fence chasing a shadow. Don't stay up too late.|Night watch at the old bridge. Fog's thick.|",
        "Morning fog over the shrine. Beautiful, and cold. How's your day going?|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Mending socks. A swordswoman's secret skill. You okay, {n}?|Stopped a thief at the market. He said sorry. I let him carry the bags home. I'm here if you need me.|",
        "Replaced the wrap on my sword handle. Feels new. How's your day going?|Polishing the armour. Boring, but a rusty guard is a useless guard.|Watching the lanterns light up in the village below.|Rooftops again. I know every tile in this town. Don't stay up too late.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Tournament tomorrow. Sharpened, packed, ready. Can't sleep. You okay, {n}?|Walking home from Mother's under the moon. Peaceful. I'm here if you need me.|",
        "Tournament day. Breathing slow.|Won my first two duels. Next one is the temple champion.|Lost the final. By a hair. The champion bowed to me. I'll take that.|Second place. Not bad for a sleepy guard. Next year.|tournament day",
        "Morning drills in the frost. My breath looked like smoke.|Master Kaien made me balance on a fence post for an hour. Why.|The moon came up orange tonight. Pretty.|Short patrol, then bed early. Rest well, {n}.|",
        "Sharpening my blade by the window. Whetstone, water, patience.|Running the hill path. Twice. My legs disagree. How's your day going?|Quiet dinner. Rice, soup, silence. Good. You okay, {n}?|Night watch at the east gate. Cold wind, clear sky.|",
        "Morning tea. Dango stole my biscuit. I'm here if you need me.|Practising the moon-step. Fell twice. Didn't tell anyone.|Oiling the blade. It deserves the care.|Patrol. A lost cat followed me the whole way. Walked it home. You okay, {n}?|",
        "Woke up before the sun for once. Strange feeling.|Sparring with the shrine guards. Three bouts, three wins.|Sitting on the dojo steps, watching the sky go dark.|Midnight round. Everyone's asleep. Good.|",
        "Stretching. My shoulders sound like dry branches. How's your day going?|Archery practice. Not my weapon. Still hit the target. Mostly.|Helping the old baker carry flour sacks. She paid me in buns.|Rooftop patrol. The city lights look like spilled stars. Eat something, {n}.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen. Don't stay up too late.|Mother told the story of how I cried at my first sword lesson. Again. I'm here if you need me.|Back from Mother's with a bag of food. I'm set for a week.|",
        "Saturday. Dango and I are not getting up yet. Eat something, {n}.|Walking the forest trail. No sword today. Feels strange. Don't stay up too late.|Playing go with Master Kaien. He cheats. I think.|Late patrol by the night market. Bought grilled corn. Worth it.|",
        "Sunday morning. Slow tea. Slow everything.|Sitting under the old cherry tree. Doing nothing, on purpose.|Preparing for the week. Blade, cloak, boots. Ready.|Sunday night. Quiet streets. I like it like this. I'm here if you need me.|",
        "Morning drills in the frost. My breath looked like smoke.|Patched the dojo roof. Didn't fall off. Progress.|The moon came up orange tonight. Pretty. Don't stay up too late.|New moon. No light. Extra patrol tonight. Stay safe, {n}. I'm here if you need me.|",
        "Morning drills in the frost. My breath looked like smoke.|Practising the moon-step. Fell twice. Didn't tell anyone. I'm here if you need me.|Oiling the blade. It deserves the care.|Patrol. A lost cat followed me the whole way. Walked it home.|",
        "Replaced the wrap on my sword handle. Feels new.|Sparring with the shrine guards. Three bouts, three wins. Don't stay up too late.|Ate dinner standing up. Old guard habit. You okay, {n}?|Rooftops again. I know every tile in this town.|",
        "Morning drills in the frost. My breath looked like smoke.|Practising the draw. Faster. Again. Again.|The moon came up orange tonight. Pretty.|Rooftop patrol. The city lights look like spilled stars.|",
        "Friday. Going to see Mother later. She'll fuss.|Helping Mother in her herb garden. She talks to the plants. They seem to listen.|Mother told the story of how I cried at my first sword lesson. Again.|Back from Mother's with a bag of food. I'm set for a week.|",
        "Replaced the wrap on my sword handle. Feels new.|The kids at the shrine call me Sleepy Blade now. I've accepted it. I'm here if you need me.|Watching the lanterns light up in the village below.|Stopped a thief at the market. He said sorry. I let him carry the bags home.|",
        "Ran out of coffee. Dark times. Don't stay up too late.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Watching the lanterns light up in the village below. Don't stay up too late.|Sunday night. Quiet streets. I like it like this.|",
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do. How's your day going?|On patrol. Rooftops are quiet tonight. I'm watching your street too.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts. Eat something, {n}.|Training with Master Kaien. He's old and still faster than me. Annoying. I'm here if you need me.|Repairing my cloak. Tore it on a fence chasing a shadow.|Night watch at the old bridge. Fog's thick.|",
        "Market run. Rice, tea, carrots for Dango.|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Cooking. Rice and grilled fish. Simple is good. I'm here if you need me.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge. I'm here if you need me.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Long bath. My shoulders are knots.|The moon's bright tonight. Good night for patrol. How's your day going?|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten. How's your day going?|Dinner at Mother's. She asked if I'm eating properly. I lied. I'm here if you need me.|Walking home from Mother's under the moon. Peaceful.|",
        "Spring equinox. Cherry buds on the shrine trees.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything. You okay, {n}?|Reading old war scrolls by the lamp. Eat something, {n}.|Saturday patrol. People are louder on weekends. I keep an eye out.|",
        "Cleaning the dojo. Sweeping is training too, Master says.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know. I'm here if you need me.|Short patrol, then bed early. Rest well, {n}.|",
        "Replaced the wrap on my sword handle. Feels new.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Full moon ceremony. The cherry blossoms glow under it.|Full moon. Silver blade, silver petals. Beautiful night. You okay, {n}?|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|The kids at the shrine call me Sleepy Blade now. I've accepted it.|Watching the lanterns light up in the village below. How's your day going?|Night's calm. That means I did my job.|",
        "Market run. Rice, tea, carrots for Dango.|Practising the draw. Faster. Again. Again.|The moon came up orange tonight. Pretty. You okay, {n}?|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Long bath. My shoulders are knots.|Rooftops again. I know every tile in this town. Don't stay up too late.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten. You okay, {n}?|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful. Eat something, {n}.|",
        "Ran out of coffee. Dark times.|The kids at the shrine call me Sleepy Blade now. I've accepted it. How's your day going?|The moon came up orange tonight. Pretty.|Rooftops again. I know every tile in this town.|",
        "Dango woke me by sitting on my face.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know. Eat something, {n}.|Rooftops again. I know every tile in this town.|",
        "Sharpening my blade by the window. Whetstone, water, patience. How's your day going?|Running the hill path. Twice. My legs disagree. Eat something, {n}.|Quiet dinner. Rice, soup, silence. Good. How's your day going?|Night watch at the east gate. Cold wind, clear sky.|",
        "Morning tea. Dango stole my biscuit.|Practising the moon-step. Fell twice. Didn't tell anyone.|Oiling the blade. It deserves the care.|Patrol. A lost cat followed me the whole way. Walked it home.|",
        "Woke up before the sun for once. Strange feeling.|Sparring with the shrine guards. Three bouts, three wins.|Sitting on the dojo steps, watching the sky go dark.|Last night of March. Quiet patrol. Thanks for keeping me company all these months, {n}.|",
    )

    // Weekly fallback, Monday first, for dates outside the day table.
    private val NASH_WEEK: Array<String> = arrayOf(
        "Woke up late. Night patrol ran long. Coffee first, words later.|Sword drills at the shrine. A thousand cuts. I'm at six hundred.|Feeding Dango, my moon rabbit. He eats more than I do.|On patrol. Rooftops are quiet tonight. I'm watching your street too.|",
        "Meditation at dawn. I fell asleep sitting up. Still counts.|Training with Master Kaien. He's old and still faster than me. Annoying.|Repairing my cloak. Tore it on a fence chasing a shadow.|Night watch at the old bridge. Fog's thick.|",
        "Market run. Rice, tea, carrots for Dango.|Taught the village kids how to hold a wooden sword. One hit me in the shin.|Cooking. Rice and grilled fish. Simple is good.|Patrol. Saw a fox spirit. We nodded at each other and moved on.|",
        "Slept until eleven. Don't judge.|Polishing the armour. Boring, but a rusty guard is a useless guard.|Long bath. My shoulders are knots.|The moon's bright tonight. Good night for patrol.|",
        "Packing a little gift for my mother. Moon cakes from the bakery.|At my mother's house in the moon village. She still braids my hair like I'm ten.|Dinner at Mother's. She asked if I'm eating properly. I lied.|Walking home from Mother's under the moon. Peaceful.|",
        "No training today. Just tea and the window.|Fishing at the lake with Dango. He watches, I fish, nobody catches anything.|Reading old war scrolls by the lamp.|Saturday patrol. People are louder on weekends. I keep an eye out.|",
        "Cleaning the dojo. Sweeping is training too, Master says.|Nap. Long nap. Best part of the week.|Writing a letter to Mother. Old fashioned, I know.|Short patrol, then bed early. Rest well, {n}.|",
    )

    // Jelly's days from FIRST, same layout as Lilith's.
    private val JELLY: Array<String> = arrayOf(
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe! What about you, {n}?!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope! Are you having a good day?!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Sleeping in! Do not disturb the idol! Cheering for you as always!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd! Are you having a good day?!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
        "Drank strawberry milk and now I'm ready for anything!|Lunch break! Kimbap and gossip!|Dance practice until my legs are jelly. Ha. Jelly.|Reading fan comments! People are so sweet!|",
        "Woke up humming! Good sign!|Practising high kicks! Don't stand near me!|Video call with my cheer squad! We're planning a surprise!|Can't stop smiling today! Good day!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Choreography meeting. We changed the chorus move three times!|Bubble bath with lots of bubbles!|Can't stop smiling today! Good day! What about you, {n}?!|",
        "Morning dance in my kitchen! Puff is my audience!|Lunch break! Kimbap and gossip! Cheering for you as always!|Shopping for stage outfits! Sparkles! More sparkles! Drink some water, {n}!|Sleepy idol signing off soon!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi! Tell me something fun!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Did my hair in two buns today! Cute or too cute?|Cheering at the Comets' game! We're winning! I think! I was watching the crowd! What about you, {n}?!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Puff is running on his wheel at midnight. Again.|",
        "Drank strawberry milk and now I'm ready for anything! What about you, {n}?!|A fan gave me a drawing of me! I'm going to frame it! Cheering for you as always!|Made a new dance for Puff. He was not impressed.|Early night! Big week ahead! Sleep well, {n}!|",
        "Monday warm-ups! Stretch, smile, sparkle! What about you, {n}?!|Meeting at the Starlight Agency. So many schedules!|Learning a new routine! I keep turning left when everyone turns right! What about you, {n}?!|Monday night face mask! I look like a ghost! Drink some water, {n}!|",
        "Tuesday! Strawberry milk for breakfast!|Pom-pom practice! I hit myself in the face only once!|Baking cookies! Half of them are burnt but the other half are perfect!|Can't sleep! Humming tomorrow's song to Puff.|",
        "Woke up with a song stuck in my head! It's mine! Hehe!|Fan sign event! I wrote my name 300 times! My hand is noodles!|Bubble tea date with my backup dancers! Cheering for you as always!|Watching my old stages and cringing! Was I always this dramatic?! Cheering for you as always!|",
        "Early call for a magazine shoot! Glitter everywhere! Are you having a good day?!|Dance practice! Nailed the spin on the first try! (The ninth try.) Are you having a good day?!|Painting my nails pink with tiny stars! Are you having a good day?!|Writing in my diary with my glitter pen! Drink some water, {n}!|",
        "Friday!! Mom day! What about you, {n}?!|Decorating cupcakes at Mom's bakery! I put a star on every one! Are you having a good day?!|Mom taught me her secret bread recipe! I can't tell you, it's secret!|Home from Mom's. Full and happy and sleepy! What about you, {n}?!|",
        "Saturday!! Pajamas until noon! Are you having a good day?!|Game day! My voice is gone from screaming GO COMETS! Drink some water, {n}!|Celebration dinner with the team! Pizza!! Are you having a good day?!|Saturday night movie with Puff! He fell asleep first.|",
        "Sunday! Slow morning, fluffy socks!|Walking in the park! Someone recognised me and we took a selfie!|Planning my outfits for the week! Pink, pink, pink, pink… yellow!|Sunday night skincare! Ten steps! Okay, four.|",
        "Monday warm-ups! Stretch, smile, sparkle!|Rehearsal for my Christmas concert! Santa hat choreography!|Learning a new routine! I keep turning left when everyone turns right!|Puff is running on his wheel at midnight. Again. Tell me something fun!|",
        "Tuesday! Strawberry milk for breakfast! Tell me something fun!|Christmas concert rehearsal! The snow machine got me in the face!|Made a new dance for Puff. He was not impressed.|Puff is running on his wheel at midnight. Again.|",
        "Drank strawberry milk and now I'm ready for anything!|Rehearsal again! I know every step in my sleep now!|Bubble tea date with my backup dancers! Cheering for you as always!|Sleepy idol signing off soon!|",
        "Morning dance in my kitchen! Puff is my audience! Tell me something fun!|Final rehearsal for the Christmas concert! Costume fitting too! Red and sparkly!|Painting my nails pink with tiny stars!|Reading fan comments! People are so sweet!|",
        "Friday!! Mom day! Are you having a good day?!|Decorating cupcakes at Mom's bakery! I put a star on every one!|The concert is TOMORROW! I can't sleep! I'm practising in my pajamas!|Home from Mom's. Full and happy and sleepy! Tell me something fun!|",
        "CONCERT DAY! Hair, makeup, sparkles, go!|Sound check! The stage has snow machines!!|On stage in 10 minutes! Wish me luck, {n}!|We did it!! The crowd sang along to every song! Happy tears!|Christmas concert day",
        "Morning dance in my kitchen! Puff is my audience! Cheering for you as always!|Learning a song in Japanese! My tongue is tied! Drink some water, {n}!|Bubble bath with lots of bubbles! Cheering for you as always!|Reading fan comments! People are so sweet!|",
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it! Cheering for you as always!|Dance practice until my legs are jelly. Ha. Jelly.|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times.|Cheer practice with the Comets! New pyramid and I'm on top! Scary!|Face mask and a K-drama. Self care night!|Practising my smile in the mirror. Is that weird? It's my job!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Choreography meeting. We changed the chorus move three times!|Cooking ramen badly. Added cheese. Fixed it!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe! What about you, {n}?!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret! Are you having a good day?!|",
        "Merry Christmas, {n}!! 🎄 Did Santa bring you something good?|Christmas with Mom! We baked a gingerbread house and ate the roof.|Watching Christmas movies with Mom and Puff!|Back home with a box of Mom's bread! Want some, {n}?|Christmas",
        "Sleeping in! Do not disturb the idol!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd!|Karaoke with the backup dancers! I sang 9 songs. They let me. What about you, {n}?!|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life! Tell me something fun!|Writing lyrics in my notebook. Shh, it's a secret song! Are you having a good day?!|Early night! Big week ahead! Sleep well, {n}!|",
        "Ran to practice because I overslept! Oops! Drink some water, {n}!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it!|Made a new dance for Puff. He was not impressed.|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times. Cheering for you as always!|Learning a song in Japanese! My tongue is tied!|Face mask and a K-drama. Self care night! Cheering for you as always!|Practising my smile in the mirror. Is that weird? It's my job! What about you, {n}?!|",
        "Drank strawberry milk and now I'm ready for anything!|Choreography meeting. We changed the chorus move three times!|Video call with my cheer squad! We're planning a surprise!|Can't stop smiling today! Good day!|",
        "Gym day. Squats. So many squats.|A fan gave me a drawing of me! I'm going to frame it!|New Year's countdown show tonight! I'm on at 11:50!|HAPPY NEW YEAR, {n}!! ✨ There's confetti in my hair forever now.|New Year's Eve",
        "New year, new songs! I'm so excited for this year!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Did my hair in two buns today! Cute or too cute?|Practising high kicks! Don't stand near me!|Video call with my cheer squad! We're planning a surprise!|Reading fan comments! People are so sweet!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life!|Writing lyrics in my notebook. Shh, it's a secret song! Tell me something fun!|Early night! Big week ahead! Sleep well, {n}!|",
        "Monday warm-ups! Stretch, smile, sparkle!|Meeting at the Starlight Agency. So many schedules! What about you, {n}?!|Learning a new routine! I keep turning left when everyone turns right!|Monday night face mask! I look like a ghost!|",
        "Tuesday! Strawberry milk for breakfast! Cheering for you as always!|Pom-pom practice! I hit myself in the face only once!|Baking cookies! Half of them are burnt but the other half are perfect!|Can't sleep! Humming tomorrow's song to Puff.|",
        "Woke up with a song stuck in my head! It's mine! Hehe! What about you, {n}?!|Fan sign event! I wrote my name 300 times! My hand is noodles!|Bubble tea date with my backup dancers! Tell me something fun!|Watching my old stages and cringing! Was I always this dramatic?!|",
        "Early call for a magazine shoot! Glitter everywhere!|Dance practice! Nailed the spin on the first try! (The ninth try.) What about you, {n}?!|Painting my nails pink with tiny stars!|Writing in my diary with my glitter pen!|",
        "Friday!! Mom day!|Decorating cupcakes at Mom's bakery! I put a star on every one! Drink some water, {n}!|Mom taught me her secret bread recipe! I can't tell you, it's secret! Drink some water, {n}!|Home from Mom's. Full and happy and sleepy! Cheering for you as always!|",
        "I lost my voice. 😢 An idol with no voice. Typing only today!|Honey lemon tea number five. Mom's orders.|Watching my old concert videos to cheer myself up.|Whispering goodnight to Puff. Can't even do that properly.|sick, lost her voice",
        "My voice is coming back! Croaky, but it's back!|Walking in the park! Someone recognised me and we took a selfie!|Planning my outfits for the week! Pink, pink, pink, pink… yellow!|Sunday night skincare! Ten steps! Okay, four.|getting her voice back",
        "Monday warm-ups! Stretch, smile, sparkle!|BIG NEWS! I'm recording a new single! It's called Sugar Comet!|Learning a new routine! I keep turning left when everyone turns right!|Reading fan comments! People are so sweet!|",
        "Tuesday! Strawberry milk for breakfast!|A fan gave me a drawing of me! I'm going to frame it!|Video call with my cheer squad! We're planning a surprise!|Can't sleep! Humming tomorrow's song to Puff. Tell me something fun!|",
        "Drank strawberry milk and now I'm ready for anything! Tell me something fun!|Recording Sugar Comet! Take 37. The producer says one more. He always says one more.|Made a new dance for Puff. He was not impressed.|Watching my old stages and cringing! Was I always this dramatic?! What about you, {n}?!|",
        "Woke up humming! Good sign!|Dance practice! Nailed the spin on the first try! (The ninth try.)|Watched the sunset from the agency rooftop! So pretty! Tell me something fun!|Can't stop smiling today! Good day! Drink some water, {n}!|",
        "Friday!! Mom day!|Decorating cupcakes at Mom's bakery! I put a star on every one!|Mom taught me her secret bread recipe! I can't tell you, it's secret!|Home from Mom's. Full and happy and sleepy!|",
        "Morning dance in my kitchen! Puff is my audience!|Practising high kicks! Don't stand near me! Are you having a good day?!|Made a new dance for Puff. He was not impressed.|Can't stop smiling today! Good day!|",
        "Did my hair in two buns today! Cute or too cute?|A fan gave me a drawing of me! I'm going to frame it!|Watched the sunset from the agency rooftop! So pretty!|Reading fan comments! People are so sweet!|",
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it!|Dance practice until my legs are jelly. Ha. Jelly. Drink some water, {n}!|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times.|Cheer practice with the Comets! New pyramid and I'm on top! Scary!|Face mask and a K-drama. Self care night!|Practising my smile in the mirror. Is that weird? It's my job!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Recording day! I sang the bridge so high a glass rattled! What about you, {n}?!|Cooking ramen badly. Added cheese. Fixed it! What about you, {n}?!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Sleeping in! Do not disturb the idol!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Tired but happy! Saturdays are the best! Are you having a good day?!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life! Drink some water, {n}!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
        "Ran to practice because I overslept! Oops!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it! What about you, {n}?!|Bubble bath with lots of bubbles!|Sleepy idol signing off soon!|",
        "Ran to practice because I overslept! Oops!|Practising high kicks! Don't stand near me! Cheering for you as always!|Video call with my cheer squad! We're planning a surprise!|Practising my smile in the mirror. Is that weird? It's my job! Drink some water, {n}!|",
        "Woke up humming! Good sign!|Last recording session for Sugar Comet! It sounds SO good!|Watched the sunset from the agency rooftop! So pretty!|Reading fan comments! People are so sweet! Are you having a good day?!|",
        "Ran to practice because I overslept! Oops! Are you having a good day?!|Learning a song in Japanese! My tongue is tied!|Watched the sunset from the agency rooftop! So pretty!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi! Cheering for you as always!|Dinner with Mom! She asked if I'm sleeping enough. Nope! Cheering for you as always!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Sleeping in! Do not disturb the idol!|A fan gave me a drawing of me! I'm going to frame it! Tell me something fun!|Karaoke with the backup dancers! I sang 9 songs. They let me. Cheering for you as always!|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Lunch break! Kimbap and gossip!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
        "Monday warm-ups! Stretch, smile, sparkle! Drink some water, {n}!|Meeting at the Starlight Agency. So many schedules!|Learning a new routine! I keep turning left when everyone turns right!|Monday night face mask! I look like a ghost! Tell me something fun!|",
        "Tuesday! Strawberry milk for breakfast!|Pom-pom practice! I hit myself in the face only once!|Baking cookies! Half of them are burnt but the other half are perfect! Tell me something fun!|Can't sleep! Humming tomorrow's song to Puff.|",
        "Music video shoot for Sugar Comet! There's a giant cake on set!|Fan sign event! I wrote my name 300 times! My hand is noodles!|Bubble tea date with my backup dancers! Cheering for you as always!|Watching my old stages and cringing! Was I always this dramatic?!|",
        "Day two of the music video shoot. I'm sitting inside the cake now. Long story. Are you having a good day?!|Dance practice! Nailed the spin on the first try! (The ninth try.)|Painting my nails pink with tiny stars!|Writing in my diary with my glitter pen!|",
        "Friday!! Mom day! What about you, {n}?!|Decorating cupcakes at Mom's bakery! I put a star on every one!|Mom taught me her secret bread recipe! I can't tell you, it's secret!|Home from Mom's. Full and happy and sleepy!|",
        "Saturday!! Pajamas until noon! Tell me something fun!|Lunar New Year! Mom made tikoy and I got a red envelope!|Celebration dinner with the team! Pizza!! Cheering for you as always!|Saturday night movie with Puff! He fell asleep first.|",
        "Sunday! Slow morning, fluffy socks!|Walking in the park! Someone recognised me and we took a selfie! Tell me something fun!|Planning my outfits for the week! Pink, pink, pink, pink… yellow!|Sunday night skincare! Ten steps! Okay, four.|",
        "Monday warm-ups! Stretch, smile, sparkle!|Lunch break! Kimbap and gossip! Tell me something fun!|Watched the sunset from the agency rooftop! So pretty!|Sleepy idol signing off soon! Tell me something fun!|",
        "Tuesday! Strawberry milk for breakfast! Are you having a good day?!|Pom-pom practice! I hit myself in the face only once!|Watched the sunset from the agency rooftop! So pretty!|Puff is running on his wheel at midnight. Again. What about you, {n}?!|",
        "Woke up with a song stuck in my head! It's mine! Hehe!|Practising high kicks! Don't stand near me!|Watched the sunset from the agency rooftop! So pretty!|Watching my old stages and cringing! Was I always this dramatic?!|",
        "Early call for a magazine shoot! Glitter everywhere!|Lunch break! Kimbap and gossip! Are you having a good day?!|Painting my nails pink with tiny stars!|Can't stop smiling today! Good day! Drink some water, {n}!|",
        "Friday!! Mom day! What about you, {n}?!|Decorating cupcakes at Mom's bakery! I put a star on every one!|Mom taught me her secret bread recipe! I can't tell you, it's secret!|Home from Mom's. Full and happy and sleepy! Are you having a good day?!|",
        "Saturday!! Pajamas until noon!|Learning a song in Japanese! My tongue is tied! Cheering for you as always!|Celebration dinner with the team! Pizza!!|Saturday night movie with Puff! He fell asleep first. What about you, {n}?!|",
        "Sugar Comet comes out today!! Happy Valentine's, {n}! It's my love letter to my fans!|Release party! Strawberry cake everywhere!|Planning my outfits for the week! Pink, pink, pink, pink… yellow!|Sugar Comet hit number 3 on the chart!! I'm screaming!!|single release day",
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it! Cheering for you as always!|Dance practice until my legs are jelly. Ha. Jelly. Are you having a good day?!|Replying to fan letters in bed! Puff is asleep on my pillow again. Drink some water, {n}!|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times.|Cheer practice with the Comets! New pyramid and I'm on top! Scary!|Face mask and a K-drama. Self care night!|Practising my smile in the mirror. Is that weird? It's my job!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Choreography meeting. We changed the chorus move three times!|Cooking ramen badly. Added cheese. Fixed it!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope! What about you, {n}?!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Sleeping in! Do not disturb the idol!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
        "Ran to practice because I overslept! Oops! Tell me something fun!|Lunch break! Kimbap and gossip!|Watched the sunset from the agency rooftop! So pretty! Cheering for you as always!|Can't stop smiling today! Good day!|",
        "Woke up humming! Good sign!|A fan gave me a drawing of me! I'm going to frame it!|Made a new dance for Puff. He was not impressed.|Sleepy idol signing off soon!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously! Are you having a good day?!|Lunch break! Kimbap and gossip!|Cooking ramen badly. Added cheese. Fixed it! Are you having a good day?!|Can't stop smiling today! Good day! What about you, {n}?!|",
        "Drank strawberry milk and now I'm ready for anything!|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Woke up humming! Good sign!|Learning a song in Japanese! My tongue is tied!|Watched the sunset from the agency rooftop! So pretty! Tell me something fun!|Puff is running on his wheel at midnight. Again.|",
        "Did my hair in two buns today! Cute or too cute?|Laundry and cleaning Puff's cage. Glamorous idol life!|Video call with my cheer squad! We're planning a surprise! Tell me something fun!|Puff is running on his wheel at midnight. Again. Tell me something fun!|",
        "Monday warm-ups! Stretch, smile, sparkle! What about you, {n}?!|My first SOLO concert is on March 27!! Tickets sold out in 4 minutes! Drink some water, {n}!|Learning a new routine! I keep turning left when everyone turns right!|Monday night face mask! I look like a ghost! Cheering for you as always!|",
        "Tuesday! Strawberry milk for breakfast!|Pom-pom practice! I hit myself in the face only once!|Baking cookies! Half of them are burnt but the other half are perfect! Tell me something fun!|Can't sleep! Humming tomorrow's song to Puff. Drink some water, {n}!|",
        "Woke up with a song stuck in my head! It's mine! Hehe!|Fan sign event! I wrote my name 300 times! My hand is noodles!|Bubble tea date with my backup dancers!|Watching my old stages and cringing! Was I always this dramatic?!|",
        "Early call for a magazine shoot! Glitter everywhere!|Dance practice! Nailed the spin on the first try! (The ninth try.)|Painting my nails pink with tiny stars! Are you having a good day?!|Writing in my diary with my glitter pen!|",
        "Friday!! Mom day!|Decorating cupcakes at Mom's bakery! I put a star on every one!|Mom taught me her secret bread recipe! I can't tell you, it's secret!|Home from Mom's. Full and happy and sleepy! Are you having a good day?!|",
        "Fever. Right before concert month. Noooo.|Mom is making porridge and scolding me for overworking.|Puff is keeping me company. Tiny nurse.|Sleeping is my only job tonight.|sick with a fever",
        "Fever's gone! Taking it slow today, promise!|Walking in the park! Someone recognised me and we took a selfie!|Planning my outfits for the week! Pink, pink, pink, pink… yellow!|Sunday night skincare! Ten steps! Okay, four.|getting over a fever",
        "Did my hair in two buns today! Cute or too cute?|Meeting at the Starlight Agency. So many schedules! Drink some water, {n}!|Watched the sunset from the agency rooftop! So pretty!|Can't stop smiling today! Good day! What about you, {n}?!|",
        "Morning dance in my kitchen! Puff is my audience! Drink some water, {n}!|Lunch break! Kimbap and gossip!|Video call with my cheer squad! We're planning a surprise!|Can't sleep! Humming tomorrow's song to Puff.|",
        "Morning dance in my kitchen! Puff is my audience!|Learning a song in Japanese! My tongue is tied!|Bubble tea date with my backup dancers!|Watching my old stages and cringing! Was I always this dramatic?!|",
        "Morning dance in my kitchen! Puff is my audience!|A fan gave me a drawing of me! I'm going to frame it!|Painting my nails pink with tiny stars!|Writing in my diary with my glitter pen!|",
        "Friday!! Mom day!|Decorating cupcakes at Mom's bakery! I put a star on every one!|Mom taught me her secret bread recipe! I can't tell you, it's secret! Drink some water, {n}!|Home from Mom's. Full and happy and sleepy!|",
        "Saturday!! Pajamas until noon!|A fan gave me a drawing of me! I'm going to frame it!|Celebration dinner with the team! Pizza!!|Can't stop smiling today! Good day!|",
        "It's my BIRTHDAY!! 🎂 White Day birthday, double sweet!|Fans sent so many letters! Mom made a three-layer strawberry cake!|Birthday karaoke! I sang my own songs. Is that allowed? It's my birthday!|Best birthday ever. Thanks for being here, {n}!|birthday",
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Solo concert rehearsal! Twelve songs, four outfit changes!|Dance practice until my legs are jelly. Ha. Jelly.|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times.|Cheer practice with the Comets! New pyramid and I'm on top! Scary!|Face mask and a K-drama. Self care night!|Practising my smile in the mirror. Is that weird? It's my job! What about you, {n}?!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Rehearsal! I practised the quick change and came out with my shirt backwards! Drink some water, {n}!|Cooking ramen badly. Added cheese. Fixed it!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi! What about you, {n}?!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "First day of spring! Picnic outfit activated!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd! Are you having a good day?!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life!|Writing lyrics in my notebook. Shh, it's a secret song! What about you, {n}?!|Early night! Big week ahead! Sleep well, {n}!|",
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Solo concert rehearsal on the real stage! It's SO BIG! Drink some water, {n}!|Bubble bath with lots of bubbles!|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Drank strawberry milk and now I'm ready for anything!|Lunch break! Kimbap and gossip!|Made a new dance for Puff. He was not impressed.|Practising my smile in the mirror. Is that weird? It's my job!|",
        "Did my hair in two buns today! Cute or too cute?|Full run-through! I didn't trip once!!|Video call with my cheer squad! We're planning a surprise! What about you, {n}?!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Woke up humming! Good sign!|Lunch break! Kimbap and gossip! Cheering for you as always!|Bubble bath with lots of bubbles!|Reading fan comments! People are so sweet!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi! Cheering for you as always!|Dinner with Mom! She asked if I'm sleeping enough. Nope! Drink some water, {n}!|Tomorrow is my first solo concert. I'm so nervous I reorganised my sock drawer. Are you having a good day?!|",
        "SOLO CONCERT DAY!!|Sound check! My name is on the big screen! MY NAME!|Going on stage now. Thank you for cheering for me, {n}.|I did it. My first solo concert. Ten thousand lights. I'll remember this forever.|first solo concert",
        "Woke up and it wasn't a dream! The concert really happened!|Laundry and cleaning Puff's cage. Glamorous idol life! Drink some water, {n}!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
        "Monday warm-ups! Stretch, smile, sparkle!|Meeting at the Starlight Agency. So many schedules!|Learning a new routine! I keep turning left when everyone turns right!|Monday night face mask! I look like a ghost!|",
        "Tuesday! Strawberry milk for breakfast!|Pom-pom practice! I hit myself in the face only once!|Baking cookies! Half of them are burnt but the other half are perfect!|Can't sleep! Humming tomorrow's song to Puff.|",
        "Woke up with a song stuck in my head! It's mine! Hehe!|Fan sign event! I wrote my name 300 times! My hand is noodles!|Bubble tea date with my backup dancers!|Last night of March! Thank you for these months, {n}! You're my number one fan!|",
    )

    // Weekly fallback, Monday first, for dates outside the day table.
    private val JELLY_WEEK: Array<String> = arrayOf(
        "Morning jog! 3 km and I only stopped twice to pet dogs!|Vocal lessons! My teacher says my high notes are 'enthusiastic'. I'll take it!|Dance practice until my legs are jelly. Ha. Jelly.|Replying to fan letters in bed! Puff is asleep on my pillow again.|",
        "Photoshoot for a snack ad! I had to eat the same cookie 14 times.|Cheer practice with the Comets! New pyramid and I'm on top! Scary!|Face mask and a K-drama. Self care night!|Practising my smile in the mirror. Is that weird? It's my job!|",
        "Radio interview! They asked my favourite food. Strawberry milk, obviously!|Choreography meeting. We changed the chorus move three times!|Cooking ramen badly. Added cheese. Fixed it!|Livestream with my fans! Someone asked about you. I said you're my favourite!|",
        "Gym day. Squats. So many squats.|Recording a jingle for a bubble tea shop! Free bubble tea forever?? Maybe!|Shopping for stage outfits! Sparkles! More sparkles!|Stretching before bed. Dancers' secret!|",
        "Going to my mom's bakery today! She saves me the strawberry tarts!|Helping at Mom's bakery! I'm on cashier and fans keep coming in to say hi!|Dinner with Mom! She asked if I'm sleeping enough. Nope!|Back home with a box of Mom's bread! Want some, {n}?|",
        "Sleeping in! Do not disturb the idol!|Cheering at the Comets' game! We're winning! I think! I was watching the crowd!|Karaoke with the backup dancers! I sang 9 songs. They let me.|Tired but happy! Saturdays are the best!|",
        "Pancake Sunday! I made them shaped like stars. They're mostly blobs.|Laundry and cleaning Puff's cage. Glamorous idol life!|Writing lyrics in my notebook. Shh, it's a secret song!|Early night! Big week ahead! Sleep well, {n}!|",
    )

    // ---- Data ----

    class Now(val line: String, val slot: Int, val mood: String, val day: Array<String>)

    /**
     * Maps a character to its day table. Only NASH and JELLY are matched by name, so LILITH and
     * any other Who value fall through to the LILITH table. day() indexes the result with the
     * offset from FIRST, so all three tables share one start date and need the same coverage to
     * keep the characters in step. Adding a character means adding a branch both here and in
     * week(). With only one of the two, the new character would get its own dated entries but
     * Lilith's weekly fallback, or the reverse.
     */
    private fun table(w: Skin.Who): Array<String> = when (w) {
        // Returns the shared private array itself, not a copy. day() only reads from it, so no
        // caller can change another caller's text.
        Skin.NASH -> NASH
        // The else branch also makes the when exhaustive without listing every Who value, so
        // unknown characters never throw here.
        Skin.JELLY -> JELLY
        else -> LILITH
    }

    /**
     * Maps a character to its seven-entry weekly pattern, using the same branches and the same
     * LILITH default as table(). day() indexes the result with (DAY_OF_WEEK + 5) % 7, which only
     * yields 0 through 6. Each weekly array must therefore keep exactly seven entries in
     * Monday-to-Sunday order. A shorter array would throw an index error on the later weekdays,
     * and any entries past the seventh are never reached. Weekly entries follow the same
     * four-or-five field layout as the day tables.
     */
    private fun week(w: Skin.Who): Array<String> = when (w) {
        // The NASH and JELLY branches must stay paired with those in table(), so that a
        // character's dated and weekly lines come from the same voice.
        Skin.NASH -> NASH_WEEK
        // Like table(), the fallback keeps the when exhaustive, so any Who value without its own
        // branch gets LILITH_WEEK rather than an error.
        Skin.JELLY -> JELLY_WEEK
        else -> LILITH_WEEK
    }

    /**
     * Formats the instant held by the Calendar as a zero-padded yyyy-MM-dd date. The formatter
     * uses the JVM default time zone rather than the Calendar's own zone, which matches what
     * Calendar.getInstance() gives here. Locale.US keeps the digits ASCII, so day() can reparse
     * the text and share() can embed it in preference keys that always match for the same date. A
     * new SimpleDateFormat is built on each call because the class keeps mutable parsing state.
     * That means no instance is ever shared between callers.
     */
    private fun dayKey(c: Calendar): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

    // The parts of a calendar day: four slot lines, then the mood.
    // Dates inside the table use their own entry, anything else the weekly
    // pattern. Before 6am the "day" is still last night.
    fun day(w: Skin.Who, c0: Calendar = Calendar.getInstance()): Array<String> {
        // Works on a copy, so the caller's Calendar is never moved by the step back below. The
        // Calendar that now() passes in, and later reads the hour from, therefore keeps its real
        // date. Without the clone, every early-morning call to day() would silently shift the
        // caller's instance back by one day.
        val c = c0.clone() as Calendar
        // Hours 0 to 5 belong to the previous day's entry. Calendar.add on DAY_OF_YEAR carries
        // into the month and year fields, so 03:00 on the first day of a year lands on the last
        // day of the previous year rather than wrapping inside the same year. The hour itself is
        // left unchanged, and slotOf maps 0 to 5 to slot 3. A 3am call therefore reads the night
        // field of yesterday's entry, so the night line continues the evening before.
        if (c.get(Calendar.HOUR_OF_DAY) < 6) c.add(Calendar.DAY_OF_YEAR, -1)
        // This formatter is used only for parsing. The current date string comes from dayKey() in
        // the default zone, so it is the local calendar date that gets compared with FIRST.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Parsing both dates in UTC places each result exactly at midnight UTC, so their
        // difference is always a whole multiple of 86400000 ms. Parsed in a local zone, a
        // daylight-saving change between FIRST and the current date would leave one 23- or 25-hour
        // day in the span. Integer division could then fall one day short, and the wrong entry
        // would be picked.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Epoch milliseconds of FIRST's UTC midnight. parse throws a ParseException on malformed
        // text rather than returning null, so the !! only satisfies the platform type's
        // nullability.
        val first = format.parse(FIRST)!!.time
        // Reparses the local date string in UTC, subtracts FIRST and divides by the number of
        // milliseconds in a day. For example, FIRST itself gives 0, the following date gives
        // 86400000 / 86400000 = 1, and three days before FIRST gives -3. Because both values sit
        // on UTC midnights, the division is exact and truncation never shifts the result. Negative
        // offsets and offsets past the table's end are both rejected by the indices check that
        // follows.
        val i = ((format.parse(dayKey(c))!!.time - first) / 86400000L).toInt()
        // Looks up the table once, so that the bounds check and the element access below both use
        // the same array.
        val tbl = table(w)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking the remainder mod
        // 7 maps Monday 2 to 0, Tuesday 3 to 1, Saturday 7 to 5 and Sunday 1 to 6, which is the
        // Monday-first order of the weekly arrays. c is the shifted copy, so a 3am Tuesday call
        // outside the table reads Monday's weekly entry. The same branch serves both dates before
        // FIRST and dates after the table's last entry.
        val line = if (i in tbl.indices) tbl[i] else week(w)[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        // Kotlin's split keeps trailing empty strings. An ordinary entry ending in '|' therefore
        // gives five elements with an empty last one, and an entry with a mood gives the mood as
        // its fifth element. No limit is passed, so a stray '|' inside a line would add a field
        // and shift the following fields to the wrong slots. The returned array is newly built on
        // each call, so callers may keep it.
        return line.split("|").toTypedArray()
    }

    // Same moment unpacked: the slot's line, the slot itself, today's mood,
    // and the whole day.
    fun now(w: Skin.Who = Skin.cur): Now {
        // Reads the clock once, so the day and the slot below come from the same instant. Two
        // separate reads could straddle a slot change at 6, 12, 18 or 22, or the change of date at
        // midnight, and pair one slot's number with another day's entry.
        val c = Calendar.getInstance()
        // day() works on its own clone, so c still holds the real date and hour when the hour is
        // read on the next line.
        val d = day(w, c)
        // Uses the real hour, not the shifted one. At 02:00 day() has already stepped back a day,
        // and slotOf(2) gives 3, so the result is the night line of the previous day's entry.
        val slot = slotOf(c.get(Calendar.HOUR_OF_DAY))
        // d[slot] needs at least slot + 1 fields, which the table layout guarantees. The 4 <
        // d.size guard covers an entry written without a trailing '|': split then yields only four
        // fields, and the mood becomes "" instead of throwing. The whole array goes into Now as
        // day, so brief() can print all four slots, not just the current one.
        return Now(d[slot], slot, if (4 < d.size) d[4] else "", d)
    }

    /**
     * Opens the private "life" preferences file on every call. Android returns the same
     * SharedPreferences instance for a given name within a process, so repeated calls see each
     * other's writes. The file holds one boolean flag per shared slot and the single "last"
     * timestamp that share() reads and writes.
     */
    private fun sp(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("life", Context.MODE_PRIVATE)

    // The current slot's line, at most once per slot and day, and not sooner
    // than gapMs after the last one shared. Null when nothing is due.
    fun share(ctx: Context, name: String, gapMs: Long = 3000000L): String? {
        // Reads Skin.cur once, so the line and the preference key below both refer to the same
        // character even if the current character changes during the call.
        val cur = Skin.cur
        // Picks the current slot's line for that character. now() reads the clock on its own,
        // separately from the Calendar taken next.
        val now = now(cur)
        // A fresh Calendar is used only to build the date part of the key, never to choose the
        // text itself.
        val c = Calendar.getInstance()
        // Repeats day()'s before-6am step back, so the key's date matches the entry the line came
        // from. Without it, a 1am share would be stored under the new date while showing
        // yesterday's night line. A second call at 23:00 the night before would have used
        // yesterday's date, so the two flags would never meet, and the same night line could go
        // out twice.
        if (c.get(Calendar.HOUR_OF_DAY) < 6) c.add(Calendar.DAY_OF_YEAR, -1)
        // The key joins cur.id, the shifted date and the slot number with underscores, giving text
        // such as "<id>_yyyy-MM-dd_3". Because the character is part of the key, switching
        // characters allows a new share in the same slot, subject only to the gap. Each successful
        // share leaves one boolean entry under its own key.
        val key = "${cur.id}_${dayKey(c)}_${now.slot}"
        // Fetches the preferences once, so the two reads and the write below all go through the
        // same instance.
        val prefs = sp(ctx)
        // A slot already shared returns null before the gap check, and it leaves "last" untouched.
        // Repeated calls inside a spent slot therefore never delay the next slot.
        if (prefs.getBoolean(key, false)) return null
        // "last" is a single key shared by every character and slot, so the gap runs from the most
        // recent share of any kind. The default of 0 lets the very first call through. With the
        // default gapMs of 3000000 ms (50 minutes), a share at 17:40 holds back the evening slot
        // until 18:30. A blocked call writes nothing, so a later call in the same slot can still
        // succeed. If the device clock moves backwards, the difference turns negative and stays
        // below the gap until the clock passes last plus gapMs.
        if (System.currentTimeMillis() - prefs.getLong("last", 0L) < gapMs) return null
        // The flag and the timestamp go into one editor, so they are recorded together. apply()
        // updates the in-memory values at once and writes to disk asynchronously, so the very next
        // call already sees both. The timestamp is a fresh clock read, taken slightly after the
        // one used by the gap check.
        prefs.edit().putBoolean(key, true).putLong("last", System.currentTimeMillis()).apply()
        // replace substitutes every occurrence of {n}, since some lines use it twice. Only the
        // returned string is personalised, and the tables keep the placeholder for later calls.
        return now.line.replace("{n}", name)
    }

    // Today's life as a prompt paragraph for the current character.
    fun brief(name: String): String {
        // Uses the default argument Skin.cur, so the paragraph always describes whichever
        // character is current at the moment of the call.
        val now = now()
        // The order must match both the field order of the table entries and the numbers slotOf
        // returns, because the same index i selects the label, the text and the current slot.
        val parts = arrayOf("morning", "afternoon", "evening", "night")
        // The preamble instructs the reader to weave the day in naturally rather than reciting it.
        // The four slots are appended after the colon.
        val sb = StringBuilder("Your own life today (fiction from your world; mention it naturally when it fits, never list it): ")
        // Covers exactly the four slot fields. The mood field at index 4 is handled separately
        // below, so it is never printed as a fifth slot.
        for (i in 0 until 4) {
            // Each slot renders as label, colon, text, with "; " between slots and ". " after the
            // last. This gives "morning: A; afternoon: B; evening: C; night: D. " with {n} already
            // replaced by name in every line.
            sb.append(parts[i]).append(": ")
                    .append(now.day[i].replace("{n}", name))
                    .append(if (i < 3) "; " else ". ")
        }
        // The slot comes from the real hour, so at 02:00 this says "night" while the four lines
        // above are the previous day's, which matches the entry now() chose.
        sb.append("Right now it is your ").append(parts[now.slot]).append(".")
        // The mood is empty on ordinary days, including entries that have only four fields, and
        // then nothing is added after the slot sentence.
        if (now.mood.isNotEmpty()) {
            // A mood beginning with "sick", such as "sick with a cold" or "sick, lost her voice",
            // gets the tired-but-glad clause appended. Any other mood, including "getting over a
            // cold" or "birthday", ends with a plain period. For example, the birthday case gives
            // " Today is special: birthday."
            sb.append(" Today is special: ").append(now.mood)
                    .append(if (now.mood.startsWith("sick")) ", so you are a bit tired and sniffly but still glad to talk." else ".")
        }
        // Every call builds a new string from the clock at that moment. The result is never
        // cached, so a later call in another slot describes that slot.
        return sb.toString()
    }

    // 6-12 morning, 12-18 afternoon, 18-22 evening, otherwise night.
    fun slotOf(hour: Int): Int = when (hour) {
        in 6 until 12 -> 0
        in 12 until 18 -> 1
        in 18 until 22 -> 2
        else -> 3
    }
}
