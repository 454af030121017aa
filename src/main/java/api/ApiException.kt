package api

/** A failed server call; the message is the server's error message. */
class ApiException(message: String?) : Exception(message)
