package com.dalrerex.scheduleapp.data.remote

/**
 * The app's outcome type for every API call.
 */
sealed interface ApiOutcome<out T> {
    data class Success<T>(val value: T) : ApiOutcome<T>

    /**
     * T is declared out and Failure extends ApiOutcome<Nothing>, so one failure object can be
     * returned from a call of any result type. A when over the sealed cases can be exhaustive.
     */
    sealed interface Failure : ApiOutcome<Nothing>
    /** The user must authenticate (re-pair) again. */
    data object AuthenticationRequired : Failure
    /** The requested revision wasn't found. */
    data object RevisionNotFound : Failure
    /** The pairing code was rejected. */
    data object PairingCodeInvalid : Failure
    /** Rate limited; carries the retry delay in seconds, if known. */
    data class RateLimited(val retryAfterSeconds: Int?, val code: String?) : Failure
    /** Other error response from the API. */
    data class ServerError(val status: Int, val code: String?, val message: String?) : Failure
    /** Transport-level failure. */
    data class Network(val cause: Throwable) : Failure
    /** A response with an unexpected / unreadable body. */
    data class Malformed(val cause: Throwable) : Failure
}
