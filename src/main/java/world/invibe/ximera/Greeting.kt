/*
 * Builds a hello message from the platform name returned by getPlatform.
 */
package world.invibe.ximera

class Greeting {
    /**
     * Looked up once per instance, so every greet call reuses it.
     */
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
