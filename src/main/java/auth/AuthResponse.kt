package auth

/** The server's answer to a sign-in or sign-up: the session token. */
class AuthResponse(private val token: String) {
    fun token() = token
}
