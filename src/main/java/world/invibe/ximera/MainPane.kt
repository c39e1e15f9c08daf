package world.invibe.ximera

/**
 * Which main screen is shown.
 */
internal enum class MainPane {
    /**
     * Internal, so the App screens refer to it.
     */
    Home, Settings
}
