/*
 * Replaces the toolbar's built-in title with a centred text view that is added when the toolbar is
 * constructed.
 */
package com.nordelia.viva.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat

/** Toolbar whose title shows in a TextView centred on the bar. */
class CenteredToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    private val titleView = AppCompatTextView(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setCenteredTitleTextViewAppearance(styleRes: Int) = TextViewCompat.setTextAppearance(titleView, styleRes)

    override fun setTitle(title: CharSequence?) {
        // The base setter is not called, so the built-in title view stays empty and only the
        // centred view shows the text.
        titleView.text = title
    }

    override fun setTitleTextColor(color: Int) = titleView.setTextColor(color)
}
