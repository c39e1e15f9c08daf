package world.invibe.ximera.shared.net

/**
 * Thrown when a guest token is used to authenticate.
 */
class GuestTokenException(message: String = "Guest tokens cannot authenticate") : Exception(message)
