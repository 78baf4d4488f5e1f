/*
 * Holds view helpers for converting dp to pixels and for changing only some sides of a view's
 * padding.
 */
package com.mellania.QKSMS.common.util.extensions

import android.content.Context
import android.view.View

/**
 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.75
 * gives 27.5 + 0.5, which is 28.
 */
fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density + 0.5f).toInt()

fun View.setPadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) =
    setPadding(left, top, right, bottom)
