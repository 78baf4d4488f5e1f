/*
 * Stand-in for androidx.emoji (not served by a registry): hands on to the served androidx.emoji2 classes.
 */
package androidx.emoji.text

object EmojiCompat {
    /**
     * Takes and returns emoji2 types, unlike androidx.emoji's own init.
     */
    fun init(config: androidx.emoji2.text.EmojiCompat.Config): androidx.emoji2.text.EmojiCompat =
        androidx.emoji2.text.EmojiCompat.init(config)
}
