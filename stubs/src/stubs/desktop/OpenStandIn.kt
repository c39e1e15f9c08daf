/*
 * Stand-in for the desktop's "open this" handler (a browser for a URL) on a machine that has
 * none: no AWT Desktop support. It prints what it was asked to open, so the action still
 * completes.
 */
package stubs.desktop

object OpenStandIn {
    /** Prints [target] (a URL or a path) in place of opening it; always succeeds. */
    fun open(target: String): Boolean {
        println("[stand-in] open $target")
        return true
    }
}
