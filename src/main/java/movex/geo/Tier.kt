package movex.geo

/**
 * Execution tier of the SDK. Every tier except [LOCAL] is server-side.
 */
enum class Tier {
    PAID, SHARED, LOCAL;

    /**
     * Any constant other than LOCAL counts as server-side, including ones added later, unless this
     * check changes.
     */
    val isServerSide: Boolean get() = this != LOCAL

    companion object {
        /** Case-insensitive lookup; unknown values fall back to [PAID]. */
        fun fromString(raw: String): Tier = when (raw.lowercase()) {
            "paid" -> PAID
            "shared" -> SHARED
            "local" -> LOCAL
            else -> PAID
        }
    }
}
