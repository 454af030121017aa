/*
 * Runs a partner login screen: it builds the form, validates the typed email and password, and
 * signs in through AuthRepository on a coroutine started by CoroutineRunner. Input checks and
 * sign-in failures both go to showError, which picks a tooltip background and text, places the
 * tooltip beside a field through positionTooltip, shows it and hides it again after 4000 ms. A
 * customerId extra on the hosting activity's intent decides the outcome: with it the partner is
 * also signed in and two commands go to AlarmService before the activity finishes; without it
 * sign-up is started. setLoading shows the loading overlay around the network work and hides it
 * afterwards.
 */
package app.login

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.enel.mobile.nexo.R
import com.nordelia.viva.auth.network.errors.LoginError
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.signUp.SignUpActivity

import auth.AuthRepository
import logging.Logger
import api.ApiException
import utils.CoroutineRunner
import alarm.AlarmService

class PartnerLoginFragment : Fragment() {

    /**
     * These views are looked up in onCreateView and used by the click and error handlers, so those
     * handlers rely on onCreateView having run first.
     */
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var errorTooltip: TextView
    /**
     * positionTooltip maps field rectangles into this layout's coordinates, and the container's
     * measured height can push the tooltip below the fields.
     */
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var editTextLayoutContainer: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view =
            inflater.inflate(R.layout.fragment_partnerlogin, container, false)

        val logo: ImageView = view.findViewById(R.id.logo)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val partnerDescription: TextView =
            view.findViewById(R.id.login_partner_description)
        loadingLayout = view.findViewById(R.id.loading_layout)
        emailEditText = view.findViewById(R.id.email_edittext)
        passwordEditText = view.findViewById(R.id.password_edittext)
        errorTooltip = view.findViewById(R.id.error_tooltip)
        parentLayout = view.findViewById(R.id.constraintPartnerLogin)
        editTextLayoutContainer = view.findViewById(R.id.editTextLayoutContainer)

        val loginButton: Button = view.findViewById(R.id.login_button)
        val forgotPasswordButton: Button =
            view.findViewById(R.id.forgot_password_button)

        // The logo is decoded from the app assets with a null source name, and the stream is
        // closed once decoding returns.
        val stream =
            requireActivity().assets.open("web/images/logo.png")
        logo.setImageDrawable(Drawable.createFromStream(stream, null))
        stream.close()

        (activity as PreauthenticationActivity).setSupportActionBar(toolbar)
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(
            true
        )
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayShowHomeEnabled(
            true
        )
        // The up arrow enabled above only hands off to the activity's back handling.
        toolbar.setNavigationOnClickListener { onBackClick(it) }

        partnerDescription.text = String.format(
            getString(R.string.login_partner_description),
            ""
        )

        loginButton.setOnClickListener { onLoginClick(it) }
        forgotPasswordButton.setOnClickListener { onForgotPasswordClick(it) }
        return view
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onLoginClick(view: View) {
        val email = emailEditText.text.toString()
        val password = passwordEditText.text.toString()

        // Both fields must be non-empty before the email syntax is checked. If either is empty,
        // the else branch reports UNFILLED_FIELD.
        if (email != "" && password != "") {

            // A string that fails Android's EMAIL_ADDRESS pattern shows an error and makes no
            // network call.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showError(LoginError.WRONG_EMAIL_SYNTAX)
            } else {
                // The overlay is shown before the launch. The finally block hides it again whether
                // sign-in returns normally or throws ApiException.
                setLoading(true)
                CoroutineRunner.launch {
                    try {
                        // The fields are read again here, when the coroutine runs, while the
                        // sign-up branch passes the email and password captured at click time.
                        AuthRepository().signIn(
                            emailEditText.text.toString(),
                            passwordEditText.text.toString()
                        )

                        // The value is null when the launch intent has no extras or no such key.
                        val customerId = requireActivity().intent.extras?.getString("customerId")

                        // Without a customer id the partner goes through sign-up first
                        if (customerId != null) {
                            AuthRepository().signInPartner(
                                emailEditText.text.toString(),
                                passwordEditText.text.toString(),
                                customerId
                            )
                            // getInstance() may return null, in which case both sendCommand calls are
                            // skipped.
                            AlarmService.getInstance()?.sendCommand("('app.goToHome')")
                            AlarmService.getInstance()?.sendCommand("('reloadEnergyData')")
                            requireActivity().finish()
                        } else {
                            // Sign-up receives a partner flag and the entered credentials. It is
                            // started on the activity with request code 5, so the result goes to
                            // the activity and not to this fragment.
                            val signUpIntent = Intent(activity, SignUpActivity::class.java)
                            signUpIntent.putExtra("partnerSignUp", true)
                            signUpIntent.putExtra("email", email)
                            signUpIntent.putExtra("password", password)
                            requireActivity().startActivityForResult(signUpIntent, 5)
                        }
                    } catch (exception: ApiException) {
                        exception.printStackTrace()
                        Logger.getInstance().error("Authentication didn't work. Error: ${exception}")
                        showError(LoginError.INVALID_CREDENTIALS)
                    } finally {
                        setLoading(false)
                    }
                }
            }
        } else {
            showError(LoginError.UNFILLED_FIELD)
        }
    }

    private fun onForgotPasswordClick(view: View) {
        val url = ""
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun showError(error: LoginError) {
        val altText: EditText
        // The tooltip is hidden first so it can be restyled and moved before it appears again.
        errorTooltip.visibility = View.INVISIBLE

        when (error) {
            LoginError.UNFILLED_FIELD -> {
                errorTooltip.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bottomcenter_tooltip
                )
                setErrorText(resources.getString(R.string.required_field))
                // For an unfilled field, the tooltip points at the email field when that is empty
                // and at the password field otherwise.
                altText = if (emailEditText.text.toString().isEmpty()) {
                    emailEditText
                } else {
                    passwordEditText
                }
                positionTooltip(altText, false)
            }
            LoginError.INVALID_CREDENTIALS -> {
                errorTooltip.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bottomcenter_tooltip
                )
                setErrorText(resources.getString(R.string.invalid_login))
                positionTooltip(emailEditText, false)
            }
            LoginError.WRONG_EMAIL_SYNTAX -> {
                errorTooltip.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.topleft_tooltip
                )
                setErrorText(resources.getString(R.string.invalid_mail))
                // This is the only case that places the tooltip below the field container, and it
                // uses the top-left background.
                positionTooltip(emailEditText, true)
            }
            else -> {}
        }

        errorTooltip.visibility = View.VISIBLE
        // Each call posts its own hide after 4000 ms. Earlier posts are not cancelled.
        Handler(Looper.getMainLooper()).postDelayed({ hideTooltip() }, 4000)
    }

    // Places the tooltip beside the given field, below the field container when increaseY is set
    private fun positionTooltip(text: EditText, increaseY: Boolean) {
        // The cast requires the tooltip's parent to be a RelativeLayout.
        val params = errorTooltip.layoutParams as RelativeLayout.LayoutParams
        val rectf = Rect()

        // The field's drawing rect is converted into parentLayout coordinates, so the margins
        // below are measured from that layout.
        text.getDrawingRect(rectf)
        parentLayout.offsetDescendantRectToMyCoords(text, rectf)

        var toolTipY: Int = rectf.top
        var toolTipX: Int = rectf.left

        // Example: with a field top of 300, a container height of 200 and a tooltip height of 80,
        // Y becomes 300 + 200 + 80 - 100 = 480. Without increaseY it becomes 300 - 50 = 250. A
        // left of 40 gives an X of 90.
        if (increaseY) {
            toolTipY += editTextLayoutContainer.measuredHeight
            toolTipY += (errorTooltip.measuredHeight) - 100
        } else {
            toolTipY -= 50
        }

        toolTipX += 50

        // Only the left and top margins are set. Assigning the params back makes the view request
        // a new layout.
        params.setMargins(toolTipX, toolTipY, 0, 0)
        errorTooltip.layoutParams = params
    }

    private fun hideTooltip() {
        // GONE also drops the tooltip from layout, unlike the INVISIBLE used at the start of
        // showError.
        errorTooltip.visibility = View.GONE
    }

    private fun setErrorText(string : String) {
        errorTooltip.text = string
    }

    /**
     * INVISIBLE hides the overlay but keeps its space in the layout.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            loadingLayout.visibility = View.VISIBLE
        } else {
            loadingLayout.visibility = View.INVISIBLE
        }
    }
}
