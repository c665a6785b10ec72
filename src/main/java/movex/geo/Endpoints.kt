package movex.geo

/**
 * Service endpoints the SDK talks to.
 *
 * [unified] collapses all three to one URL. The defaults point at the emulator host loopback, one
 * port per service. [pinnedHosts] maps a hostname to its SPKI pins (`sha256/<base64>`).
 * [production]/[staging] are presets.
 */
data class Endpoints(
    val ingest: String = "http://10.0.2.2:8090",
    val auth: String = "http://10.0.2.2:8091",
    val events: String = "http://10.0.2.2:8093",
    val pinnedHosts: Map<String, List<String>> = emptyMap(),
) {
    companion object {
        // Placeholder SPKI pins.
        private val PROD_PINS = listOf(
            "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=",
            "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB=",
        )

        /**
         * All three services get the same baseUrl, so one host serves ingest, auth and events;
         * pinnedHosts passes through unchanged.
         */
        fun unified(baseUrl: String, pinnedHosts: Map<String, List<String>> = emptyMap()) = Endpoints(
            ingest = baseUrl,
            auth = baseUrl,
            events = baseUrl,
            pinnedHosts = pinnedHosts,
        )

        fun production(): Endpoints =
            unified("https://movex.example", pinnedHosts = emptyMap())

        /**
         * Same URL and empty pinnedHosts as production(), so the two presets are equal under data
         * class equality.
         */
        fun staging(): Endpoints =
            unified("https://movex.example", pinnedHosts = emptyMap())

    }
}
