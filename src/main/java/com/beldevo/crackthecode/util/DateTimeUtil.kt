/*
 * Formats a millisecond duration as an HH:MM:SS string, with whole days dropped from the hours.
 * For example, 90,061,000 ms is 25h 1m 1s and yields "01:01:01".
 */
package com.beldevo.crackthecode.util

import java.util.concurrent.TimeUnit

object DateTimeUtil {
    fun convertTimeToCustomTimerText(time: Long): String {
        val days = TimeUnit.MILLISECONDS.toDays(time)
        // This gives only the hours left within the current day, from 0 to 23.
        val hours = TimeUnit.MILLISECONDS.toHours(time) - days * 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time)
        val totalHours = TimeUnit.MILLISECONDS.toHours(time)
        val second =
            TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MILLISECONDS.toMinutes(time) * 60
        val minute = minutes - totalHours * 60
        return "${to2Digits(hours)}:${to2Digits(minute)}:${to2Digits(second)}"
    }

    private fun to2Digits(number: Long): String {
        // Pads to at least two digits using the default locale, so the digit characters follow
        // that locale.
        return String.format("%02d", number)
    }
}
