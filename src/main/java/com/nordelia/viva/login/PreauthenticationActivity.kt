/*
 * Hosts onboarding, showing PreauthenticationFragment first and, depending on intent extras,
 * stacking PreregistrationFragment and PartnerLoginFragment above it. A result from a started
 * activity either closes this activity (result code 1) or, with result code 5, clears the fragment
 * stack and opens LoginActivity with the registered email. Back navigation pops fragments until
 * none remain, then finishes this activity and the main one. When a customerId extra is present,
 * back finishes this activity at once.
 */
package com.nordelia.viva.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.enel.mobile.nexo.R
import com.nordelia.viva.MainActivity
import logging.Logger
import app.login.PartnerLoginFragment
import app.onboarding.PreauthenticationFragment
import app.onboarding.PreregistrationFragment

class PreauthenticationActivity : AppCompatActivity() {

    fun showFragment(fragment: Fragment, addToBackstack: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        fragmentTransaction.replace(
            R.id.preauthentication_fragment_container,
            fragment,
            fragment::class.simpleName
        )

        if (addToBackstack) {
            fragmentTransaction.addToBackStack(null)
        }

        fragmentTransaction.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.getInstance()
            .logFormat("PreauthenticationActivity::onActivityResult requestCode: %s, resultCode: %s", requestCode, resultCode)

        super.onActivityResult(requestCode, resultCode, data)

        // Result code 5 removes every back stack entry before LoginActivity is started with
        // request code 1.
        if (resultCode == 1) {
            finish()
        } else if (resultCode == 5) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            val intent = Intent(this, LoginActivity::class.java)

            intent.putExtra(
                "registeredEmail",
                data?.getStringExtra("registeredEmail")
            )

            startActivityForResult(intent, 1)
        }
    }

    override fun onBackPressed() {
        if (intent.extras != null) {
            // Started with a customer id: close instead of going back
            if (intent.extras!!.getString("customerId") != null) {
                finish()
                return
            }
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            MainActivity.getInstance().finish()

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preauthentication)

        val preauthenticationFragment = PreauthenticationFragment()
        showFragment(preauthenticationFragment, false)

        val extras = intent.extras

        // Example: isPartnerLogin true with no customerId stacks preauthentication,
        // preregistration and partner login, with the last two on the back stack, so back steps
        // through each. With a customerId, partner login is not added to the back stack, and
        // onBackPressed finishes the activity at once.
        if (extras != null && (extras.getBoolean("isPreregistration") || extras.getBoolean(
                "isPartnerLogin"
            ))
        ) {
            showFragment(PreregistrationFragment(), true)
        }

        if (extras != null && extras.getBoolean("isPartnerLogin")) {
            showFragment(PartnerLoginFragment(), extras.getString("customerId") == null)
        }
    }

    companion object
}
