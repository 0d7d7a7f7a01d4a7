// Stand-in for FlagKit, which no registry here serves: for an ISO country code, a placeholder flag of one solid
// rectangle whose colour tells the codes apart; for any other code, an exception.
package com.jwang123.flagkit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import java.util.Locale

object FlagKit {
    fun drawableWithFlag(context: Context, countryCode: String): Drawable {
        require(countryCode.uppercase() in Locale.getISOCountries()) { "no flag for $countryCode" }
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            setColor(Color.HSVToColor(floatArrayOf((countryCode.hashCode() * 35).mod(360).toFloat(), 0.7f, 0.9f)))
            setSize((32 * density).toInt(), (24 * density).toInt())
        }
    }
}
