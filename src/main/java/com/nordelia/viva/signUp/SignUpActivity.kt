package com.nordelia.viva.signUp

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.signup.CustomerFormFragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.signUp.models.Customer

/** Sign-up: the customer form, the contacts check, terms and privacy, then the registration. */
class SignUpActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var loadingLayout: View
    // Filled from the extras a partner login passes, then by the form
    private lateinit var customer: Customer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        toolbar = findViewById(R.id.toolbar)
        loadingLayout = findViewById(R.id.loading_layout)
        setSupportActionBar(toolbar)
        setToolbarTitle(getString(R.string.signup_title))
        customer = Customer(intent.getStringExtra("email"), intent.getStringExtra("password"))
        replaceFragment(CustomerFormFragment())
    }

    fun getCustomer() = customer

    // A partner's sign-up logs in right away
    fun isAutoLoginEnabled() = intent.getBooleanExtra("partnerSignUp", false)

    fun setToolbarTitle(title: String) {
        toolbar.title = title
    }

    fun showLoading() = setLoading(true)

    fun setLoading(loading: Boolean) {
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
    }

    // Back returns to the screen shown before; clearStack drops all of them
    fun replaceFragment(fragment: Fragment, clearStack: Boolean = false) {
        if (clearStack) supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.sign_up_container, fragment)
        if (!clearStack && supportFragmentManager.findFragmentById(R.id.sign_up_container) != null) transaction.addToBackStack(null)
        transaction.commit()
    }
}
