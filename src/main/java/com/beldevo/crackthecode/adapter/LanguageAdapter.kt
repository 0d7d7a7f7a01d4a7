/*
 * Shows the languages as rows, each with a flag and a radio button, and keeps one row checked. The
 * checked index starts at the language that LanguageUtil loads for the activity. A tap moves it to
 * the tapped row, reports that Language to the listener and rebinds every row.
 */
package com.beldevo.crackthecode.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.jwang123.flagkit.FlagKit
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.activity.BaseActivity
import com.beldevo.crackthecode.model.Language
import com.beldevo.crackthecode.util.LanguageUtil

class LanguageAdapter(
        val activity: BaseActivity,
        private val languages: List<Language>,
        private val clickListener: LanguageClickListener
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    /**
     * Index of the checked row. The -1 is replaced when any view holder is created.
     */
    private var lastSelected = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)

        // The saved language's code must match an entry, because first() throws
        // NoSuchElementException when the filter finds none.
        val language = LanguageUtil.loadLanguage(activity)

        // Preselect the entry matching the currently saved language
        lastSelected = languages.indexOf(languages.filter { it.code == language.code }.first())

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val language = languages[position]

        holder.languageRadio.text = language.text
        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time. notifyDataSetChanged then rebinds all rows,
            // so the previously checked radio is cleared.
            clickListener.onLanguageClickListener(languages[position])
            lastSelected = position
            notifyDataSetChanged()
        }
        holder.languageRadio.isChecked = lastSelected == position
        // FlagKit receives the lowercased country code, so "US" is passed as "us".
        holder.flag.setImageDrawable(FlagKit.drawableWithFlag(activity, language.countryCode.toLowerCase()))
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    interface LanguageClickListener {
        fun onLanguageClickListener(data: Language)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: AppCompatImageView = itemView.findViewById(R.id.iconFlag)
        val languageRadio: AppCompatRadioButton = itemView.findViewById(R.id.languageRadio)
    }
}
