package auth

import android.content.Context
import api.ApiClient
import com.nordelia.viva.auth.network.requests.AuthenticateBody
import com.nordelia.viva.auth.network.requests.AuthenticateResendBody
import com.nordelia.viva.auth.network.responses.ResendResponse
import com.nordelia.viva.login.models.LoginAuthenticateResponse
import com.nordelia.viva.login.models.LoginResponse
import com.nordelia.viva.signUp.models.Customer

/** The account server: sign-in, sign-up, and the login that a one-time code confirms. */
class AuthRepository {
    companion object {
        // Token of the last login: the code confirmation and the resend belong to it
        private var pendingToken: String? = null
    }

    suspend fun signIn(email: String, password: String): AuthResponse =
        ApiClient.request("POST", "auth/signin", mapOf("email" to email, "password" to password), AuthResponse::class.java)

    // Links the partner's customer id to the account
    suspend fun signInPartner(email: String, password: String, customerId: String): AuthResponse = ApiClient.request(
        "POST", "auth/signin/partner",
        mapOf("email" to email, "password" to password, "customerId" to customerId), AuthResponse::class.java
    )

    suspend fun signUp(uid: String, locale: String, customer: Customer): AuthResponse = ApiClient.request(
        "POST", "auth/signup", mapOf("uid" to uid, "locale" to locale, "customer" to customer), AuthResponse::class.java
    )

    // The server sends a code; the answer tells by which channel and whether a new password is due
    suspend fun login(email: String, password: String, token: String?): LoginResponse = ApiClient.request<LoginResponse>(
        "POST", "auth/login", mapOf("email" to email, "password" to password), LoginResponse::class.java, token
    ).also { pendingToken = it.token }

    suspend fun authenticate(token: String?, body: AuthenticateBody, context: Context): LoginAuthenticateResponse =
        ApiClient.request("POST", "auth/authenticate", body, LoginAuthenticateResponse::class.java, token ?: pendingToken, context)

    suspend fun resendAuthentication(body: AuthenticateResendBody, context: Context): ResendResponse =
        ApiClient.request("POST", "auth/resend", body, ResendResponse::class.java, pendingToken, context)

    // The server sends a temporary password; the answer tells by which channel
    suspend fun forgotPassword(email: String): ResendResponse =
        ApiClient.request("POST", "auth/password", mapOf("email" to email), ResendResponse::class.java)
}
