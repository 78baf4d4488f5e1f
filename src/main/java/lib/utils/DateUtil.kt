package lib.utils

import java.time.OffsetDateTime
import java.util.Date

object DateUtil {
    /**
     * Parses an RFC 3339 time as the Drive and Graph APIs send it, e.g. "2020-01-02T03:04:05.678Z".
     */
    fun parse(text: String): Date = Date.from(OffsetDateTime.parse(text).toInstant())
}
