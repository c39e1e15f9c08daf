/*
 * Requests a Telegram bind ticket for the token by delegating to createTelegramBindTicket.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.TelegramBindTicketResponse

internal suspend fun ControlPlaneClient.openTelegramBotTicket(token: String): TelegramBindTicketResponse =
    createTelegramBindTicket(token)
