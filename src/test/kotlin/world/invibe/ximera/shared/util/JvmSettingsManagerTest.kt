package world.invibe.ximera.shared.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JvmSettingsManagerTest {
    @Test
    fun valuesOutliveTheInstanceThatWroteThem() {
        val key = "test_round_trip"
        JvmSettingsManager().setString(key, "ä b")
        JvmSettingsManager().setBoolean("${key}_flag", true)
        val fresh = getSettingsManager()
        assertEquals("ä b", fresh.getString(key, ""))
        assertTrue(fresh.getBoolean("${key}_flag", false))
        assertEquals("dflt", fresh.getString("${key}_never_set", "dflt"))
    }
}
