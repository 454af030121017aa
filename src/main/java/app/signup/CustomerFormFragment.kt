/*
 * Fills four fields from the sign-up activity's customer and checks them when OK is pressed. Valid
 * input is written back to that same customer, and the contacts dialog opens with this fragment as
 * its target. The dialog's answer comes back through onActivityResult. RESULT_OK replaces the
 * screen with the terms page.
 */
package app.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.signup.dialog.ContactsDialogFragment
import app.signup.legal.LegalInfoFragment
import app.signup.legal.LegalInfoType
import com.enel.mobile.nexo.R
import com.nordelia.viva.signUp.SignUpActivity
import utils.InputValidator

/** Sign-up's first screen: the customer's e-mail, password, phone and country, checked in the contacts dialog. */
class CustomerFormFragment : Fragment() {
    /**
     * The order is e-mail, password, phone, country; the indexes 0 and 1 and the destructuring
     * below depend on it.
     */
    private lateinit var fields: List<EditText>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_customer_form, container, false)
        val customer = (activity as SignUpActivity).getCustomer()
        fields = listOf(R.id.email_edittext, R.id.password_edittext, R.id.phone_edittext, R.id.country_edittext)
            .map { view.findViewById(it) }
        // zip pairs fields and values by position, so both lists must keep the same order.
        fields.zip(listOf(customer.email, customer.password, customer.phone, customer.country))
            .forEach { (field, text) -> field.setText(text) }
        view.findViewById<Button>(R.id.ok_button).setOnClickListener { onContinueClick() }
        return view
    }

    private fun onContinueClick() {
        val (email, password, phone, country) = fields.map { it.text.toString() }
        // Only the first failing check sets an error. For example, e-mail "a@b" with an empty
        // password gets the required-field error on the password, and the e-mail format is not
        // checked yet.
        val empty = fields.firstOrNull { InputValidator.isEmpty(it.text.toString()) }
        when {
            empty != null -> empty.error = getString(R.string.required_field)
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> fields[0].error = getString(R.string.invalid_mail)
            !InputValidator.isValidPassword(password) -> fields[1].error = getString(R.string.form_invalid_password_info)
            else -> {
                val customer = (activity as SignUpActivity).getCustomer()
                customer.email = email
                customer.password = password
                customer.phone = phone
                customer.country = country
                // The target fragment lets the dialog's result reach onActivityResult below;
                // request code 0 is never checked.
                ContactsDialogFragment.newInstance(customer).apply { setTargetFragment(this@CustomerFormFragment, 0) }
                    .show(parentFragmentManager, null)
            }
        }
    }

    // The contacts dialog's answer: confirmed opens the terms
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is ignored; any result other than OK leaves the form on screen.
        if (resultCode == Activity.RESULT_OK) {
            (activity as SignUpActivity).replaceFragment(LegalInfoFragment().apply {
                // The page type goes under the enum's qualified class name as the key.
                arguments = bundleOf(LegalInfoType::class.qualifiedName!! to LegalInfoType.TERMS)
            })
        }
    }
}
