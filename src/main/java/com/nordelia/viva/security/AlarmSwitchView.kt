/*
 * A compound switch that inflates an icon-and-label layout, reads its on and off icons and its
 * label text from XML attributes, and restyles itself whenever its selected state changes. The
 * state is View's own selected flag. setSelected calls super first, then notifies the registered
 * SwitchListener, then swaps the icon and the label colour. Taps on the icon or the label are
 * forwarded as a click on the whole switch, and setEnabled passes down to every child. A separate
 * flag is stored through setIsFlagged for subclasses to use.
 */
package com.nordelia.viva.security

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.enel.mobile.nexo.R
import java.util.Locale

/**
 * Takes an AttributeSet, so it is meant to be built from layout XML, with its settings in the
 * AlarmSwitchView styleable.
 */
open class AlarmSwitchView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * Drawable id for the selected state, or -1 when the attribute is absent, in which case the
     * icon is cleared on select.
     */
    private val onIconRes: Int
    private val offIconRes: Int

    /**
     * The base class only stores this value; InsuranceSwitchView shows or hides its caption from
     * it.
     */
    protected var flag: Boolean = false
    private var listener: SwitchListener? = null

    init {
        // Inflation has to come first, because every findViewById below and in setSelected needs
        // switchIcon and switchText to exist as children.
        inflate(context, R.layout.view_alarm_switch, this)

        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AlarmSwitchView,
            0, 0
        )

        // icon shown when selected
        onIconRes = try {
            typedArray.getResourceId(R.styleable.AlarmSwitchView_switchActiveIcon, -1)
        } catch (ex: Exception) {
            -1
        }

        // icon shown when not selected
        offIconRes = try {
            typedArray.getResourceId(R.styleable.AlarmSwitchView_switchInactiveIcon, -1)
        } catch (ex: Exception) {
            -1
        }

        // The switch starts unselected, so the off icon is shown at once; without one, the
        // layout's own image stays.
        if (offIconRes > -1)
            findViewById<ImageView>(R.id.switchIcon).setImageResource(offIconRes)

        // label text
        findViewById<AppCompatTextView>(R.id.switchText).text = try {
            // A missing label gives null, so the text is left empty. A label that is present is
            // upper-cased with the default locale.
            typedArray.getString(R.styleable.AlarmSwitchView_switchLabel)?.toUpperCase(Locale.getDefault())
        } catch (ex: Exception) {
            ""
        }
        // Recycled after the last read; the typed array must not be used past this point.
        typedArray.recycle()

        background = ContextCompat.getDrawable(context, R.drawable.alarm_switch_background)

        // The children would otherwise take the taps themselves, so they re-dispatch them as one
        // click on the whole switch, which runs any click listener set on this view.
        for (button in arrayOf(findViewById<ImageView>(R.id.switchIcon), findViewById<AppCompatTextView>(R.id.switchText))) {
            button.setOnClickListener { this.performClick() }
        }
    }

    /**
     * Children follow the container so that the icon and label are disabled along with it.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (child in children)
            child.isEnabled = enabled
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The listener is called on every call, even if the state does not change, so
        // setSelected(true) twice gives two onSwitched calls.
        listener?.onSwitched(this, selected)
        // Selected uses the on icon and the headline colour; unselected uses the off icon and the
        // subheadline colour. An id of -1 clears the image instead of keeping the previous one.
        if (selected) {
            if (onIconRes > -1)
                findViewById<ImageView>(R.id.switchIcon).setImageResource(onIconRes)
            else
                findViewById<ImageView>(R.id.switchIcon).setImageDrawable(null)
            findViewById<AppCompatTextView>(R.id.switchText).setTextColor(ContextCompat.getColor(context, R.color.securityHeadlineText))
        } else {
            if (offIconRes > -1)
                findViewById<ImageView>(R.id.switchIcon).setImageResource(offIconRes)
            else
                findViewById<ImageView>(R.id.switchIcon).setImageDrawable(null)
            findViewById<AppCompatTextView>(R.id.switchText).setTextColor(ContextCompat.getColor(context, R.color.securitySubheadlineText))
        }
    }

    /**
     * Only stores the value; it is open so that subclasses can react to it.
     */
    open fun setIsFlagged(flag: Boolean) {
        this.flag = flag
    }

    /**
     * Only one listener is kept; passing null removes it.
     */
    fun setOnSwitchedListener(listener: SwitchListener?) {
        this.listener = listener
    }
}
