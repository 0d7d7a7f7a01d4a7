/*
 * Lets the user pick the app language from a fixed in-code list shown in a RecyclerView, with this
 * activity registered as the adapter's click listener. A tap saves the choice through
 * LanguageUtil, confirms it with a toast and closes the screen, returning to whichever activity
 * started it.
 */
package com.beldevo.crackthecode.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.adapter.LanguageAdapter
import com.beldevo.crackthecode.model.Language
import com.beldevo.crackthecode.util.LanguageUtil

class LanguageActivity : BaseActivity(), LanguageAdapter.LanguageClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        hideStatusBar()
        // hideStatusBar comes first because window features must be requested before
        // super.onCreate adds content.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        isFullScreen = true
        // This is assigned after isFullScreen so that the setter's updateStatusBarUi call sees
        // both values.
        isStatusBarTextDark = true

        initLanguages()
    }

    private fun initLanguages() {

        val languages = ArrayList<Language>()
        languages.add(Language("English", "en", "US"))
        languages.add(Language("VietNam", "vi", "VN"))
        languages.add(Language("India", "hi", "IN"))
        languages.add(Language("France", "fr", "FR"))
        languages.add(Language("Philippines", "phi", "PH"))
        languages.add(Language("Pakistan", "pa", "PK"))
        val adapter = LanguageAdapter(this, languages, this)
        findViewById<RecyclerView>(R.id.languageView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.languageView).adapter = adapter
    }

    override fun onLanguageClickListener(data: Language) {
        LanguageUtil.saveLanguage(this, data)
        Toast.makeText(this, getString(R.string.successful_change_language, data.text), Toast.LENGTH_SHORT).show()
        // No result is set; MainActivity refreshes its language button on the request code alone.
        finish()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LanguageActivity::class.java)
        }
    }
}
