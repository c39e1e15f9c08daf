package world.invibe.ximera.shared.vpn

/** Actions the healer can apply before the next connect attempt. */
enum class HealAction {
    ENABLE_RELAY,
    DISABLE_DOH,
    ENABLE_FRAGMENTATION,
    /**
     * Putting this in a plan suppresses the trailing refresh in applyPlan.
     */
    REFRESH_BOOTSTRAP,
}
