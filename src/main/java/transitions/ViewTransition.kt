package transitions

import drawer.BaseDrawerFragment

/** A view's enter transition; tells its listeners when it starts and ends. */
class ViewTransition {
    private val listeners = ArrayList<BaseDrawerFragment.TransitionCallback>()

    fun addListener(listener: BaseDrawerFragment.TransitionCallback) {
        listeners.add(listener)
    }

    fun start() = listeners.forEach { it.onStart(this) }

    fun end() = listeners.forEach { it.onEnd(this) }
}
