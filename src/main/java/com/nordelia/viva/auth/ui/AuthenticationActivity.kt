/*
 * Re-checks the stored e-mail with the typed password through a sign-in call; MainActivity forces
 * the disarm only on RESULT_OK.
 */
package com.nordelia.viva.auth.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import api.ApiException
import auth.AuthRepository
import com.enel.mobile.nexo.R
import util.PreferenceStore
import utils.CoroutineRunner
import utils.InputValidator

/** Confirms the user's password before a forced disarm (request 1201): RESULT_OK when it is right, else RESULT_CANCELED. */
class AuthenticationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        val passwordEditText = findViewById<EditText>(R.id.password_edittext)
        // Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
        findViewById<Button>(R.id.cancel_button).setOnClickListener { finish() }
        findViewById<Button>(R.id.submit_button).setOnClickListener {
            CoroutineRunner.launch {
                try {
                    // The returned token is ignored; only a successful call counts.
                    AuthRepository().signIn(PreferenceStore.getString(this@AuthenticationActivity, "email"), passwordEditText.text.toString())
                    setResult(RESULT_OK)
                    finish()
                } catch (exception: ApiException) {
                    // A wrong password keeps the screen open with the error shown; each tap starts
                    // a new call.
                    passwordEditText.error = getString(InputValidator.errorStringId(this@AuthenticationActivity, exception.message))
                }
            }
        }
    }
}
