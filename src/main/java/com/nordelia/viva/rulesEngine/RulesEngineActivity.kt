/*
 * Hosts the rules-engine screens in one activity by swapping fragments into a single container,
 * while it owns the toolbar, the add menu item and an explanation text view that fragments drive
 * through the listener and description interfaces. While the activity is open, the main activity
 * and the app session are marked inactive. A back press that finds nothing left to pop ends the
 * rules session and marks them active again. Adding a rule goes straight to trigger selection, or
 * first shows a four-step tutorial wizard, depending on a stored preference flag. Up navigation
 * closes an open wizard, steps back, or asks for confirmation before clearing the whole back
 * stack.
 */
package com.nordelia.viva.rulesEngine

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import app.brand.BrandConfig
import com.enel.mobile.nexo.R
import com.nordelia.viva.AppSessionStateHolder
import com.nordelia.viva.MainActivity
import com.nordelia.viva.models.Wizard
import com.nordelia.viva.models.WizardSteps
import com.nordelia.viva.wizard.WizardFragment
import device.DeviceTypeDetector
import selvetro.InstalledRulesFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rulesengine.RulesEngineListener
import rulesengine.RulesEngineDescription
import logging.Logger
import util.PreferenceStore
import session.RulesEngineSession
import rules.trigger.ui.TriggerSelectFragment

class RulesEngineActivity : AppCompatActivity(), RulesEngineListener, RulesEngineDescription {

    /**
     * The add item, looked up in onPrepareOptionsMenu under the tablet or phone id. It stays null
     * until the menu is prepared, so setAddItemHidden and onCloseConfirmed do nothing before then.
     */
    private var addMenuItem: MenuItem? = null
    /**
     * Bound in onCreate, so the show, hide and header methods throw
     * UninitializedPropertyAccessException if a fragment calls them earlier.
     */
    lateinit var rulesExplanation: TextView
    private lateinit var actionToolBar: Toolbar

    /**
     * Sets both visibility and text, whereas setHeaderDescription sets only the text and
     * showHeader only the visibility.
     */
    override fun showExplanation(text: String) {
        rulesExplanation.visibility = View.VISIBLE
        rulesExplanation.text = text
    }

    /**
     * popBackStackImmediate returns true when a transaction was popped, and then only the icon and
     * menu are refreshed. The installed-rules root is added without a back stack entry, so
     * pressing back there pops nothing and leaves the rules engine.
     */
    override fun onBackPressed() {
        val sMain = MainActivity.getInstance()
        val fragmentInFront = supportFragmentManager.popBackStackImmediate()
        if (!fragmentInFront) {
            Logger.getInstance().log("close rules engine")
            RulesEngineSession.end()
            sMain.setActive(true)
            AppSessionStateHolder.getInstance().setActive(true)
            super.onBackPressed()
        } else {
            actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
            invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val partnerBrand = PreferenceStore.getString(applicationContext, "PartnerBrand")
        // A stored partner brand theme is applied before super.onCreate and setContentView so that
        // the layout is inflated with it.
        if (partnerBrand != "") {
            this.setTheme(BrandConfig.getDeviceScreenThemeResId(partnerBrand))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rules_engine)

        this.rulesExplanation = this.findViewById<TextView>(R.id.rules_engine_explanation)
        this.actionToolBar = this.findViewById<Toolbar>(R.id.rules_toolbar)
        this.actionToolBar.title =  this.getString(R.string.rules_engine_home_screen_title)
        actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
        setSupportActionBar(this.actionToolBar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        // Reversed in onBackPressed when the activity is left with an empty back stack.
        MainActivity.getInstance().setActive(false)
        AppSessionStateHolder.getInstance().setActive(false)

        // Both extras are optional: previousView stays null and installRequested stays false when
        // their keys are absent.
        intent.extras?.let{
            if (it.containsKey("previousView")) {
                previousView = it.getString("previousView")
            }
        }

        intent.extras?.let {
            if (it.containsKey("Install")) {
                installRequested = it.getBoolean("Install")
            }
        }

        // Runs only on first creation, because after recreation the fragment manager restores the
        // container itself and a second replace would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.rules_fragment_container, InstalledRulesFragment.createFragment(), TAG_INSTALLED_RULES_FRAGMENT)
                    .commit()
        }

        // Triggers onPrepareOptionsMenu, which hides the add item until a fragment reveals it
        // through setAddItemHidden.
        invalidateOptionsMenu()
    }

    /**
     * Tablets get a separate menu resource, and the device type is read through the main
     * activity's context.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val deviceType = DeviceTypeDetector.getDeviceType(MainActivity.getInstance().applicationContext)
        if (deviceType === DeviceTypeDetector.DeviceType.TABLET) {
            menuInflater.inflate(R.menu.menu_devices_tablet, menu)
        } else {
            menuInflater.inflate(R.menu.menu_devices, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // On a tablet, a click only hides the item. On a phone, it opens the add flow and
            // removes four stored rule keys so the new rule starts without leftover values.
            R.id.action_add, R.id.action_add_tablet -> {

                val deviceType = DeviceTypeDetector.getDeviceType(MainActivity.getInstance().applicationContext)
                if (deviceType === DeviceTypeDetector.DeviceType.TABLET) {
                } else {
                    openAddRule()

                    PreferenceStore.remove(applicationContext, "RulesActions")
                    PreferenceStore.remove(applicationContext, "RulesID")
                    PreferenceStore.remove(applicationContext, "RulesTrigger")
                    PreferenceStore.remove(applicationContext, "availableDeviceForActions")

                }
                // Hidden in both branches, and it is shown again through setAddItemHidden or
                // onCloseConfirmed.
                item.isVisible = false
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        //specific to tablets devices
        val deviceType = DeviceTypeDetector.getDeviceType(MainActivity.getInstance().applicationContext)
        if (deviceType === DeviceTypeDetector.DeviceType.TABLET) {

            addMenuItem = menu?.findItem(R.id.action_add_tablet)
            // A menu item with an action view does not route its clicks to onOptionsItemSelected,
            // so this listener forwards them by hand.
            addMenuItem?.actionView?.setOnClickListener {
                onOptionsItemSelected(addMenuItem!!)
            }
        } else {
            addMenuItem = menu?.findItem(R.id.action_add)
        }

        // Hidden on every preparation, including each invalidateOptionsMenu call.
        addMenuItem?.isVisible = false
        return true
    }

    /**
     * Checks run in a fixed order: an open wizard first, then the edit-rule fragment, then the
     * installed-rules list. A fragment that is present but not visible leads to the close
     * confirmation, and a visible one leads to a plain step back. Every path returns true.
     */
    override fun onSupportNavigateUp(): Boolean {
        val currentEditRuleFragment = supportFragmentManager.findFragmentByTag(TAG_EDIT_RULE_FRAGMENT)
        val installedRulesFragment = supportFragmentManager.findFragmentByTag(TAG_INSTALLED_RULES_FRAGMENT)
        val wizardFragment = supportFragmentManager.findFragmentByTag(WizardFragment.TAG)

        if (wizardFragment is WizardFragment) {
            wizardFragment.closeWizard()
            return true
        }
        if (currentEditRuleFragment != null) {
            if (currentEditRuleFragment.isVisible == false) {
                displayCloseRule()
            } else {
                onBackPressed()
                actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
            }
            return true
        } else if (installedRulesFragment != null) {
            if (installedRulesFragment.isVisible == false) {
                displayCloseRule()
            } else {
                onBackPressed()
            }
        }
        else {
            displayCloseRule()
        }
        return true
    }

    /**
     * The negative button does nothing, so the user simply stays on the current screen.
     */
    fun displayCloseRule() {
        val builder = AlertDialog.Builder(this)
            .setMessage(getString(R.string.rules_engine_close_rules_engine_message))
            .setPositiveButton(getString(R.string.general_yes)
            ) { dialog, which -> onCloseConfirmed(this, dialog, which) }
            .setNegativeButton(
                getString(R.string.general_no)
            ) { dialog, which -> onCloseCancelled(dialog, which) }
        builder.show()
    }

    /**
     * Runs on the main dispatcher. Without the installed-rules fragment the activity just
     * finishes. Otherwise a null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry,
     * returning to the root list, and then the back icon and the add item are restored.
     */
    private fun onCloseConfirmed(activity: RulesEngineActivity, dialog: DialogInterface, whichButton: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG_INSTALLED_RULES_FRAGMENT)
            if (fragment == null) {
                activity.finish()
                return@launch
            }

            activity.supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            activity.actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
            activity.addMenuItem?.isVisible = true
        }
    }

    private fun onCloseCancelled(dialog: DialogInterface, whichButton: Int) {
    }

    /**
     * With the tutorial flag unset (default false), the wizard is pushed first. Its action and
     * close callbacks pop the wizard again: the action then opens the trigger list, and the close
     * refreshes the menu.
     */
    fun openAddRule() {
        val openAddRuleList = {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.rules_fragment_container, TriggerSelectFragment.newInstance(), TAG_ADD_RULE_LIST_FRAGMENT)
                .addToBackStack(null)
                .commit()
        }

        val partDone = PreferenceStore.getBoolean(this@RulesEngineActivity, "wizard.rules_engine_tutorial_basics",     false)

        if(partDone == true){
            openAddRuleList()
        } else {
            // Of the four steps, only the first has an action label, and tapping it leads on to
            // the trigger list.
            val wizard = Wizard(id = "rules_engine_tutorial_basics",
                steps = listOf(
                    WizardSteps(
                        id = "1",
                        key = "tutorial_basics_1",
                        title = getString(R.string.rules_engine_tutorial_basics_1_title),
                        action = getString(R.string.general_more_info)
                    ),
                    WizardSteps(
                        id = "2",
                        key = "tutorial_basics_2",
                        title = getString(R.string.rules_engine_tutorial_basics_2_title)
                    ),
                    WizardSteps(
                        id = "3",
                        key = "tutorial_basics_3",
                        title = getString(R.string.rules_engine_tutorial_basics_3_title)
                    ),
                    WizardSteps(
                        id = "4",
                        key = "tutorial_basics_4",
                        title = getString(R.string.rules_engine_tutorial_basics_4_title)
                    )
                ),
                checkPermissions = false,
                onActionClick = {
                    supportFragmentManager.popBackStack()
                    openAddRuleList()
                },
                onCloseWizardClick = {
                    supportFragmentManager.popBackStack()
                    invalidateOptionsMenu()
                }
            )

            // The explanation text is hidden before the wizard appears, so it does not show above
            // it.
            hideExplanation()

            val fragment = WizardFragment()
            fragment.wizard = wizard
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.rules_fragment_container, fragment, WizardFragment.TAG)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * commitNow runs synchronously and cannot be combined with addToBackStack, so this replacement
     * cannot be undone by back, unlike the one in openAddRule.
     */
    fun showAddRuleList() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.rules_fragment_container, TriggerSelectFragment.newInstance(), TAG_ADD_RULE_LIST_FRAGMENT)
            .commitNow()
    }

    override fun hideExplanation() {
        this.rulesExplanation.visibility = View.GONE
    }

    override fun setAddItemHidden(hidden: Boolean) {
        addMenuItem?.isVisible = !hidden
    }

    override fun setToolbarTitle(title: String) {
        actionToolBar.setTitle(title)
    }

    /**
     * onBackPressed and onCloseConfirmed switch the icon back to the grey back arrow.
     */
    override fun showCloseIcon() {
        actionToolBar.setNavigationIcon(R.drawable.ic_close_grey)
    }

    override fun setHeaderTitle(title: String) = setToolbarTitle(title)

    override fun setHeaderDescription(description: String) {
        rulesExplanation.text = description
    }

    override fun showHeader() {
        rulesExplanation.visibility = View.VISIBLE
    }

    override fun onShowWizard() = hideExplanation()

    /**
     * Tags under which fragments are looked up in onSupportNavigateUp and onCloseConfirmed.
     */
    private val TAG_INSTALLED_RULES_FRAGMENT = "InstalledRulesFragment"
    private val TAG_EDIT_RULE_FRAGMENT = "EditRuleFragment"
    private val TAG_ADD_RULE_LIST_FRAGMENT = "AddRuleListFragment"

    /**
     * Read only in onCreate, from the optional previousView extra.
     */
    var previousView: String? = null
        private set

    /**
     * Nullable, but it is only ever assigned false or the result of getBoolean, so in practice it
     * is never null.
     */
    var installRequested: Boolean? = false
        private set

}
