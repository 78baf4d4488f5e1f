/*
 * Stand-in for androidx.emoji (not served by a registry): hands on to the served androidx.emoji2 class.
 */
package androidx.emoji.text

import android.content.Context
import androidx.core.provider.FontRequest

class FontRequestEmojiCompatConfig(context: Context, request: FontRequest) :
    androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request)
