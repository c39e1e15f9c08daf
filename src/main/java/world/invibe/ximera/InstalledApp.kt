package world.invibe.ximera

/**
 * An installed application the user can pick from. [packageName] is whatever
 * the platform package/executable identity is — a package name, an exe path,
 * a macOS `.app` bundle path, etc.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    /** Icon PNG bytes, when the platform can supply one — null when none
     * is available. */
    val iconBytes: ByteArray? = null,
) {
    // Compares icon bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InstalledApp
        if (packageName != other.packageName) return false
        if (label != other.label) return false
        // Two null icons count as equal; a null and a non-null icon never do.
        if (iconBytes != null) {
            if (other.iconBytes == null) return false
            if (!iconBytes.contentEquals(other.iconBytes)) return false
        } else if (other.iconBytes != null) return false
        return true
    }

    /**
     * Must agree with equals: contentHashCode makes equal icon bytes hash alike, and a null icon
     * adds 0.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + (iconBytes?.contentHashCode() ?: 0)
        return result
    }
}
