package lib.utils

object FormatUtil {
    fun formatSize(l: Long): String {
        // Thresholds are binary multiples; at 1 TB and above, the raw byte count is returned
        // without a unit.
        return if (l < 1024) "$l bytes"
        else if (l < 1024 * 1024) ((l.toDouble() / 1024).toInt()).toString() + " kb"
        else if (l < 1024 * 1024 * 1024) format(l.toDouble() / 1024 / 1024).toString() + " MB"
        else if (l < 1024L * 1024 * 1024 * 1024) format(l.toDouble() / 1024 / 1024 / 1024).toString() + " GB"
        else l.toString()
    }

    // Cuts the number down to at most two decimal places, falling back to the full value
    private fun format(d: Double): String {
        // Matches up to four integer digits and two decimals, so 1536.0 KB becomes "1.5" and
        // 12.345 becomes "12.34"; truncates, never rounds.
        val find = Regex("\\d{0,4}\\.\\d{0,2}").find(d.toString(), 0)
        return find?.value ?: d.toString()
    }
}
