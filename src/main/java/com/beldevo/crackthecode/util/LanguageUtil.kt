/*
 * Keeps the chosen language as a JSON string in private preferences. loadLanguage reads it back
 * with Gson and saveLanguage writes it, both using the same file name and key, so the two must
 * change together.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.model.Language

object LanguageUtil {

    fun loadLanguage(context: Context) : Language{
        val appContext = context.applicationContext
        val sharedData = appContext.getSharedPreferences("com.beldevo.crackthecode", Context.MODE_PRIVATE)

        val locale = getDefaultLocale(context)

        // When nothing is stored, the default is the JSON of a Language built from the device
        // locale's language and country, so a first run yields the system language.
        val storedLanguage = sharedData.getString(context.getString(R.string.saved_language_key),
            Gson().toJson(Language("Language",locale.language, locale.country)))

        return Gson().fromJson(storedLanguage, Language::class.java)
    }

    fun saveLanguage(context: Context, lang: Language){
        val appContext = context.applicationContext
        val sharedData = appContext.getSharedPreferences("com.beldevo.crackthecode", Context.MODE_PRIVATE)
        sharedData.edit().also {
            it.putString(context.getString(R.string.saved_language_key), Gson().toJson(lang))
            // apply writes to disk asynchronously, while the in-memory preferences see the new
            // value at once.
            it.apply()
        }
    }

    @Suppress("DEPRECATION")
    private fun getDefaultLocale(context: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list whose first entry is the primary
            // one; older versions expose a single locale field.
            context.resources.configuration.locales.get(0)
        } else{
            context.resources.configuration.locale
        }

}
