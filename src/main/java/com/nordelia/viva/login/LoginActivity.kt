/*
 * Shows a login screen that either lists brand-configured menu items or, when none exist, hosts
 * LoginFragment under a centered toolbar. onCreate registers the activity on the default EventBus.
 * Until onDestroy unregisters it, any BrandEvent closes the activity through handleLogin.
 * onActivityResult turns a barcode scan into a sign-up start, or for request code 5 shows a new
 * LoginFragment carrying the registered email. showFragment swaps fragments in login_container,
 * and back navigation pops that stack; once the stack is empty, it finishes this activity and the
 * main one.
 */
package com.nordelia.viva.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.MainActivity
import com.nordelia.viva.components.CenteredToolbar
import com.nordelia.viva.signUp.SignUpActivity
import ib.BrandEvent
import ib.BrandItemListener
import app.brand.BrandConfig
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.login.ui.LoginFragment
import util.PreferenceStore
import la.FormErrorHandler
import logging.Logger

class LoginActivity : FormErrorHandler(), BrandItemListener {
    /**
     * This is set only in onCreate's fallback branch, so setLoadingVisible needs that branch to
     * have run. Reading the lateinit field earlier throws.
     */
    private lateinit var loadingLayout: RelativeLayout

    /**
     * onActivityResult matches this request code to recognise a barcode scan result.
     */
    private val barcodeRequestCode = 1

    private lateinit var actionBarToolbar: Toolbar


    /**
     * EventBus calls this for each BrandEvent while the activity is registered. The event's
     * content is ignored and the activity finishes.
     */
    @Subscribe
    fun handleLogin(event: BrandEvent) {
        Log.d("LoginActivity", "closing")
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.getInstance()
            .logFormat("LoginActivity::onActivityResult requestCode: %s, resultCode: %s", requestCode, resultCode)

        super.onActivityResult(requestCode, resultCode, data)

        // Barcode scan result. With resultCode SUCCESS and data present, sign-up opens with the
        // barcode's displayValue if it is non-empty. A missing "Barcode" extra throws at the !!. Any
        // other result saves a status message built from resultCode.
        if (requestCode == barcodeRequestCode) {
            if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
                val barcode = data.getParcelableExtra<Barcode>("Barcode")
                if (barcode!!.displayValue.isNotEmpty()) {
                    val intent = Intent(this, SignUpActivity::class.java)
                    intent.putExtra("barcode", barcode.displayValue)
                    startActivity(intent)
                }
            } else {
                PreferenceStore.saveStatusMessage(CommonStatusCodes.getStatusCodeString(resultCode))
            }
        } else if (requestCode == 5) {
            val email = data?.getStringExtra("registeredEmail")

            val loginFragment = LoginFragment()
            val bundle = Bundle()
            bundle.putString("registeredEmail", email)
            loginFragment.arguments = bundle

            showFragment(loginFragment, false)
        }
    }

    /**
     * Any form error is hidden first. If the fragment back stack has nothing to pop, this activity
     * and the MainActivity instance, if one exists, are finished.
     */
    override fun onBackPressed() {
        setErrorVisible(false)

        if (!supportFragmentManager.popBackStackImmediate()) {
            finish()

            MainActivity.getInstance()?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must stay paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this)

        setContentView(R.layout.activity_login)

        // Check if there is any menu items configured. If not, fallback to default login/signup
        // fragment
        val menuItems = findViewById<LinearLayout>(R.id.login_container)

        // Each configured item adds its view to login_container and is bound to this activity. In
        // this branch no fragment, toolbar, root layout or loading layout is set up.
        if (BrandConfig.getMenuItems().isNotEmpty()) {
            for (item in BrandConfig.getMenuItems()) {
                menuItems.addView(item.createView(this))
                item.bind(this)
            }
        } else {
            val loginFragment = LoginFragment()

            if (intent.hasExtra("registeredEmail")) {
                val bundle = Bundle()
                bundle.putString("registeredEmail", intent.getStringExtra("registeredEmail"))
                loginFragment.arguments = bundle
            }

            // The toolbar is looked up by name at run time. The cast to CenteredToolbar below
            // fails unless login_toolbar in the layout is that class.
            @Suppress("DEPRECATION")
            actionBarToolbar = findViewById<View>(
                resources.getIdentifier(
                    "login_toolbar",
                    "id",
                    packageName
                )
            ) as Toolbar
            setSupportActionBar(actionBarToolbar)

            // Get a support ActionBar corresponding to this toolbar
            supportActionBar?.setDisplayShowHomeEnabled(false)

            (actionBarToolbar as CenteredToolbar).setCenteredTitleTextViewAppearance(
                R.style.AuthenticationTitle
            )

            loadingLayout = findViewById(R.id.loading_layout)

            @Suppress("DEPRECATION")
            setRootLayout(
                findViewById(
                    resources.getIdentifier(
                        "login_relative_layout",
                        "id",
                        packageName
                    )
                )
            )

            // This first fragment is not added to the back stack, so a back press from it finishes
            // the activity.
            showFragment(loginFragment, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * This needs actionBarToolbar, which only onCreate's fallback branch sets. visible toggles the
     * up arrow, and onSupportNavigateUp turns a tap on it into a back press.
     */
    fun setToolbarTitle(title: String, visible: Boolean = true) {
        actionBarToolbar.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    /**
     * This replaces whatever is in login_container and tags the fragment with its class name. With
     * addToBackstack true, a back press returns to the previous fragment.
     */
    fun showFragment(fragment: Fragment, addToBackstack: Boolean) {
        setErrorVisible(false)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        fragmentTransaction.replace(
            R.id.login_container,
            fragment,
            fragment::class.simpleName
        )

        if (addToBackstack) {
            fragmentTransaction.addToBackStack(fragment::class.simpleName)
        }

        fragmentTransaction.commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    fun setToolbarBackgroundColor(backgroundColor: Int) {
        actionBarToolbar.setBackgroundColor(backgroundColor)
    }

    fun setToolbarTitleColor(textColor: Int) {
        actionBarToolbar.setTitleTextColor(textColor)
    }

    fun setLoadingVisible(visible: Boolean = true) {
        loadingLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object

}
