/*
 * Drives the verification-code step of login. Arguments given at creation decide whether the text
 * speaks of email or SMS, whether new-password fields are shown, and which token is later
 * forwarded. onCreate reads those arguments and onCreateView builds on them, binding views,
 * styling the host toolbar and wiring the listeners. The resend and call views share one listener
 * that asks AuthRepository to send the code again, while the submit button runs validateInput and
 * then authenticates on CoroutineRunner. A successful submit passes the user and token to the
 * object from AlarmService, marks MainActivity logged in and finishes the host activity.
 */
package app.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.auth.network.requests.AuthenticateBody
import com.nordelia.viva.auth.network.requests.AuthenticateResendBody
import com.nordelia.viva.login.LoginActivity
import auth.AuthRepository
import logging.Logger
import api.ApiException
import utils.CoroutineRunner
import utils.InputValidator
import util.PreferenceStore
import alarm.AlarmService
import java.util.Locale

/**
 * Every cast of activity assumes the host is a LoginActivity; any other host throws
 * ClassCastException at the first toolbar, loading or field-error call.
 */
class AuthenticateFragment : Fragment() {
    /**
     * Set only from arguments in onCreate; true adds the new and confirm password fields to both
     * validation and the request body.
     */
    var changePassword = false
        private set
    /**
     * Chooses the email wording over the SMS wording in the description, resend text and resend
     * toast; neither request body uses it.
     */
    var emailFlow = false
        private set
    /**
     * Stays empty unless the arguments carry it, and is sent unchanged in the setToken command
     * after a successful submit rather than being taken from the server response.
     */
    var token = ""
        private set

    /**
     * Bound in onCreateView, so reading them earlier, for example in onCreate, throws
     * UninitializedPropertyAccessException; parentLayout is passed to every showFieldError call.
     */
    lateinit var codeEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var confirmPasswordEditText: EditText
    lateinit var parentLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each key is read only if present, so missing keys keep the defaults false, false and
        // empty, and null arguments change nothing.
        arguments?.let {
            if (it.containsKey("isChangePassword")) {
                changePassword = it.getBoolean("isChangePassword")
            }

            if (it.containsKey("isEmail")) {
                emailFlow = it.getBoolean("isEmail")
            }

            if (it.containsKey("token")) {
                token = it.getString("token", "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_authenticate, container, false)
        codeEditText = rootView.findViewById(R.id.code_edittext)
        passwordEditText = rootView.findViewById(R.id.new_password_edittext)
        confirmPasswordEditText = rootView.findViewById(R.id.confirm_password_edittext)
        parentLayout = rootView.findViewById(R.id.authenticateConstraint)
        val descriptionTextView =
            rootView.findViewById<AppCompatTextView>(R.id.authentication_description)
        val submitButton = rootView.findViewById<AppCompatButton>(R.id.submit_button)
        val resendTextView = rootView.findViewById<AppCompatTextView>(R.id.resend_text)
        val callTextView = rootView.findViewById<AppCompatTextView>(R.id.call_text)

        val emailText = resources.getString(R.string.general_email_dash)
        val smsText = resources.getString(R.string.general_sms)

        (activity as LoginActivity).setToolbarTitle(getString(R.string.authentication_title))
        (activity as LoginActivity).setToolbarTitleColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.authenticateTitleColor
            )
        )
        (activity as LoginActivity).setToolbarBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.authenticateBackground
            )
        )

        // With emailFlow true the email word is lowercased using the device locale, so a string
        // such as "Email" becomes "email" inside the sentence; the SMS word is inserted as is.
        descriptionTextView.text =
            String.format(
                resources.getString(R.string.authentication_description),
                if (emailFlow) emailText.lowercase(Locale.getDefault()) else smsText
            )

        // The layout's own text serves as the format pattern, so its placeholder must fit the
        // single argument given here before PreferenceStore styles the result.
        resendTextView.text = PreferenceStore.toStyledText(
            String.format(
                resendTextView.text.toString(),
                if (emailFlow) emailText.lowercase(Locale.getDefault()) else smsText
            )
        )

        callTextView.text = PreferenceStore.toStyledText(callTextView.text)

        val changeFocus =
            PreferenceStore.focusChangeListener(
                context,
                rootView
            )

        // All three inputs share one focus listener built from the root view.
        arrayOf(codeEditText, passwordEditText, confirmPasswordEditText).forEach {
            it.onFocusChangeListener = changeFocus
        }

        // Only the true case touches visibility; otherwise both containers keep whatever the
        // layout gives them.
        if (changePassword) {
            val newPasswordLayoutContainer =
                rootView.findViewById<LinearLayout>(R.id.newPasswordEditTextLayoutContainer)
            val confirmPasswordLayoutContainer =
                rootView.findViewById<LinearLayout>(R.id.confirmPasswordEditTextLayoutContainer)
            newPasswordLayoutContainer.visibility = View.VISIBLE
            confirmPasswordLayoutContainer.visibility = View.VISIBLE
        }

        // Serves both the resend and the call views, told apart by pv.id. A tap on call_text sends
        // true as the second body argument and shows the call message, while resend_text sends
        // false and shows the resend message. Submit stays disabled until the request ends.
        val resendOnClickListener = View.OnClickListener { pv ->
            submitButton.isEnabled = false
            (activity as LoginActivity).setLoadingVisible()
            CoroutineRunner.launch {
                try {
                    val resendBody =
                        AuthenticateResendBody("enel", pv.id == R.id.call_text)
                    // Only ApiException is handled below. Any other exception skips the toast,
                    // but the finally block still restores the button and loading state.
                    val resendResponse = AuthRepository().resendAuthentication(
                        resendBody,
                        requireContext()
                    )

                    val messageText = if (pv.id == R.id.call_text) {
                        getString(
                            R.string.authentication_call_successful
                        )
                    } else {
                        String.format(
                            getString(R.string.authentication_resend_successful),
                            if (
                                emailFlow
                            ) emailText else smsText
                        )
                    }
                    Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show()

                    Logger.getInstance().log(resendResponse.toString())

                } catch (exception: ApiException) {
                    exception.printStackTrace()
                    Logger.getInstance()
                        .log("Authentication resend didn't work. Error: $exception")

                    // The exception message is mapped to a string resource id, which is then
                    // resolved for a long toast.
                    val resendErrorMessage =
                        InputValidator.errorStringId(
                            activity,
                            exception.message
                        )
                    Toast.makeText(
                        activity,
                        resources.getString(resendErrorMessage),
                        Toast.LENGTH_LONG
                    ).show()
                } finally {
                    submitButton.isEnabled = true
                    (activity as LoginActivity).setLoadingVisible(false)
                }
            }
        }
        resendTextView.setOnClickListener(resendOnClickListener)
        callTextView.setOnClickListener(resendOnClickListener)

        submitButton.setOnClickListener {
            // The code is read at tap time, before the coroutine starts, while the password fields
            // are read later inside the coroutine.
            val code = codeEditText.text.toString()
            // validateInput shows its own field error and returns showFieldError's result, so a
            // failed check sends nothing and leaves the button enabled.
            if (validateInput()) {
                submitButton.isEnabled = false
                (activity as LoginActivity).setLoadingVisible()

                CoroutineRunner.launch {
                    try {
                        // Without a password change only the code is sent; otherwise both password
                        // fields go along, already checked to be equal by validateInput.
                        val requestBody = if (!changePassword) {
                            AuthenticateBody("enel", code)
                        } else {
                            AuthenticateBody(
                                "enel",
                                code,
                                passwordEditText.text.toString(),
                                confirmPasswordEditText.text.toString()
                            )
                        }
                        val authenticateResponse = AuthRepository().authenticate(
                            null,
                            requestBody,
                            requireContext()
                        )
                        Logger.getInstance().log("Authentication call worked")

                        // Hand the logged-in user and token over to the web code
                        val webViewController = AlarmService.getInstance()
                        if (webViewController != null) {
                            Logger.getInstance()
                                .log("AuthenticateFragment:: Web code is ready! Sending values now")
                            // The response user is serialized with Gson and placed between single
                            // quotes in the command string.
                            val setUserCommand = String.format(
                                "('app.setUser', '%s')",
                                Gson().toJson(
                                    authenticateResponse.user
                                )
                            )
                            // The commands go out in this order: user first, then token, then
                            // navigation home.
                            webViewController.sendCommand(setUserCommand)

                            // A token of "abc" yields the command ('app.setToken', 'abc'); an
                            // empty token yields ('app.setToken', '').
                            val tokenCommand = String.format("('app.setToken', '%s')", token)
                            webViewController.sendCommand(tokenCommand)

                            webViewController.sendCommand("('app.goToHome')")
                        } else {
                            Logger.getInstance()
                                .log("AuthenticateFragment:: webViewController is null, can't send values")
                        }

                        // Reached whether or not a web controller existed, so the native login
                        // completes even when no command was sent.
                        MainActivity.getInstance().setLoggedIn(true)
                        // Result 1 closes the onboarding screen that opened login.
                        requireActivity().setResult(1)
                        requireActivity().finish()

                    } catch (exception: ApiException) {
                        // Any ApiException is reported on the code field, whichever input caused
                        // the failure.
                        exception.printStackTrace()
                        Logger.getInstance()
                            .log("Authentication call didn't work. Error: $exception")
                        val errorStringId =
                            InputValidator.errorStringId(
                                activity,
                                exception.message
                            )

                        (activity as LoginActivity).showFieldError(
                            codeEditText,
                            parentLayout,
                            resources.getString(
                                errorStringId
                            )
                        )

                    } finally {
                        // Also runs after finish on success, so the loading state is cleared on
                        // the finishing activity.
                        submitButton.isEnabled = true
                        (activity as LoginActivity).setLoadingVisible(false)
                    }
                }
            }
        }
        return rootView
    }

    /**
     * Returns true only when every check passes. Each failing check returns at once with
     * showFieldError's result, so at most one error is shown per call.
     */
    private fun validateInput(): Boolean {
        if (!changePassword) {
            if (InputValidator.isEmpty(codeEditText.text.toString())) {
                return (activity as LoginActivity).showFieldError(
                    codeEditText,
                    parentLayout,
                    resources.getString(R.string.required_field)
                )

            }
        } else {
            // Checked in this order, so only the first empty field among code, new password and
            // confirmation gets the required-field error.
            val requiredFields = listOf(codeEditText, passwordEditText, confirmPasswordEditText)
            requiredFields.forEach {
                if (InputValidator.isEmpty(it.text.toString())) {
                    return (activity as LoginActivity).showFieldError(
                        it,
                        parentLayout,
                        resources.getString(R.string.required_field)
                    )
                }
            }

            // Password format is checked before equality. A mismatch is reported on the new
            // password field, not on the confirmation.
            if (!InputValidator.isValidPassword(passwordEditText.text.toString())) {
                return (activity as LoginActivity).showFieldError(
                    passwordEditText,
                    parentLayout,
                    resources.getString(R.string.form_invalid_password_info)
                )
            } else if (passwordEditText.text.toString() != confirmPasswordEditText.text.toString()) {
                return (activity as LoginActivity).showFieldError(
                    passwordEditText,
                    parentLayout,
                    resources.getString(R.string.auth_validation_password_unmatch)
                )
            }
        }

        return true
    }
}
