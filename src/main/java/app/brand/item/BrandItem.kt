package app.brand.item

import android.content.Context
import android.view.View
import ib.BrandItemListener

/** An entry of a brand's login menu. */
interface BrandItem {
    fun createView(context: Context): View

    fun bind(listener: BrandItemListener)
}
