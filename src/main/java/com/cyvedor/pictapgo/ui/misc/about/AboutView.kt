/*
 * Shows the about screen by copying the text of a Loaded state into the bound TextView.
 */
package com.cyvedor.pictapgo.ui.misc.about

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.widget.TextView
import com.cyvedor.pictapgo.R
import kotterknife.bindView

class AboutView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    /**
     * Looked up by id on first access, so render must run only after the layout's children exist.
     */
    private val text: TextView by bindView(R.id.about_text)

    fun render(state: AboutState) {
        when (state) {
            is AboutState.Loaded -> {
                text.text = state.aboutText
            }
        }
    }
}
