/*
 * Shows the rules installed for the host activity, which must implement RulesEngineListener and is
 * cast to RulesEngineActivity. When the view is created, the fragment observes the controllable
 * devices. If there are none, it shows an install prompt and hides the add item. Otherwise it
 * either sends the activity to its add-rule list or starts observing the installed rules. Each
 * rules update builds a new adapter whose listeners open the edit screen, offer deletion for rules
 * whose address was not found, or flip a rule's active flag at once and undo the flip if the view
 * model returns an empty result. Deletion goes through a confirm dialog and removes the rule from
 * the local list only when the result is not empty.
 */
package selvetro

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rulesengine.InstalledRulesViewModel
import rulesengine.RulesEngineListener
import com.enel.mobile.nexo.R
import com.nordelia.viva.rulesEngine.RulesEngineActivity
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import editrule.EditRuleFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import alarm.AlarmService

/**
 * A fragment representing a list of Items.
 */
class InstalledRulesFragment : Fragment() {

    // listener
    lateinit var listener: RulesEngineListener

    // view elements
    private lateinit var noRulesText: TextView
    private lateinit var loadingText: TextView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var noControlText: TextView
    private lateinit var noControlButton: AppCompatButton

    // adapter
    private var adapter: InstalledRulesAdapter? = null

    // viewModel
    private lateinit var viewModel: InstalledRulesViewModel

    // rules
    private var rules: MutableList<RulesEngineDataModel>? = null

    /**
     * onCreateView uses listener straight away, so it must be set here; a host that does not
     * implement the interface fails at attach time with a ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_installed_rules_list, container, false)

        // rules list
        val recyclerView = view.findViewById<RecyclerView>(R.id.installed_rules_list_recycler)
        noRulesText = view.findViewById(R.id.no_rules_installed)
        // The screen starts in the loading state: the loading text and indicator stay visible
        // until the first devices update or rules update hides them.
        noRulesText.visibility = View.INVISIBLE

        // loading state
        loadingText = view.findViewById(R.id.rules_loading_text)
        loadingText.visibility = View.VISIBLE

        loadingIndicator = view.findViewById(R.id.rules_loading)
        loadingIndicator.visibility = View.VISIBLE

        // no controllable devices
        noControlText = view.findViewById(R.id.no_control_installed_rules)
        noControlText.text = getString(R.string.rules_engine_no_controllable_devices)
        noControlButton = view.findViewById(R.id.install_control_button_rules)
        // Leaves the rules screen and asks the main app to open its add-device flow.
        noControlButton.setOnClickListener { view -> openAddDevice(view) }

        // toolbar
        listener.setToolbarTitle(getString(R.string.rules_engine_home_screen_title))

        // explanation
        listener.showExplanation(getString(R.string.rules_engine_home_screen_description))

        // controllable devices
        viewModel = ViewModelProvider(this).get(InstalledRulesViewModel::class.java)

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed;
        // recyclerView is passed along because it is not kept in a field.
        viewModel.getControllableDevices(requireContext()).observe(viewLifecycleOwner) {
            onControllableDevicesChanged(recyclerView, it)
        }

        return view
    }

    /*
     * No Controllable Devices Handling
     */
    private fun openAddDevice(view: View?) {
        // The host activity is finished before the command is sent; if getInstance returns null,
        // the command is skipped and only the activity closes.
        activity?.finish()
        AlarmService.getInstance()?.sendCommand("('main.open.addDevice')")
    }

    /***********************************************************
     *                      Controllable Devices
     **********************************************************/
    private fun onControllableDevicesChanged(recyclerView: RecyclerView, data: MutableList<RulesEngineDataModel>?) {
        // A null list and an empty list are handled the same way: both count as having no
        // controllable devices.
        if (data == null || data.isEmpty()) {
            // no controllable devices, show install flow
            noControlButton.visibility = View.VISIBLE
            noControlText.visibility = View.VISIBLE
            // The image has no field of its own and is looked up through requireView each time
            // this branch runs.
            requireView().findViewById<AppCompatImageView>(R.id.noControlImage).visibility =
                View.VISIBLE
            loadingIndicator.visibility = View.INVISIBLE
            loadingText.visibility = View.INVISIBLE

            // rules cannot be added
            listener.setAddItemHidden(true)
            (activity as RulesEngineActivity).setAddItemHidden(true)
        } else {
            // rules can be added
            if (((activity as RulesEngineActivity).previousView == "control" ||
                        (activity as RulesEngineActivity).installRequested!!)
            ) {
                (activity as RulesEngineActivity).showAddRuleList()
            } else {
                // show rules
                val installedRules = viewModel.getInstalledRules(requireContext())
                // The rules list is loaded only when the activity neither came from the control
                // view nor asked for an install.
                installedRules.observe(viewLifecycleOwner) {
                    updateRulesList(recyclerView, it)
                }
            }
        }
    }

    private fun updateRulesList(recyclerView: RecyclerView, data: MutableList<RulesEngineDataModel>?) {
        // Adding rules is allowed again on every rules update, even one with no rules, because
        // devices exist by the time this runs.
        listener.setAddItemHidden(false)
        if (data != null && data.isNotEmpty()) {
            noRulesText.visibility = View.INVISIBLE
            loadingIndicator.visibility = View.INVISIBLE
            loadingText.visibility = View.INVISIBLE
            // The adapter keeps this same list object, so the in-place changes made below to
            // active flags and by deletion are seen by the adapter.
            rules = data
            adapter?.notifyDataSetChanged()
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // A new adapter, with new listeners, is built on every update instead of handing new
            // data to the old one.
            adapter = InstalledRulesAdapter(rules!!)
            // set listeners
            adapter!!.selectionListener = object : InstalledRulesAdapter.OnRuleSelectedListener {
                override fun onRuleSelected(rule: RulesEngineDataModel) {
                    val editRuleFragment = EditRuleFragment()
                    editRuleFragment.setRule(rule)
                    val transaction = parentFragmentManager.beginTransaction()
                    // Replaces whatever the container holds with the edit screen; the back-stack
                    // entry lets Back return to this list.
                    transaction.replace(R.id.rules_fragment_container, editRuleFragment, "EditRuleFragment")
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
            adapter!!.switchListener = object : InstalledRulesAdapter.OnSwitchToggledListener {
                override fun onSwitchToggled(position: Int) {
                    // These are the same two warnings the adapter checks, so the switch has
                    // already been reset to off when this dialog appears.
                    if (rules!!.get(position).warningMessage == "event.address.not-found" || rules!!.get(
                            position
                        ).warningMessage == "address.not-found"
                    ) {
                        // deviceNotFound
                        val builder =
                            AlertDialog.Builder(context!!)
                        builder.setMessage(getString(R.string.rules_engine_device_not_found))
                        // The negative button, labelled delete, opens a second confirm dialog; the
                        // positive OK button only dismisses this one.
                        builder.setNegativeButton(getString(R.string.rules_engine_delete_rule_button),
                            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                                showDeleteDialog(rules!!.get(position).id)
                            })
                        builder.setPositiveButton(
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                        builder.show()
                    } else {
                        // The flag is flipped before the request, and the new value is what gets
                        // sent; for example, a rule that was active is sent as inactive.
                        rules!!.get(position).active = !rules!!.get(position).active
                        val toggleResult = viewModel.setRuleActive(context!!,
                            rules!!.get(position).id,
                            rules!!.get(position).active
                        )
                        // Observed with the fragment itself as owner, not its view lifecycle.
                        toggleResult.observe(this@InstalledRulesFragment) { result ->
                            run {
                                // A null or empty result is treated as a failed toggle, and
                                // the flip is undone so the switch shows the server's state.
                                if (result == null || result.isEmpty()) {
                                    rules!!.get(position).active = !rules!!.get(position).active
                                    // Rebinding just this row sets the switch from the restored
                                    // flag.
                                    adapter?.notifyItemChanged(position)
                                    // error handling
                                    val alertDialog =
                                        AlertDialog.Builder(context!!)
                                    alertDialog.setMessage(getString(R.string.rules_engine_error_switch_rules))
                                    alertDialog.setPositiveButton(
                                        getString(R.string.ok),
                                        DialogInterface.OnClickListener { dialog: DialogInterface?, int: Int -> })
                                    alertDialog.show()
                                }
                            }
                        }
                    }
                }
            }
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = DefaultItemAnimator()
        } else {
            // no rules installed
            recyclerView.adapter = null
            noRulesText.visibility = View.VISIBLE
            loadingIndicator.visibility = View.INVISIBLE
            loadingText.visibility = View.INVISIBLE
        }
    }

    /*
     * Delete Rule Handling
     */
    private fun showDeleteDialog(ruleId: String) {
        val alertDialog = AlertDialog.Builder(requireContext())
        alertDialog.setMessage(getString(R.string.rules_engine_dialog_delete_rules_message))
        alertDialog.setPositiveButton(
            getString(R.string.general_yes),
            DialogInterface.OnClickListener { dialog: DialogInterface?, int: Int -> deleteRule(ruleId, dialog, int) })
        alertDialog.setNegativeButton(
            getString(R.string.general_no),
            DialogInterface.OnClickListener { dialog: DialogInterface?, int: Int -> cancelDelete(dialog, int) })
        alertDialog.show()
    }

    private fun deleteRule(ruleId: String, dialog: DialogInterface?, which: Int) {
        // LiveData observers must be added on the main thread, which is why this coroutine runs on
        // the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            val ruleResult = viewModel.deleteRule(requireContext(),
                ruleId
            )
            ruleResult.observe(this@InstalledRulesFragment) { result ->
                run {
                    refreshRulesAfterDelete(ruleId, result)
                }
            }
        }
    }

    private fun refreshRulesAfterDelete(ruleId: String?, result: String?) {
        // remove from list, once the server confirms: a null or empty result is a failed delete
        if (rules != null && !result.isNullOrEmpty()) {
            // Every rule with a matching id is removed, so duplicates go as well.
            rules!!.removeAll { element -> element.id == ruleId }
            // When the last rule is deleted, the adapter stays attached with an empty list and the
            // no-rules text is shown.
            if (rules!!.isEmpty()) noRulesText.visibility = View.VISIBLE
        }
        // Runs whether or not the delete succeeded, so the rows are always redrawn from the
        // current list.
        adapter?.notifyDataSetChanged()
    }

    private fun cancelDelete(dialog: DialogInterface?, which: Int) {
        // The dialog closes itself when a button is pressed; this launch adds nothing more.
        GlobalScope.launch(Dispatchers.Main) {}
    }

    /*
	 * On Destroy
	 */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments; the rule data is loaded later through the view model.
         */
        fun createFragment(): InstalledRulesFragment {
            return InstalledRulesFragment()
        }
    }
}
