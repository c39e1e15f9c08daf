package world.invibe.ximera.shared.inbox

/** True while the app is in the foreground. */
object AppForeground {
    /**
     * Written and read on different threads; volatile makes each write visible without locking.
     */
    @Volatile
    var active: Boolean = false
}
