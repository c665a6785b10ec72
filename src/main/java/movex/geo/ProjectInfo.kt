/*
 * Holds project details decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties; scopes, features and the rate limit fall back to empty or zero when absent, while
 * every other field is required.
 */
package movex.geo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Project details, with the raw [tier] string resolvable via [resolvedTier].
 */
@Serializable
data class ProjectInfo(
    @SerialName("project_id") val projectId: String,
    @SerialName("org_id") val orgId: String,
    val tier: String,
    @SerialName("key_type") val keyType: String,
    val scopes: List<String> = emptyList(),
    @SerialName("rate_limit_per_min") val rateLimitPerMin: Int = 0,
    val features: List<String> = emptyList(),
    @SerialName("data_region") val dataRegion: String,
) {
    /**
     * Parses the raw string on each call, ignoring case; any value that is not a known tier
     * resolves to PAID instead of failing.
     */
    fun resolvedTier(): Tier = Tier.fromString(tier)
}
