/*
 * Holds optional notification title, text, channel and small icon, each defaulting to null.
 */
package movex.geo

import androidx.annotation.DrawableRes

data class NotificationConfig(
    val title: String? = null,
    val text: String? = null,
    val channelId: String? = null,
    val channelName: String? = null,
    @DrawableRes val smallIconRes: Int? = null,
)
