/*
 * This is the first screen of rule creation: it lists three trigger kinds and, on a tap, opens
 * either a tutorial wizard or the rule screen directly. onAttach requires the host to implement
 * RulesEngineDescription, and onCreateView then uses that host to fill and show the header.
 * onCreateView also clears three stored keys, builds the trigger items, and routes the adapter's
 * selection callback into showWizard. showWizard reads a stored flag for each trigger type and
 * then replaces the shared container with either a WizardFragment or a RuleFragment, adding each
 * change to the back stack.
 */
package rules.trigger.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.models.Wizard
import com.nordelia.viva.models.WizardSteps
import com.nordelia.viva.rulesEngine.model.TriggerType
import com.nordelia.viva.wizard.WizardFragment
import util.PreferenceStore
import rulecreation.RuleFragment
import rulecreation.TriggerItem
import rulesengine.RulesEngineDescription

class TriggerSelectFragment : Fragment() {

    private lateinit var triggers: List<TriggerItem>
    /**
     * This is null until the first onCreateView and is replaced by a new adapter on every later
     * view creation.
     */
    private var adapter: TriggerAdapter? = null

    private lateinit var backButton: Button
    private lateinit var nextButton: Button

    /**
     * The fragment lifecycle runs onAttach before onCreateView, so this is assigned by the time
     * the header calls below use it.
     */
    lateinit var mListener: RulesEngineDescription

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails at attach time, rather than later at
        // the first header call.
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_general_list, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.general_list_recycler)

        // onCreateView runs again when this fragment returns from the back stack, so these keys
        // are cleared on each return as well.
        PreferenceStore.remove(context, "RulesActions")
        PreferenceStore.remove(context, "RulesID")
        PreferenceStore.remove(context, "RulesTrigger")
        backButton = view.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE
        nextButton = view.findViewById(R.id.next_button)
        nextButton.visibility = View.VISIBLE
        // Next starts disabled and gets a fixed text color. Nothing here enables it, so progress
        // comes only from tapping a row.
        nextButton.isEnabled = false
        nextButton.setTextColor(Color.parseColor("#e7e9e9"))

        // The list order sets the row order. Each title must be the exact string that
        // TriggerAdapter.handleItemClick compares against, because a tap is resolved from the
        // title and not from the type.
        triggers = listOf(
            TriggerItem(
                TriggerType.timeOfDay,
                getString(R.string.rules_engine_trigger_type_time_of_day),
                getString(
                    R.string.rules_engine_trigger_type_time_of_day_description
                )
            ),
            TriggerItem(
                TriggerType.deviceEvents,
                getString(R.string.rules_engine_trigger_type_device_event),
                getString(
                    R.string.rules_engine_trigger_type_device_event_description
                )
            ),
            TriggerItem(
                TriggerType.homeStateChange,
                getString(R.string.rules_engine_trigger_home_state),
                getString(
                    R.string.rules_engine_trigger_home_state_description
                )
            )
        )

        mListener.setHeaderTitle(getString(R.string.rules_engine_select_trigger_title))
        mListener.setHeaderDescription(
            getString(R.string.rules_engine_select_trigger_description)
        )
        mListener.showHeader()

        // On a first creation the adapter is still null, so this safe call does nothing.
        adapter?.notifyDataSetChanged()

        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        adapter = TriggerAdapter(triggers)
        // The safe call always reaches the adapter here, because it was assigned on the line
        // above.
        adapter?.selectionListener = object : TriggerAdapter.TriggerSelectionListener {
            override fun onTriggerSelected(triggerType: TriggerType) {
                showWizard(triggerType)
            }
        }

        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        return view
    }

    /**
     * This is called from the adapter's callback. It either pushes a WizardFragment or opens
     * RuleFragment through openRuleFragment, and returns early in every branch that skips the
     * wizard.
     */
    fun showWizard(triggerType: TriggerType) {
        // The lambda delays opening the rule screen. It runs at once when no tutorial is needed,
        // or is handed to the tutorial listener to run later. The chosen type reaches RuleFragment
        // as a serializable argument under "triggerType".
        val openRuleFragment = {
            val args = Bundle()
            args.putSerializable("triggerType", triggerType)
            val fragment = RuleFragment()
            fragment.setArguments(args)
            parentFragmentManager.beginTransaction()
                .replace(R.id.rules_fragment_container, fragment)
                .addToBackStack(null)
                .commit()
        }
        // This is only assigned in the two tutorial branches. Every other branch returns first,
        // which satisfies Kotlin's definite-assignment check at the wizard code below.
        val wizard: Wizard
        // The tutorial is shown until it has been completed once; afterwards the rule screen opens directly.
        when (triggerType) {
            // The comparison with true treats a stored false, or the default false when nothing is
            // stored, as "show the tutorial".
            TriggerType.timeOfDay -> if (PreferenceStore.getBoolean(
                    context,
                    "wizard.rules_engine_tutorial_time_of_day",
                    false
                ) != true
            ) {
                // The time-of-day tutorial has five steps. Only the first step and the last step
                // pass a button label. The last two arguments are a listener that wraps
                // openRuleFragment and a lambda that pops the back stack.
                wizard = Wizard(
                    "rules_engine_tutorial_time_of_day",
                    listOf(
                        WizardSteps(
                            "1", "tutorial_tod_1", null,
                            getString(R.string.rules_engine_tutorial_time_of_day_1_title),
                            null, null, null, null,
                            getString(R.string.rules_engine_start_tutorial_rule_button),
                            null, null, null, null, null
                        ),
                        WizardSteps(
                            "2", "tutorial_tod_2", null,
                            getString(R.string.rules_engine_tutorial_time_of_day_2_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "3", "tutorial_tod_3", null,
                            getString(R.string.rules_engine_tutorial_time_of_day_3_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "4", "tutorial_tod_4", null,
                            getString(R.string.rules_engine_tutorial_time_of_day_4_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "5", "tutorial_tod_5", null,
                            getString(R.string.rules_engine_tutorial_time_of_day_5_title),
                            null, null, null, null,
                            getString(R.string.rules_engine_create_rule_button),
                            null, null, null, null, null
                        )
                    ),
                    false,
                    TimeOfDayTutorialListener(openRuleFragment),
                    { parentFragmentManager.popBackStack() }
                )
            } else {
                // The return skips the wizard transaction at the end of the method.
                openRuleFragment()
                return
            }
            // This uses the same flag check as time of day, with its own key. The device-event
            // tutorial has six steps, and again only the first and last carry a button label.
            TriggerType.deviceEvents -> if (PreferenceStore.getBoolean(
                    context,
                    "wizard.rules_engine_tutorial_device_event",
                    false
                ) != true
            ) {
                wizard = Wizard(
                    "rules_engine_tutorial_device_event",
                    listOf(
                        WizardSteps(
                            "1", "tutorial_de_1", null,
                            getString(R.string.rules_engine_tutorial_device_event_1_title),
                            null, null, null, null,
                            getString(R.string.rules_engine_start_tutorial_rule_button),
                            null, null, null, null, null
                        ),
                        WizardSteps(
                            "2", "tutorial_de_2", null,
                            getString(R.string.rules_engine_tutorial_device_event_2_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "3", "tutorial_de_3", null,
                            getString(R.string.rules_engine_tutorial_device_event_3_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "4", "tutorial_de_4", null,
                            getString(R.string.rules_engine_tutorial_device_event_4_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "5", "tutorial_de_5", null,
                            getString(R.string.rules_engine_tutorial_device_event_5_title),
                            null, null, null, null, null, null, null, null, null, null
                        ),
                        WizardSteps(
                            "6", "tutorial_de_6", null,
                            getString(R.string.rules_engine_tutorial_device_event_6_title),
                            null, null, null, null,
                            getString(R.string.rules_engine_create_rule_button),
                            null, null, null, null, null
                        )
                    ),
                    false,
                    DeviceEventTutorialListener(openRuleFragment),
                    { parentFragmentManager.popBackStack() }
                )
            } else {
                openRuleFragment()
                return
            }
            // Home-state change has no tutorial, so it opens the rule screen straight away.
            TriggerType.homeStateChange -> {
                openRuleFragment()
                return
            }
            else -> return
        }
        // The host is told before the wizard transaction is committed.
        mListener.onShowWizard()
        val wizardFragment = WizardFragment()
        wizardFragment.setWizard(wizard)
        // The wizard slides in from the right and is tagged with WizardFragment.TAG so it can be
        // found by tag. Adding it to the back stack means Back returns to this list.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.rules_fragment_container, wizardFragment, WizardFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        /**
         * The factory passes no arguments, so the fragment depends only on its host and on
         * PreferenceStore.
         */
        fun newInstance(): TriggerSelectFragment {
            return TriggerSelectFragment()
        }
    }

}
