/*
 * Serializable inbox notification record; every field has a default, so absent keys decode as
 * zero, empty text or false.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxNotification(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val createdAt: String = "",
    val read: Boolean = false,
)
