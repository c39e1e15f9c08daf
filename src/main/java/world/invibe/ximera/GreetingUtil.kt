/*
 * Wraps a recipient name in a fixed greeting string.
 */
package world.invibe.ximera

fun sayHello(to: String): String {
    // For example, "World" gives "Hello, World!".
    return "Hello, $to!"
}
