package world.invibe.ximera

/**
 * Which main screen is shown.
 */
private enum class MainPane {
    /**
     * Private to this file, so only code here refers to it.
     */
    Home, Settings
}
