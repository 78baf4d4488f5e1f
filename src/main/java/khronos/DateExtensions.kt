/*
 * Adds a Date extension that renders the date through a SimpleDateFormat pattern.
 */
package khronos

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

private val calendar by lazy { Calendar.getInstance() }

fun Date.toString(format: String) =
   SimpleDateFormat(format).format(this)
