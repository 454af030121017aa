package rulesengine

/** The header (title and description) above the trigger list, kept by the host activity. */
interface RulesEngineDescription {
    fun setHeaderTitle(title: String)
    fun setHeaderDescription(description: String)
    fun showHeader()
    fun onShowWizard()
}
