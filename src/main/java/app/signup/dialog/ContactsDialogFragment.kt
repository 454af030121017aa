/*
 * Shows a dialog that asks the user to confirm a customer's phone and email, and reports the
 * answer to a target fragment as an activity result. newInstance stores the Customer under its
 * qualified class name, and onCreate reads it back under the same key. onViewCreated then formats
 * the customer into the body text and wires the buttons. Cancel reports RESULT_CANCELED and
 * confirm reports RESULT_OK, each with targetRequestCode and the host activity's intent, and both
 * then dismiss. onResume sizes the window to 90% of the screen width.
 */
package app.signup.dialog

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.enel.mobile.nexo.R
import com.nordelia.viva.signUp.models.Customer

class ContactsDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(customer: Customer): ContactsDialogFragment {
            return ContactsDialogFragment().apply {
                // The capacity of 1 matches the single entry; its key must match the one onCreate
                // looks up.
                arguments = Bundle(1).apply {
                    putSerializable(Customer::class.qualifiedName, customer)
                }
            }
        }
    }

    /**
     * Assigned only when the argument is present, and onViewCreated reads phone and email from it,
     * so an instance built without newInstance throws on first access.
     */
    private lateinit var customer: Customer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if (containsKey(Customer::class.qualifiedName)) {
                getSerializable(
                    Customer::class.qualifiedName
                ).apply {
                    // Inside apply, this is the deserialized value, cast straight to Customer.
                    customer = this as Customer
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.inline_buttons_dialog_popup, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Applied on every resume, once the dialog window is showing, so the width is recomputed from
     * the current display metrics.
     */
    override fun onResume() {
        super.onResume()
        setDialogWidthPercent(90)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val popupTitle = view.findViewById<AppCompatTextView>(R.id.popup_title)
        popupTitle.text = context?.getString(R.string.sign_up_contacts_dialog_title)
        val popupDescription = view.findViewById<AppCompatTextView>(R.id.popup_description)
        popupDescription.text =
            String.format(
                requireContext().getString(R.string.sign_up_contacts_dialog_body),
                customer.phone, customer.email
            )
        // The primary button serves as cancel and the secondary button as confirm.
        val cancelButton = view.findViewById<AppCompatButton>(R.id.popup_primary_button)
        val confirmButton = view.findViewById<AppCompatButton>(R.id.popup_secondary_button)
        cancelButton.setOnClickListener { onCancelClick(it) }
        confirmButton.setOnClickListener { onConfirmClick(it) }
    }

    private fun onCancelClick(view: View) {
        // With no target fragment set, nothing is reported and the dialog only closes.
        targetFragment?.onActivityResult(targetRequestCode, RESULT_CANCELED, activity?.intent)
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        targetFragment?.let {
            it.onActivityResult(targetRequestCode, RESULT_OK, activity?.intent)
        }
        dismiss()
    }

    /**
     * Example: 90 gives 0.9; on a display 1080 px wide that is 972.0, so the window becomes 972 px
     * wide and its height wraps the content.
     */
    fun DialogFragment.setDialogWidthPercent(percentage: Int) {
        val percent = percentage.toFloat() / 100
        val dm = resources.displayMetrics
        val rect = Rect(0, 0, dm.widthPixels, dm.heightPixels)
        val percentWidth = rect.width() * percent
        dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
