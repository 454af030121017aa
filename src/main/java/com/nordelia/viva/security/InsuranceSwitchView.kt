/*
 * An AlarmSwitchView that adds a white insurance caption, built in code next to the label, whose
 * visibility follows the flag set through setIsFlagged.
 */
package com.nordelia.viva.security

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.enel.mobile.nexo.R

class InsuranceSwitchView(context: Context, attrs: AttributeSet): AlarmSwitchView(context, attrs) {

    /**
     * Built after the parent's init has inflated switchText, which its left constraint points to.
     * The top and bottom constraints use this switch's own id.
     */
    private val insuranceLabel =
        AppCompatTextView(context, attrs).also {
            it.id = generateViewId()
            it.text = context.getString(R.string.einsurance_plus_insurance)
            it.setTextColor(Color.WHITE)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topToTop = id
                bottomToBottom = id
                leftToLeft = findViewById<AppCompatTextView>(R.id.switchText).id
            })
        }

    init {
        // Runs after insuranceLabel is set, because initialisers run in order, so the default
        // false flag hides the caption from the start.
        setIsFlagged(flag)

    }

    override fun setIsFlagged(flag: Boolean) {
        super.setIsFlagged(flag)

        // GONE rather than INVISIBLE, so the caption takes up no space when the flag is off.
        insuranceLabel.visibility = if(flag) View.VISIBLE else View.GONE
    }
}
