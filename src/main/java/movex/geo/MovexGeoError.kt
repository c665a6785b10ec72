package movex.geo

/**
 * Base class for SDK errors.
 *
 * Callers can pattern-match on one of the named sealed subclasses.
 */
sealed class MovexGeoError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** Authentication failure: the credentials are invalid, suspended or revoked. */
    sealed class Auth(message: String) : MovexGeoError(message) {
        /**
         * Auth is sealed, so a when over Invalid, Suspended and Revoked is exhaustive without an
         * else. None of them chain a cause.
         */
        class Invalid(message: String) : Auth(message)
        class Suspended(message: String) : Auth(message)
        class Revoked(message: String) : Auth(message)
    }

    /** A required runtime permission is missing. */
    class PermissionDenied(val permission: String, message: String) : MovexGeoError(message)

    /** Operation disallowed in the current state. */
    class IllegalState(message: String) : MovexGeoError(message)

    /** The request was rejected; [code] identifies the reason. */
    class BadRequest(val code: String, message: String) : MovexGeoError(message)

    /** Underlying transport failure. */
    class Network(message: String, cause: Throwable? = null) : MovexGeoError(message, cause)
}
