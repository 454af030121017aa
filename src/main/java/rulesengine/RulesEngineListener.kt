package rulesengine

/** What the rules engine screens ask of their host activity. */
interface RulesEngineListener {
    fun showExplanation(text: String)
    fun hideExplanation()
    fun setAddItemHidden(hidden: Boolean)
    fun setToolbarTitle(title: String)
    fun showCloseIcon()
}
