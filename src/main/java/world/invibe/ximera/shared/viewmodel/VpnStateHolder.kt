/*
 * Keeps the VPN status, user settings and account traffic accounting in one process-wide object as
 * StateFlows. Each flow is seeded from SettingsManager when the object is built, and its setter
 * writes it back under a fixed key. Several setters also trigger platform side effects such as
 * status notifications, kill-switch blocking or proxy changes. Traffic goes from addSessionTraffic
 * into pending counters, is flushed into the session flows and today's history bucket, and is
 * folded into the account's used total when updateStatus enters connecting, disconnected or error.
 * Account counters and the linked flag are tied to the saved token, and a token change wipes them.
 */
package world.invibe.ximera.shared.viewmodel

import kotlin.concurrent.Volatile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.time.Instant
import world.invibe.ximera.VpnAwareCacheEntry
import world.invibe.ximera.VpnAwareScanResult
import world.invibe.ximera.VpnDetection
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.nowMillis
import world.invibe.ximera.notifyVpnStatusChanged
import world.invibe.ximera.getPlatform
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.settingsManager
import world.invibe.ximera.shared.vpn.ConnectionHealUi
import world.invibe.ximera.shared.vpn.DohSettingsPolicy

object VpnStateHolder {

    private val settings: SettingsManager = settingsManager

    /**
     * Decoding skips fields the serializers do not declare, so stored JSON with extra keys still
     * loads instead of reaching the catch branches that return empty defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * Relay defaults to on when it has never been saved, and it is the only input to
     * computeStealthTunnel.
     */
    private val _relayEnabled = MutableStateFlow(settings.getBoolean("relay_enabled", true))
    val relayEnabled: StateFlow<Boolean> = _relayEnabled.asStateFlow()

    /**
     * Mirrors relay at construction and afterwards changes only through refreshStealthTunnel;
     * setWhitelistRoutingEnabled writes relay, not this flow.
     */
    private val _whitelistRoutingEnabled = MutableStateFlow(_relayEnabled.value)
    val whitelistRoutingEnabled: StateFlow<Boolean> = _whitelistRoutingEnabled.asStateFlow()

    private val _splitTunnelingEnabled = MutableStateFlow(settings.getBoolean("split_tunneling", false))
    val splitTunnelingEnabled: StateFlow<Boolean> = _splitTunnelingEnabled.asStateFlow()

    private val _useFragmentation = MutableStateFlow(settings.getBoolean("use_fragmentation", false))
    val useFragmentation: StateFlow<Boolean> = _useFragmentation.asStateFlow()

    /**
     * Any stored value other than the three accepted ones is read back as ipv4, the same rule
     * setPreferredIpType applies on write.
     */
    private val _preferredIpType = MutableStateFlow(
        settings.getString("preferred_ip_type", "ipv4").let { if (it in setOf("auto", "ipv4", "ipv6")) it else "ipv4" },
    )
    val preferredIpType: StateFlow<String> = _preferredIpType.asStateFlow()

    // Kill Switch State
    private val _killSwitchEnabled = MutableStateFlow(settings.getBoolean("kill_switch", false))
    val killSwitchEnabled: StateFlow<Boolean> = _killSwitchEnabled.asStateFlow()

    /**
     * Runtime-only flag, never read from or written to settings, so it starts false on every
     * launch; disabling the kill switch also clears it.
     */
    private val _isKillSwitchActive = MutableStateFlow(false)
    val isKillSwitchActive: StateFlow<Boolean> = _isKillSwitchActive.asStateFlow()

    private val _autoConnect = MutableStateFlow(settings.getBoolean("auto_connect", false))
    val autoConnect: StateFlow<Boolean> = _autoConnect.asStateFlow()

    private val _autoConnectOnBoot = MutableStateFlow(settings.getBoolean("auto_connect_on_boot", false))
    val autoConnectOnBoot: StateFlow<Boolean> = _autoConnectOnBoot.asStateFlow()

    private val _vpnKeepAlive = MutableStateFlow(settings.getBoolean("vpn_keep_alive", false))
    val vpnKeepAlive: StateFlow<Boolean> = _vpnKeepAlive.asStateFlow()

    private val _autoSendCrashReports = MutableStateFlow(settings.getBoolean("auto_send_crash_reports", false))
    val autoSendCrashReports: StateFlow<Boolean> = _autoSendCrashReports.asStateFlow()

    private val _qsTileEnabled = MutableStateFlow(settings.getBoolean("qs_tile_enabled", true))
    val qsTileEnabled: StateFlow<Boolean> = _qsTileEnabled.asStateFlow()

    private val _customDns = MutableStateFlow(settings.getString("custom_dns", ""))
    val customDns: StateFlow<String> = _customDns.asStateFlow()

    /**
     * The default depends on the language, resolved here before _language is assigned because this
     * initializer is declared first; see resolveLanguageCode.
     */
    private val _dohEnabled = MutableStateFlow(settings.getBoolean("doh_enabled", defaultDohEnabled()))
    val dohEnabled: StateFlow<Boolean> = _dohEnabled.asStateFlow()

    private val _batteryPromptShown = MutableStateFlow(settings.getBoolean("battery_prompt_shown", false))
    val batteryPromptShown: StateFlow<Boolean> = _batteryPromptShown.asStateFlow()

    /**
     * loadExcludedApps may rewrite the stored list during construction if platform resolution
     * changes it.
     */
    private val _excludedApps = MutableStateFlow(loadExcludedApps())
    val excludedApps: StateFlow<List<String>> = _excludedApps.asStateFlow()

    // Packages detected by the VPN-aware scan
    private val _vpnAwareApps = MutableStateFlow(loadList("vpn_aware_apps").orEmpty().toSet())
    val vpnAwareApps: StateFlow<Set<String>> = _vpnAwareApps.asStateFlow()

    // VPN-aware packages the user removed from excludedApps manually
    private val _vpnAwareOptOut = MutableStateFlow(loadList("vpn_aware_opt_out").orEmpty())

    // Cached VPN-aware scan results, persisted in settings
    private var _vpnAwareScanCache: Map<String, VpnAwareCacheEntry> = loadVpnAwareCache()
    /**
     * Plain field rather than a flow: callers get the map as of the call, and only
     * applyVpnAwareScan replaces it.
     */
    fun vpnAwareScanCache(): Map<String, VpnAwareCacheEntry> = _vpnAwareScanCache

    // Routes excluded from the tunnel
    private val _excludedRoutes = MutableStateFlow(
        loadList("excluded_routes")?.takeIf { it.isNotEmpty() } ?: DEFAULT_EXCLUDED_ROUTES
    )
    /**
     * The initializer above treats a stored empty list like a missing one, so removing every route
     * brings DEFAULT_EXCLUDED_ROUTES back on the next launch.
     */
    val excludedRoutes: StateFlow<List<String>> = _excludedRoutes.asStateFlow()

    // Persisted access token
    private val _savedToken = MutableStateFlow(settings.getString("saved_token", ""))
    val savedToken: StateFlow<String> = _savedToken.asStateFlow()

    private val _lastServerAddress = MutableStateFlow(settings.getString("last_server_address", ""))
    val lastServerAddress: StateFlow<String> = _lastServerAddress.asStateFlow()

    /**
     * A missing or non-numeric stored port falls back to 0 here and to 443 for the TCP port below.
     */
    private val _lastServerPort = MutableStateFlow(settings.getString("last_server_port", "0").toIntOrNull() ?: 0)
    val lastServerPort: StateFlow<Int> = _lastServerPort.asStateFlow()

    private val _lastServerTcpPort = MutableStateFlow(settings.getString("last_server_tcp_port", "443").toIntOrNull() ?: 443)
    val lastServerTcpPort: StateFlow<Int> = _lastServerTcpPort.asStateFlow()

    private val _autoSelectLocation = MutableStateFlow(settings.getBoolean("auto_select_location", true))
    val autoSelectLocation: StateFlow<Boolean> = _autoSelectLocation.asStateFlow()

    // App language ("system" or a language code)
    private val _language = MutableStateFlow(settings.getString("app_language", "system"))
    val language: StateFlow<String> = _language.asStateFlow()

    // App theme ("system" by default)
    private val _theme = MutableStateFlow(settings.getString("app_theme", "system"))
    val theme: StateFlow<String> = _theme.asStateFlow()

    // State Telegram (binding)
    private val _telegramLinked = MutableStateFlow(
        trafficBoundToSavedToken() && settings.getBoolean("telegram_linked", false),
    )
    /**
     * Starts false unless the stored traffic account matches the saved token, so a link flag left
     * by another account is not shown.
     */
    val telegramLinked: StateFlow<Boolean> = _telegramLinked.asStateFlow()

    // Account traffic statistics
    private val _usedBytes = MutableStateFlow(
        if (trafficBoundToSavedToken()) settings.getString("traffic_used", "0").toLongOrNull() ?: 0L else 0L,
    )
    /**
     * Used and limit start at zero when the counters belong to a different token; an unparsable
     * stored number also reads as zero.
     */
    val usedBytes: StateFlow<Long> = _usedBytes.asStateFlow()

    private val _trafficLimit = MutableStateFlow(
        if (trafficBoundToSavedToken()) settings.getString("traffic_limit", "0").toLongOrNull() ?: 0L else 0L,
    )
    val trafficLimit: StateFlow<Long> = _trafficLimit.asStateFlow()

    // Session traffic (bytes since the last reset)
    private val _sessionBytesUp = MutableStateFlow(0L)
    val sessionBytesUp: StateFlow<Long> = _sessionBytesUp.asStateFlow()

    private val _sessionBytesDown = MutableStateFlow(0L)
    val sessionBytesDown: StateFlow<Long> = _sessionBytesDown.asStateFlow()

    // Per-day traffic history keyed by local date (yyyy-MM-dd); cleared when the account changes
    private val _trafficHistory = MutableStateFlow(
        if (trafficBoundToSavedToken()) loadTrafficHistory() else emptyList(),
    )
    /**
     * Entries stay sorted by day string, and because ISO dates sort as strings in calendar order,
     * sorting and takeLast work chronologically.
     */
    val trafficHistory: StateFlow<List<DailyTrafficBucket>> = _trafficHistory.asStateFlow()

    @Volatile
    private var pendingTrafficUp = 0L
    @Volatile
    private var pendingTrafficDown = 0L

    init {
        // This runs after every property initializer, so all flows exist. If the counters belong
        // to another token, they are wiped and traffic_account is set to the current saved token,
        // which is the pair trafficBoundToSavedToken compares. Otherwise the history is padded to
        // match the stored used total.
        if (!trafficBoundToSavedToken()) {
            clearAccountTraffic()
            settings.setString("traffic_account", _savedToken.value)
        } else {
            reconcileTrafficHistoryWithUsed(_usedBytes.value)
        }
    }

    private fun resolveLanguageCode(): String {
        // `_language` may not be initialized yet when called from property defaults; fall back to settings.
        val pref = runCatching { _language.value }.getOrElse {
            settings.getString("app_language", "system")
        }
        // Unlike getEffectiveLanguage, both branches lowercase and keep two characters, so "PT-br"
        // becomes "pt".
        return when (pref) {
            "system" -> getPlatform().language.lowercase().take(2)
            else -> pref.lowercase().take(2)
        }
    }

    private fun defaultDohEnabled(): Boolean =
        DohSettingsPolicy.defaultEnabled(resolveLanguageCode())

    private fun computeStealthTunnel(): Boolean = _relayEnabled.value

    private fun refreshStealthTunnel() {
        val stealth = computeStealthTunnel()
        if (_whitelistRoutingEnabled.value != stealth) {
            _whitelistRoutingEnabled.value = stealth
        }
        // Stealth excludes ipv6: turning relay on while ipv6 is preferred rewrites and persists
        // the preference as ipv4. Turning relay off does not restore ipv6.
        if (stealth && _preferredIpType.value == "ipv6") {
            setPreferredIpType("ipv4")
        }
    }

    /**
     * Reads both keys straight from settings rather than from the flows, so property initializers
     * can call it whatever their declaration order.
     */
    private fun trafficBoundToSavedToken(): Boolean =
        trafficCountersBoundToAccount(
            savedToken = settings.getString("saved_token", ""),
            trafficAccount = settings.getString("traffic_account", ""),
        )

    private val _healUi = MutableStateFlow<ConnectionHealUi?>(null)
    val healUi: StateFlow<ConnectionHealUi?> = _healUi.asStateFlow()

    private val _disconnectReason = MutableStateFlow<String?>(null)
    val disconnectReason: StateFlow<String?> = _disconnectReason.asStateFlow()

    /**
     * A non-null kick code marks the current reason as a connection-limit kick.
     * recordTransportFailure then leaves the reason alone until clearDisconnectReason runs.
     */
    private val _sessionKickCode = MutableStateFlow<String?>(null)
    val sessionKickCode: StateFlow<String?> = _sessionKickCode.asStateFlow()

    fun setHealUi(ui: ConnectionHealUi?) {
        _healUi.value = ui
    }

    fun clearHealUi() {
        _healUi.value = null
    }

    fun clearDisconnectReason() {
        // updateStatus calls this on CONNECTING, so each attempt starts with no reason and no
        // kick.
        _disconnectReason.value = null
        _sessionKickCode.value = null
    }

    fun applyConnectionLimitKick() {
        // A language starting with "ru" passes true to SessionControl.userMessage, and any other
        // language passes false.
        val isRu = getEffectiveLanguage().startsWith("ru")
        val msg = SessionControl.userMessage(isRu)
        _sessionKickCode.value = "connection_limit"
        _disconnectReason.value = msg
        ConnectionLog.e(msg)
    }

    fun recordTransportFailure(reason: String) {
        // A kick reason takes precedence, so transport errors that arrive after
        // applyConnectionLimitKick are dropped.
        if (_sessionKickCode.value != null) return
        val cleaned = reason.trim()
        if (cleaned.isEmpty()) return
        // Blank input is ignored, and longer text is cut to its first 500 characters.
        _disconnectReason.value = cleaned.take(500)
    }

    fun setKillSwitchActive(active: Boolean) {
        _isKillSwitchActive.value = active
    }

    fun setQsTileEnabled(enabled: Boolean) {
        _qsTileEnabled.value = enabled
        settings.setBoolean("qs_tile_enabled", enabled)
        // Also sends the same status notification that updateStatus sends.
        notifyVpnStatusChanged()
    }

    fun setLastServer(address: String, port: Int, tcpPort: Int) {
        _lastServerAddress.value = address
        _lastServerPort.value = port
        _lastServerTcpPort.value = tcpPort
        // Ports are stored as strings and parsed back, with fallbacks, by the initializers.
        settings.setString("last_server_address", address)
        settings.setString("last_server_port", port.toString())
        settings.setString("last_server_tcp_port", tcpPort.toString())
    }

    fun setAutoSelectLocation(enabled: Boolean) {
        _autoSelectLocation.value = enabled
        settings.setBoolean("auto_select_location", enabled)
    }

    fun getEffectiveLanguage(): String {
        val pref = _language.value
        // A non-system preference is returned exactly as stored, without lowercasing or
        // shortening.
        return when (pref) {
            "system" -> getPlatform().language.lowercase().take(2)
            else -> pref
        }
    }

    fun setLanguage(lang: String) {
        _language.value = lang
        settings.setString("app_language", lang)
    }

    fun setTheme(theme: String) {
        _theme.value = theme
        settings.setString("app_theme", theme)
    }

    fun setTrafficQuota(used: Long?, limit: Long?, serverHistory: List<DailyTrafficBucket>? = null, forToken: String? = null) {
        // A null forToken counts as the current account. A quota for another token clears all
        // account traffic first, and mergeTrafficUsed is told the accounts differ.
        val sameAccount = forToken == null || forToken == _savedToken.value
        if (!sameAccount) {
            clearAccountTraffic()
        }
        // A null or negative used value is ignored entirely, with no history merge and no session
        // reset; the limit below is handled on its own.
        if (used != null && used >= 0L) {
            val effectiveUsed = mergeTrafficUsed(used, _usedBytes.value, sameAccount)
            _usedBytes.value = effectiveUsed
            settings.setString("traffic_used", effectiveUsed.toString())
            // With server history, local past days are replaced by the server's. Without it,
            // history is padded with an archive bucket when it falls short of the used total.
            if (serverHistory != null) {
                mergeServerTrafficHistory(serverHistory)
            } else {
                reconcileTrafficHistoryWithUsed(effectiveUsed)
            }
            // Session counters are zeroed once a used figure is applied, so a later
            // absorbSessionIntoUsed adds only traffic counted after this point.
            resetSessionTraffic()
        }
        if (limit != null && limit >= 0L) {
            _trafficLimit.value = limit
            settings.setString("traffic_limit", limit.toString())
        }
    }

    /**
     * Wipes used, limit, history and session counters in memory and in settings, but leaves the
     * token, the linked flag and traffic_account untouched.
     */
    fun clearAccountTraffic() {
        _usedBytes.value = 0L
        _trafficLimit.value = 0L
        _trafficHistory.value = emptyList()
        settings.setString("traffic_used", "0")
        settings.setString("traffic_limit", "0")
        settings.setString("traffic_history_json", "")
        resetSessionTraffic()
    }

    private fun mergeServerTrafficHistory(server: List<DailyTrafficBucket>) {
        val today = todayKey()
        val merged = LinkedHashMap<String, DailyTrafficBucket>()
        // Only today's local bucket survives from the existing history; every earlier day comes
        // from the server list.
        _trafficHistory.value.firstOrNull { it.day == today }?.let { merged[today] = it }
        for (bucket in server) {
            if (bucket.day.isBlank() || bucket.bytes < 0L) continue
            // Today keeps the larger of the local and server values, so local 5000 and server 3000
            // keep 5000. A server day listed twice keeps its last entry, and buckets with a blank
            // day or negative bytes are skipped above.
            if (bucket.day == today) {
                val localToday = merged[today]?.bytes ?: 0L
                merged[today] = DailyTrafficBucket(day = today, bytes = maxOf(localToday, bucket.bytes))
            } else {
                merged[bucket.day] = DailyTrafficBucket(day = bucket.day, bytes = bucket.bytes)
            }
        }
        // Keeps the 90 most recent days present, which need not be consecutive.
        val updated = merged.values.sortedBy { it.day }.takeLast(90)
        _trafficHistory.value = updated
        settings.setString(
            "traffic_history_json",
            json.encodeToString(ListSerializer(DailyTrafficBucket.serializer()), updated),
        )
    }

    @Synchronized
    fun resetSessionTraffic() {
        // Also drops unflushed pending deltas, so bytes counted before the reset never reach the
        // session totals or the daily history.
        pendingTrafficUp = 0L
        pendingTrafficDown = 0L
        _sessionBytesUp.value = 0L
        _sessionBytesDown.value = 0L
    }

    /**
     * Accumulates traffic deltas in memory. Session state and on-disk history
     * are updated in batches once enough bytes are pending.
     */
    @Synchronized
    fun addSessionTraffic(up: Long = 0L, down: Long = 0L) {
        // Zero and negative deltas are ignored rather than subtracted.
        if (up > 0L) pendingTrafficUp += up
        if (down > 0L) pendingTrafficDown += down
        // Flushes once pending bytes reach 32768. For example, up 20000 and then down 15000 gives
        // 35000 and flushes both; smaller amounts wait for a later call or an explicit flush.
        if (pendingTrafficUp + pendingTrafficDown >= 32768L) {
            flushSessionTraffic()
        }
    }

    @Synchronized
    fun flushSessionTraffic() {
        // Returns early when nothing is pending, so repeated flushes write nothing to settings.
        if (pendingTrafficUp == 0L && pendingTrafficDown == 0L) return
        val deltaUp = pendingTrafficUp
        val deltaDown = pendingTrafficDown
        _sessionBytesUp.value += deltaUp
        _sessionBytesDown.value += deltaDown
        pendingTrafficUp = 0L
        pendingTrafficDown = 0L
        val total = deltaUp + deltaDown
        // Each flush also rewrites the whole history JSON through recordDailyTraffic, and the
        // 32768-byte threshold limits how often that happens.
        if (total > 0L) recordDailyTraffic(total)
    }

    fun absorbSessionIntoUsed() {
        // Flushes first so that pending deltas below the threshold are counted too.
        flushSessionTraffic()
        val session = _sessionBytesUp.value + _sessionBytesDown.value
        if (session <= 0L) return
        // History already received these bytes during the flush; resetting afterwards keeps a
        // second call from adding them to used again.
        _usedBytes.value += session
        settings.setString("traffic_used", _usedBytes.value.toString())
        resetSessionTraffic()
    }

    /** Last [days] calendar days in the system time zone, oldest first, zero-filled. */
    fun trafficHistoryForDays(days: Int): List<DailyTrafficBucket> {
        // If a day appears twice, associateBy keeps the last bucket.
        val byDay = _trafficHistory.value.associateBy { it.day }
        val today = Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        // Offsets count down, so the result runs oldest first: days = 7 gives offsets 6 to 0,
        // seven keys ending today. Zero or negative days is raised to 1 and returns only today,
        // and days missing from history get 0 bytes.
        return (days.coerceAtLeast(1) - 1 downTo 0).map { offset ->
            val date = today.minus(offset, DateTimeUnit.DAY)
            val key = date.toString()
            DailyTrafficBucket(key, byDay[key]?.bytes ?: 0L)
        }
    }

    /**
     * Sums the zero-filled window, so days absent from history add nothing.
     */
    fun trafficHistoryTotalForDays(days: Int): Long =
        trafficHistoryForDays(days).sumOf { it.bytes }

    private fun recordDailyTraffic(bytes: Long) {
        val key = todayKey()
        val updated = _trafficHistory.value.toMutableList()
        // Adds to today's bucket or appends a new one; the sort then restores day order before
        // trimming to the newest 90 entries.
        val index = updated.indexOfFirst { it.day == key }
        if (index >= 0) {
            updated[index] = updated[index].copy(bytes = updated[index].bytes + bytes)
        } else {
            updated.add(DailyTrafficBucket(day = key, bytes = bytes))
        }
        val trimmed = updated.sortedBy { it.day }.takeLast(90)
        _trafficHistory.value = trimmed
        settings.setString(
            "traffic_history_json",
            json.encodeToString(ListSerializer(DailyTrafficBucket.serializer()), trimmed),
        )
    }

    /**
     * Reconciles on-device daily history with [totalUsed]: a gap larger than the
     * threshold is assigned to an archive bucket dated 91 days before today.
     */
    private fun reconcileTrafficHistoryWithUsed(totalUsed: Long) {
        // Only a positive used total whose shortfall exceeds 256000 bytes changes anything. Used
        // 1000000 against a history sum of 700000 leaves a gap of 300000, which goes to the
        // archive bucket; a gap of 200000 changes nothing, and history above used is left as is.
        if (totalUsed <= 0L) return
        val history = _trafficHistory.value
        val sum = history.sumOf { it.bytes }
        val gap = totalUsed - sum
        if (gap <= 256000L) return
        val today = Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        // Dated 91 days back, the archive bucket falls outside trafficHistoryForDays for any
        // window up to 91 days, yet still counts in the history sum at the next gap check.
        val legacyDay = today.minus(91, DateTimeUnit.DAY).toString()
        val updated = history.associateBy { it.day }.toMutableMap()
        val existing = updated[legacyDay]?.bytes ?: 0L
        updated[legacyDay] = DailyTrafficBucket(day = legacyDay, bytes = existing + gap)
        // Sorting puts the archive ahead of newer days, and this cap is 120 entries rather than
        // the 90 used elsewhere.
        val trimmed = updated.values.sortedBy { it.day }.takeLast(120)
        _trafficHistory.value = trimmed
        settings.setString(
            "traffic_history_json",
            json.encodeToString(ListSerializer(DailyTrafficBucket.serializer()), trimmed),
        )
    }

    private fun loadTrafficHistory(): List<DailyTrafficBucket> {
        val raw = settings.getString("traffic_history_json", "")
        // Empty or unparsable JSON gives an empty history instead of failing construction.
        if (raw.isEmpty()) return emptyList()
        return try {
            json.decodeFromString(ListSerializer(DailyTrafficBucket.serializer()), raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun todayKey(): String {
        val now = Instant.fromEpochMilliseconds(nowMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // LocalDate.toString gives ISO yyyy-MM-dd in the system zone, the key format
        // trafficHistoryForDays also builds.
        return now.date.toString()
    }

    private fun loadExcludedApps(): List<String> {
        val stored = loadList("excluded_apps")
        val resolved = excludedAppsForPlatform(stored, isAndroidPlatform())
        // The stored list is rewritten only when one existed and excludedAppsForPlatform changed
        // it; a missing list is resolved in memory without saving.
        if (stored != null && resolved != stored) {
            saveList("excluded_apps", resolved)
        }
        return resolved
    }

    private fun saveList(key: String, list: List<String>) {
        settings.setString(key, json.encodeToString(ListSerializer(String.serializer()), list))
    }

    private fun loadList(key: String): List<String>? {
        val jsonStr = settings.getString(key, "")
        // Null means nothing usable was stored, either an empty string or JSON that fails to
        // parse; callers treat that differently from a stored empty list.
        if (jsonStr.isEmpty()) return null
        @Suppress("TooGenericExceptionCaught")
        return try {
            json.decodeFromString(string = jsonStr, deserializer = ListSerializer(String.serializer()))
        } catch (e: Exception) {
            null
        }
    }

    private fun loadVpnAwareCache(): Map<String, VpnAwareCacheEntry> {
        val jsonStr = settings.getString("vpn_aware_scan_cache", "")
        // A missing or unreadable cache becomes an empty map.
        if (jsonStr.isEmpty()) return emptyMap()
        return try {
            json.decodeFromString(
                deserializer = MapSerializer(String.serializer(), VpnAwareCacheEntry.serializer()),
                string = jsonStr,
            )
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveVpnAwareCache(cache: Map<String, VpnAwareCacheEntry>) {
        settings.setString(
            "vpn_aware_scan_cache",
            json.encodeToString(MapSerializer(String.serializer(), VpnAwareCacheEntry.serializer()), cache),
        )
    }

    private fun addVpnAwareOptOut(pkg: String) {
        val current = _vpnAwareOptOut.value.toMutableList()
        // Each package is listed once, and a repeated add writes nothing.
        if (pkg !in current) {
            current.add(pkg)
            _vpnAwareOptOut.value = current
            saveList("vpn_aware_opt_out", current)
        }
    }

    private fun removeVpnAwareOptOut(pkg: String) {
        val current = _vpnAwareOptOut.value.toMutableList()
        if (current.remove(pkg)) {
            _vpnAwareOptOut.value = current
            saveList("vpn_aware_opt_out", current)
        }
    }

    fun updateStatus(newStatus: VpnStatus) {
        // Connecting, disconnected and error states fold session traffic into used before the
        // status is published, so observers see the used bytes already updated. Only CONNECTING
        // also clears the reason and kick code, so a reason recorded during a failed session stays
        // visible in DISCONNECTED and ERROR.
        when (newStatus) {
            VpnStatus.CONNECTING -> {
                absorbSessionIntoUsed()
                clearDisconnectReason()
            }
            VpnStatus.DISCONNECTED -> {
                absorbSessionIntoUsed()
            }
            VpnStatus.ERROR -> {
                absorbSessionIntoUsed()
            }
            else -> Unit
        }
        // Other statuses only publish and notify.
        _status.value = newStatus
        notifyVpnStatusChanged()
        SpeedTelemetry.onVpnStatusChanged(newStatus)
    }

    fun setRelayEnabled(enabled: Boolean) {
        _relayEnabled.value = enabled
        settings.setBoolean("relay_enabled", enabled)
        // Relay is persisted before this call, which may also rewrite the IP preference.
        refreshStealthTunnel()
    }

    /**
     * Routes through relay, so whitelist routing ends equal to the passed value.
     */
    fun setWhitelistRoutingEnabled(enabled: Boolean) = setRelayEnabled(enabled)

    fun setSplitTunnelingEnabled(enabled: Boolean) {
        _splitTunnelingEnabled.value = enabled
        settings.setBoolean("split_tunneling", enabled)
        // Stores the inverse under a separate key on every call.
        settings.setBoolean("vpn_aware_split_opt_out", !enabled)
    }

    fun setUseFragmentation(enabled: Boolean) {
        _useFragmentation.value = enabled
        settings.setBoolean("use_fragmentation", enabled)
    }

    fun setPreferredIpType(type: String) {
        // Matching is case-sensitive, so "IPv6" or any unknown value becomes ipv4.
        val normalized = when (type) {
            "auto", "ipv4", "ipv6" -> type
            else -> "ipv4"
        }
        // With relay on, ipv6 is also stored as ipv4, so this setter cannot store ipv6 while
        // stealth is active.
        val effective = if (computeStealthTunnel() && normalized == "ipv6") "ipv4" else normalized
        _preferredIpType.value = effective
        settings.setString("preferred_ip_type", effective)
    }

    fun setKillSwitchEnabled(enabled: Boolean) {
        // Enabling only stores the flag; it neither sets the active state nor calls
        // setKillSwitchBlocking.
        _killSwitchEnabled.value = enabled
        settings.setBoolean("kill_switch", enabled)
        
        // If disabling kill switch, turn off is_kill_switch_active immediately
        if (!enabled && _isKillSwitchActive.value) {
            _isKillSwitchActive.value = false
            setKillSwitchBlocking(false)
            // And if we are disconnected, also clear the system proxy state since no VPN is running
            if (status.value != VpnStatus.CONNECTED && status.value != VpnStatus.CONNECTING) {
                setSystemProxy(false)
            }
        }
    }

    fun setAutoConnect(enabled: Boolean) {
        _autoConnect.value = enabled
        settings.setBoolean("auto_connect", enabled)
    }

    fun setAutoConnectOnBoot(enabled: Boolean) {
        _autoConnectOnBoot.value = enabled
        settings.setBoolean("auto_connect_on_boot", enabled)
    }

    fun setVpnKeepAlive(enabled: Boolean) {
        _vpnKeepAlive.value = enabled
        settings.setBoolean("vpn_keep_alive", enabled)
    }

    fun setAutoSendCrashReports(enabled: Boolean) {
        _autoSendCrashReports.value = enabled
        settings.setBoolean("auto_send_crash_reports", enabled)
    }

    fun setCustomDns(dns: String) {
        val trimmed = dns.trim()
        // Stored trimmed; resolvedDnsServers splits and filters it at read time.
        _customDns.value = trimmed
        settings.setString("custom_dns", trimmed)
    }

    fun setDohEnabled(enabled: Boolean) {
        _dohEnabled.value = enabled
        settings.setBoolean("doh_enabled", enabled)
    }

    fun setBatteryPromptShown(shown: Boolean) {
        _batteryPromptShown.value = shown
        settings.setBoolean("battery_prompt_shown", shown)
    }

    fun setPendingElevatedConnect(pending: Boolean) {
        // Kept only in settings, with no flow, so it persists across process restarts until
        // consumed.
        settings.setBoolean("pending_elevated_connect", pending)
    }

    /** Read-and-clear: returns the pending elevated-connect flag and resets it. */
    fun consumePendingElevatedConnect(): Boolean {
        val pending = settings.getBoolean("pending_elevated_connect", false)
        // Writes only when the flag is set, so a second call returns false without writing.
        if (pending) settings.setBoolean("pending_elevated_connect", false)
        return pending
    }

    // Comma-separated custom DNS servers, falling back to public resolvers.
    fun resolvedDnsServers(): List<String> {
        val current = _customDns.value.trim()
        if (current.isEmpty()) return listOf("8.8.8.8", "1.1.1.1")
        // Entries are split on commas and trimmed, and any entry containing a colon, such as an
        // IPv6 address, is dropped.
        val parsed = current.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.contains(":") } // IPv4 only
        // If nothing survives filtering, the same two defaults as for empty input are returned.
        return if (parsed.isEmpty()) listOf("8.8.8.8", "1.1.1.1") else parsed
    }

    //Apps whitelist
    fun setExcludedApps(apps: List<String>) {
        // Replaces the list as given, with no dedup and no opt-out bookkeeping, unlike
        // addExcludedApp and removeExcludedApp.
        _excludedApps.value = apps
        saveList("excluded_apps", apps)
    }

    fun addExcludedApp(packageName: String) {
        val current = _excludedApps.value.toMutableList()
        if (packageName !in current) {
            current.add(packageName)
            _excludedApps.value = current
            saveList("excluded_apps", current)
        }
        // Adding a package clears any opt-out for it, even when it was already excluded.
        removeVpnAwareOptOut(packageName)
    }

    fun removeExcludedApp(packageName: String) {
        val current = _excludedApps.value.toMutableList()
        if (current.remove(packageName)) {
            _excludedApps.value = current
            saveList("excluded_apps", current)
        }
        // Only packages found by the scan are recorded as opt-outs when removed.
        if (packageName in _vpnAwareApps.value) addVpnAwareOptOut(packageName)
    }

    fun applyVpnAwareScan(result: VpnAwareScanResult) {
        _vpnAwareScanCache = result.cache
        saveVpnAwareCache(result.cache)
        // Captured before the detected set is replaced, because dropScanAutoDirect is given the
        // set from the previous scan.
        val previousDetected = _vpnAwareApps.value
        _vpnAwareApps.value = result.packages.toSet()
        saveList("vpn_aware_apps", result.packages)
        // The excluded-apps adjustment runs at most once: the flag is set at the end, so later
        // scans only update the cache and detected packages. On Android,
        // ANDROID_DEFAULT_EXCLUDED_APPS is passed as the preserved list.
        if (!settings.getBoolean("vpn_aware_no_auto_direct", false)) {
            val preserved = if (isAndroidPlatform()) ANDROID_DEFAULT_EXCLUDED_APPS else emptyList()
            val updated = VpnDetection.dropScanAutoDirect(
                _excludedApps.value,
                previousDetected,
                preserved,
            )
            if (updated != _excludedApps.value) {
                // The log lists packages present before the adjustment but not after it.
                val removed = _excludedApps.value.toSet() - updated.toSet()
                setExcludedApps(updated)
                if (removed.isNotEmpty()) {
                    ConnectionLog.i(
                        "VPN-aware auto-Direct undone: " + removed.joinToString(),
                    )
                }
            }
            settings.setBoolean("vpn_aware_no_auto_direct", true)
        }
    }

    // Маршруты
    fun addExcludedRoute(route: String) {
        val current = _excludedRoutes.value.toMutableList()
        // Routes are kept unique; a duplicate add or a missing remove writes nothing.
        if (route !in current) {
            current.add(route)
            _excludedRoutes.value = current
            saveList("excluded_routes", current)
        }
    }

    fun removeExcludedRoute(route: String) {
        val current = _excludedRoutes.value.toMutableList()
        if (current.remove(route)) {
            _excludedRoutes.value = current
            saveList("excluded_routes", current)
        }
    }

    fun setTelegramLinked(
        linked: Boolean,
        forToken: String? = null,
        force: Boolean = false,
    ) {
        // Token comparison ignores surrounding whitespace, and a link result for another token is
        // dropped.
        val sameAccount = forToken == null || forToken.trim() == _savedToken.value.trim()
        if (!sameAccount) return
        // Clearing an existing link needs force = true, as setToken passes; a plain unlink is
        // ignored.
        if (!linked && _telegramLinked.value && !force) return
        _telegramLinked.value = linked
        settings.setBoolean("telegram_linked", linked)
    }

    fun setToken(token: String) {
        // A different token wipes account traffic and force-unlinks before the new token is
        // stored. setTelegramLinked gets no forToken, so it does not depend on the old token still
        // being in _savedToken.
        if (_savedToken.value != token) {
            clearAccountTraffic()
            setTelegramLinked(linked = false, force = true)
        }
        _savedToken.value = token
        settings.setString("saved_token", token)
        // traffic_account gets the same token, the pair trafficBoundToSavedToken checks at the
        // next launch; setting an unchanged token only rewrites these two keys.
        settings.setString("traffic_account", token)
    }
}
