/*
 * Forwards email and password to ControlPlaneClient.login, returning its string result unchanged.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

internal suspend fun ControlPlaneClient.loginWithCredentials(email: String, password: String): String {
    return login(email, password)
}
