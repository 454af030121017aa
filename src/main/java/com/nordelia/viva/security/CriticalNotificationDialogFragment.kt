/*
 * Fragment that fills a popup layout with alarm notification text and wires its two buttons.
 * showDialog must run after onCreateView has inflated the layout, because every lookup goes
 * through requireView(), which throws otherwise. The primary button either starts authentication
 * or sends a forced disarm through AlarmService, and the call button opens the dialer.
 */
package com.nordelia.viva.security

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.auth.ui.AuthenticationActivity
import androidx.core.content.ContextCompat
import alarm.AlarmService
import views.hide

class CriticalNotificationDialogFragment : Fragment() {

    companion object {
        private val TAG = "CriticalNotificationDialogFragment"

        @JvmStatic
        fun getDialogTag() = TAG
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_dialog_popup, container, false)

    fun showDialog(
        title: String,
        description: String,
        callButtonText: String,
        isAlarmOn: Boolean,
        showDisarmButton: Boolean,
        emergencyPhoneNumber: String
    ) {
        requireView().findViewById<AppCompatTextView>(R.id.fragment_dialog_popup_title).apply {
            text = title
        }
        requireView().findViewById<AppCompatTextView>(R.id.fragment_dialog_popup_description).apply {
            text = description
        }
        // The disarm text is set only when showDisarmButton is true; otherwise the button is
        // hidden, yet its click listener below is still attached.
        if (showDisarmButton)
            requireView().findViewById<AppCompatButton>(R.id.fragment_dialog_popup_primary_button).apply {
                text = getString(R.string.security_turn_off_alarm)
            }
        else
            requireView().findViewById<AppCompatButton>(R.id.fragment_dialog_popup_primary_button).hide()
        requireView().findViewById<AppCompatButton>(R.id.fragment_dialog_popup_primary_button).setOnClickListener {
            // With the alarm on, disarming goes through AuthenticationActivity with request code
            // 1201, whose result reaches the host activity rather than this fragment; with no
            // activity attached the click does nothing.
            if (isAlarmOn) {
                val intent = Intent(context, AuthenticationActivity::class.java)
                intent.putExtra("authCode", 1201)
                activity?.startActivityForResult(intent, 1201)
            } else {
                disarmAlarm()
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.fragment_dialog_popup_call_button).apply {
            setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.phone_icon),
                null,
                null,
                null
            )
            text = callButtonText
            setOnClickListener {
                dialNumber(emergencyPhoneNumber)
            }
        }
    }

    private fun disarmAlarm() {
        AlarmService.getInstance().sendCommand(SecurityCommunicator.AlarmStatus.FORCE_DISARMED, null)
    }

    private fun dialNumber(phoneNumber: String) {
        // ACTION_DIAL opens the dialer with the number filled in without placing the call; nothing
        // happens when the number is empty.
        if (phoneNumber.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            startActivity(intent)
        }
    }
}
