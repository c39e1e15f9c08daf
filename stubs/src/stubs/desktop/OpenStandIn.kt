/*
 * Stand-in for the desktop's "open this" handler (a browser for a URL, a file manager for a
 * folder) on a machine that has none: no xdg-open and no AWT Desktop support. It prints what it
 * was asked to open and keeps the last requests in memory, so the action still completes.
 */
package stubs.desktop

object OpenStandIn {
    private val opened = ArrayDeque<String>()

    /** The targets asked for so far, oldest first (the last 50). */
    val requests: List<String>
        @Synchronized get() = opened.toList()

    /** Prints [target] (a URL or a path) in place of opening it; always succeeds. */
    @Synchronized
    fun open(target: String): Boolean {
        println("[stand-in] open $target")
        opened.addLast(target)
        while (opened.size > 50) opened.removeFirst()
        return true
    }
}
