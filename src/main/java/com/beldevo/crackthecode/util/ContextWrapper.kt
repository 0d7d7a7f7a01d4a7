/*
 * Builds a context whose resources use a chosen locale and wraps it in this subclass. On API 24
 * and later, a new configuration context is created from the updated locale list. Older versions
 * instead update the configuration of the passed context's own resources in place.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            var context = context
            val res = context.resources
            val configuration = res.configuration

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale)
                val localeList = LocaleList(newLocale)
                // This also changes the process-wide default locale list, not just the returned
                // context.
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                context = context.createConfigurationContext(configuration)
            } else {
                configuration.locale = newLocale
                // Here the returned wrapper keeps the original context, so the change applies to
                // the resources that context already shares.
                res.updateConfiguration(configuration, res.displayMetrics)
            }
            return ContextWrapper(context)
        }

    }
}
