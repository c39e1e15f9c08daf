/*
 * Turns a connection failure message into a problem kind, then into a heal plan: an ordered list
 * of setting changes, a title and an explanation. classify matches text to a
 * ConnectionProblemKind. actionsFor and plan turn that kind plus the current HealSettings into a
 * HealPlan, dropping toggles that are already in the wanted state. shouldRetry limits follow-up
 * connects to MAX_EXTRA_ATTEMPTS. The UI builders and label functions supply bilingual status
 * text, chosen by isRu, for each stage of connecting and healing. The object keeps no mutable
 * state, so every function depends only on its arguments.
 */
package world.invibe.ximera.shared.vpn

import world.invibe.ximera.shared.protocol.SessionControl

/**
 * Pure “smart heal” decision logic — testable on JVM, no Android types here.
 *
 * Principles:
 * - user sees one status line (+ optional explanation); never a command console;
 * - settings are corrected only when the diagnosis implies them;
 * - [ConnectionProblemKind.CONNECTION_LIMIT] and auth problems never trigger VPN settings.
 */
object ConnectionHealPolicy {

    /** Extra connect attempts allowed after a heal. */
    const val MAX_EXTRA_ATTEMPTS: Int = 1

    /**
     * Checks run in a fixed order and the first match wins, so reordering the when branches
     * changes results. For example, "TLS handshake timed out" contains both "tls" and "timed out",
     * and it is classified as TLS_HANDSHAKE because that branch comes before TCP_BLOCKED. Likewise
     * "DoH timeout" becomes DNS_STUCK, and "401 failed to connect" becomes AUTH_INVALID. When
     * alreadyConnected is true, the message is ignored completely.
     */
    fun classify(
        message: String?,
        alreadyConnected: Boolean = false
    ): ConnectionProblemKind {
        // Tunnel is already up but the data path is dead: classify as NO_INTERNET for policy/UI.
        if (alreadyConnected) return ConnectionProblemKind.NO_INTERNET
        // A null message and a blank message both end up as UNKNOWN.
        val raw = message ?: ""
        if (raw.isBlank()) return ConnectionProblemKind.UNKNOWN
        // Lowercased once with Kotlin's locale-invariant lowercase(), so every later contains()
        // check compares against lowercase literals.
        val m = raw.lowercase()
        return when {
            // The SessionControl check gets the original raw text, not the lowercased copy. The
            // two literal substrings cover other spellings of the same limit error.
            SessionControl.isConnectionLimitTransport(raw) ||
                m.contains("connection_limit") ||
                m.contains("simultaneous connection") ->
                ConnectionProblemKind.CONNECTION_LIMIT
            m.contains("guest token") -> ConnectionProblemKind.AUTH_GUEST
            // These are plain substring checks, so "401" or "403" anywhere in the text counts,
            // including inside longer numbers.
            m.contains("invalid token") || m.contains("unauthorized") || m.contains("forbidden") ||
                m.contains("401") || m.contains("403") ->
                ConnectionProblemKind.AUTH_INVALID
            // The first literal mixes a Latin "tun" with Cyrillic text, so it only matches
            // messages written in that exact mixed form.
            m.contains("tun без") || m.contains("no internet") || m.contains("blackhole") ->
                ConnectionProblemKind.NO_INTERNET
            m.contains("exit tcp") || m.contains("probe failed") ->
                ConnectionProblemKind.EXIT_DEAD
            m.contains("doh") || m.contains("servfail") ||
                m.contains("unknownhost") || m.contains("unable to resolve") ->
                ConnectionProblemKind.DNS_STUCK
            m.contains("serverhello") || m.contains("tls") || m.contains("handshake") ||
                m.contains("certificate") || m.contains("alert") ->
                ConnectionProblemKind.TLS_HANDSHAKE
            m.contains("tcp connect failed") || m.contains("etimedout") ||
                m.contains("econnrefused") || m.contains("ehostunreach") ||
                m.contains("timed out") || m.contains("timeout") ->
                ConnectionProblemKind.TCP_BLOCKED
            // "authenticate" is checked here, after the auth branches. A message with
            // "unauthorized" has already been returned as AUTH_INVALID before reaching this point.
            m.contains("control plane") || m.contains("authenticate") ||
                m.contains("failed to connect") || m.contains("bootstrap") ->
                ConnectionProblemKind.CONTROL_PLANE_UNREACHABLE
            else -> ConnectionProblemKind.UNKNOWN
        }
    }

    /** Ordered heal actions for this kind, skipping toggles already enabled. */
    fun actionsFor(kind: ConnectionProblemKind, settings: HealSettings): List<HealAction> {
        // The when covers every enum constant with no else branch. Adding a ConnectionProblemKind
        // therefore forces a compile error here until it gets an action list. The same holds in
        // title, explanation, actionNeeded and progressLabel.
        val wanted = when (kind) {
            // Never silently auto-fix auth / token / slot limit.
            ConnectionProblemKind.AUTH_GUEST,
            ConnectionProblemKind.AUTH_INVALID,
            ConnectionProblemKind.CONNECTION_LIMIT -> emptyList()
            // A single bootstrap refresh. Because actionNeeded always accepts REFRESH_BOOTSTRAP,
            // this kind always yields exactly one action.
            ConnectionProblemKind.CONTROL_PLANE_UNREACHABLE -> listOf(HealAction.REFRESH_BOOTSTRAP)
            // TLS and TCP failures use the same two toggles in opposite order. The list order is
            // the order callers see, and the order progress labels are shown.
            ConnectionProblemKind.TLS_HANDSHAKE -> listOf(HealAction.ENABLE_FRAGMENTATION, HealAction.ENABLE_RELAY)
            ConnectionProblemKind.TCP_BLOCKED -> listOf(HealAction.ENABLE_RELAY, HealAction.ENABLE_FRAGMENTATION)
            ConnectionProblemKind.EXIT_DEAD -> listOf(HealAction.ENABLE_RELAY, HealAction.REFRESH_BOOTSTRAP)
            ConnectionProblemKind.DNS_STUCK -> listOf(HealAction.DISABLE_DOH, HealAction.ENABLE_RELAY)
            // Сначала снимаем DoH, затем усиливаем маскировку.
            ConnectionProblemKind.NO_INTERNET -> listOf(
                HealAction.DISABLE_DOH,
                HealAction.ENABLE_RELAY,
                HealAction.ENABLE_FRAGMENTATION,
            )
            // UNKNOWN tries every action, so with relay off, DoH on and fragmentation off, all
            // four actions survive the filter.
            ConnectionProblemKind.UNKNOWN -> listOf(
                HealAction.ENABLE_RELAY,
                HealAction.DISABLE_DOH,
                HealAction.ENABLE_FRAGMENTATION,
                HealAction.REFRESH_BOOTSTRAP,
            )
        }
        // Drops actions whose setting already has the target value. Example: TLS_HANDSHAKE with
        // fragmentation on and relay off yields [ENABLE_RELAY]. With both on, it yields an empty
        // list.
        return wanted.filter { actionNeeded(it, settings) }
    }

    /**
     * True means the action would change something. Enable actions are needed when the flag is
     * false. DISABLE_DOH is needed only when DoH is on. A bootstrap refresh is always considered
     * needed.
     */
    fun actionNeeded(action: HealAction, settings: HealSettings): Boolean = when (action) {
        HealAction.ENABLE_RELAY -> !settings.relayEnabled
        HealAction.DISABLE_DOH -> settings.dohEnabled
        HealAction.ENABLE_FRAGMENTATION -> !settings.fragmentationEnabled
        // Because REFRESH_BOOTSTRAP is always kept, CONTROL_PLANE_UNREACHABLE and EXIT_DEAD never
        // produce an empty action list.
        HealAction.REFRESH_BOOTSTRAP -> true
    }

    /** Does applying these actions require reconnecting the tunnel? */
    fun needsReconnect(actions: List<HealAction>): Boolean =
        actions.any { it != HealAction.DISABLE_DOH && it != HealAction.REFRESH_BOOTSTRAP }

    /**
     * canHeal is false for exactly the three kinds whose wanted list is empty. Other kinds stay
     * canHeal even when filtering leaves no actions. Example: DNS_STUCK with DoH off and relay on
     * gives canHeal true with an empty action list.
     */
    fun plan(kind: ConnectionProblemKind, settings: HealSettings, isRu: Boolean): HealPlan {
        val actions = actionsFor(kind, settings)
        val canHeal = kind != ConnectionProblemKind.AUTH_GUEST &&
            kind != ConnectionProblemKind.AUTH_INVALID &&
            kind != ConnectionProblemKind.CONNECTION_LIMIT
        // title and explanation are computed from kind alone; settings only affect the action
        // list.
        return HealPlan(
            kind = kind,
            title = title(kind, isRu),
            explanation = explanation(kind, isRu),
            actions = actions,
            canHeal = canHeal,
        )
    }

    /**
     * Single extra attempt after a heal: one full connect, not an infinite loop.
     * If the plan could not heal (auth / limit), never return true.
     */
    fun shouldRetry(plan: HealPlan, extraAttemptsUsed: Int): Boolean {
        // An auth or limit plan refuses a retry no matter how many attempts remain.
        if (!plan.canHeal) return false
        // With MAX_EXTRA_ATTEMPTS at 1, this returns true only while extraAttemptsUsed is below 1,
        // meaning 0 attempts used. From the first extra attempt on, it returns false. The caller
        // must count attempts and pass the count in.
        return extraAttemptsUsed < MAX_EXTRA_ATTEMPTS
    }

    /** Primary connect-flow status — calm, no engineering detail. */
    fun connectingUi(isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "Подключаемся" else "Connecting",
        detail = if (isRu) "Ищем живой вход и поднимаем туннель…" else "Finding a working path and bringing the tunnel up…",
        busy = true,
    )

    /** After tunnel is up — probing path health / internet before calling “Connected”. */
    fun checkingInternetUi(isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "Проверяем интернет" else "Checking internet",
        detail = if (isRu)
            "Туннель поднялся — смотрим, идут ли ответы из сети."
        else
            "The tunnel is up — checking that replies actually come back.",
        busy = true,
    )

    /**
     * The headline is fixed; only the detail line changes, taken from progressLabel for the
     * current action.
     */
    fun progressUi(action: HealAction, isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "Чиним подключение" else "Fixing the connection",
        detail = progressLabel(action, isRu),
        busy = true,
    )

    /** Tunnel is up but no Internet — heal panel rather than silent green. */
    fun healingNoInternetUi(isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "VPN есть, интернета нет" else "Connected, but no internet",
        detail = if (isRu)
            "Туннель чёрный: запросы уходят, ответов нет. Отключаю DoH, включаю маскировку."
        else
            "The tunnel is a black hole: packets go out, nothing comes back. Turning DoH off and stealth on.",
        busy = true,
    )

    /**
     * Like the other status builders, this marks the state busy. The text is fixed and does not
     * depend on any action list.
     */
    fun socksFallbackUi(isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "Переключаем канал" else "Switching path",
        detail = if (isRu)
            "Системный туннель не пропускал трафик — включаю запасной SOCKS, интернет должен появиться."
        else
            "The system tunnel was not forwarding traffic — switching to SOCKS so browsing can work.",
        busy = true,
    )

    /**
     * Intended for the stage between applying heal actions and the extra connect allowed by
     * shouldRetry.
     */
    fun retryingUi(isRu: Boolean): ConnectionHealUi = ConnectionHealUi(
        headline = if (isRu) "Пробуем ещё раз" else "Trying again",
        detail = if (isRu) "Настройки обновлены, подключаемся заново." else "Settings updated, connecting again.",
        busy = true,
    )

    /** One calm progress line per action — shown while healing. */
    fun progressLabel(action: HealAction, isRu: Boolean): String = when (action) {
        // Each label names the setting change the matching action makes, so if an action's meaning
        // changes, its label text must change with it.
        HealAction.ENABLE_RELAY -> if (isRu) "Включаю релей — вход через TCP :443 вместо прямого UDP." else "Turning relay on — enter through TCP :443 instead of direct UDP."
        HealAction.DISABLE_DOH -> if (isRu) "Отключаю DoH — DNS пойдёт через выход VPN, так в РФ стабильнее." else "Turning DoH off — DNS will go through the VPN exit, which is more reliable here."
        HealAction.ENABLE_FRAGMENTATION -> if (isRu) "Включаю фрагментирование — так проще пройти DPI." else "Turning packet fragmentation on to get past DPI."
        HealAction.REFRESH_BOOTSTRAP -> if (isRu) "Ищу другой адрес сервера входа." else "Looking up another control-plane address."
    }

    /**
     * Short headline per kind. plan copies this into HealPlan.title.
     */
    fun title(kind: ConnectionProblemKind, isRu: Boolean): String = when (kind) {
        ConnectionProblemKind.AUTH_GUEST -> if (isRu) "Нужен настоящий токен" else "A real token is required"
        ConnectionProblemKind.AUTH_INVALID -> if (isRu) "Токен не принят" else "Token rejected"
        ConnectionProblemKind.CONNECTION_LIMIT -> if (isRu) "Слишком много устройств" else "Too many devices"
        ConnectionProblemKind.CONTROL_PLANE_UNREACHABLE -> if (isRu) "Не достучались до сервера входа" else "Cannot reach the login server"
        ConnectionProblemKind.TLS_HANDSHAKE -> if (isRu) "Сеть рвёт защищённое соединение" else "The network is breaking TLS"
        ConnectionProblemKind.TCP_BLOCKED -> if (isRu) "Прямой вход закрыт" else "Direct entry is blocked"
        ConnectionProblemKind.EXIT_DEAD -> if (isRu) "Сервер не выпускает в интернет" else "The exit is not reaching the internet"
        ConnectionProblemKind.DNS_STUCK -> if (isRu) "Не работает DNS" else "DNS is failing"
        ConnectionProblemKind.NO_INTERNET -> if (isRu) "VPN есть, интернета нет" else "Connected, but no internet"
        ConnectionProblemKind.UNKNOWN -> if (isRu) "Подключение не удалось" else "Connection failed"
    }

    /**
     * Longer advice per kind. plan stores this text, and exhaustedMessage uses it again as the
     * opening of its message.
     */
    fun explanation(kind: ConnectionProblemKind, isRu: Boolean): String = when (kind) {
        ConnectionProblemKind.AUTH_GUEST -> if (isRu) {
            "Гостевой токен только показывает список серверов. Вставьте токен из бота «Мои токены»."
        } else {
            "A guest token only lists servers. Paste the token from the bot’s My tokens screen."
        }
        ConnectionProblemKind.AUTH_INVALID -> if (isRu) {
            "Сервер не узнаёт этот токен. Проверьте, что скопировали его целиком, без пробелов, и что он ещё активен."
        } else {
            "The server does not recognize this token. Copy it in full, with no spaces, and check that it is still active."
        }
        // The limit explanation comes from SessionControl rather than being written here, so its
        // wording matches that shared source.
        ConnectionProblemKind.CONNECTION_LIMIT ->
            SessionControl.userMessage(isRu)
        ConnectionProblemKind.CONTROL_PLANE_UNREACHABLE -> if (isRu) {
            "Приложение не достучалось до сервера входа. Проверьте обычный интернет без VPN, " +
                "выключите другой VPN, попробуйте LTE вместо Wi‑Fi."
        } else {
            "The app could not reach the login server. Check the internet without VPN, " +
                "turn off any other VPN, and try LTE instead of Wi‑Fi."
        }
        // The text promises to turn on relay and fragmentation "if off", which matches the
        // filtering in actionsFor for this kind.
        ConnectionProblemKind.TLS_HANDSHAKE -> if (isRu) {
            "Провайдер или Wi‑Fi ломает TLS. Обычно помогает релей + фрагментирование — " +
                "сейчас включим, если выключено."
        } else {
            "The ISP or Wi‑Fi is tampering with TLS. Relay and fragmentation usually fix this — " +
                "turning them on if they were off."
        }
        ConnectionProblemKind.TCP_BLOCKED -> if (isRu) {
            "Прямой вход до сервера не проходит (часто UDP или «голый» TCP режут). " +
                "Включим релей и маскировку и попробуем снова."
        } else {
            "Direct entry to the server is not getting through (UDP or raw TCP is often blocked). " +
                "Turning relay and stealth on, then retrying."
        }
        ConnectionProblemKind.EXIT_DEAD -> if (isRu) {
            "До VPN-сервера дошли, но выход в интернет с него не отвечает. " +
                "Переключим релей и попробуем другой путь."
        } else {
            "We reached the VPN server, but its internet exit did not answer. " +
                "Switching relay and trying another path."
        }
        ConnectionProblemKind.DNS_STUCK -> if (isRu) {
            "Имена сайтов не резолвятся. DoH до 1.1.1.1 в РФ часто мёртвый — " +
                "отключим его и оставим DNS через выход VPN."
        } else {
            "Hostnames are not resolving. DoH to public resolvers often fails here — " +
                "turning it off and using DNS through the VPN exit."
        }
        ConnectionProblemKind.NO_INTERNET -> if (isRu) {
            "Туннель поднялся, но страницы не открываются. Так бывает из‑за DoH или слабой маскировки. " +
                "Сейчас поправим настройки."
        } else {
            "The tunnel is up, but pages do not load. DoH or weak stealth often causes this. " +
                "Adjusting settings now."
        }
        ConnectionProblemKind.UNKNOWN -> if (isRu) {
            "Не получилось поднять туннель. Включим маскировку, релей, при необходимости " +
                "отключим DoH и попробуем ещё раз."
        } else {
            "The tunnel did not come up. Turning stealth and relay on, disabling DoH if needed, " +
                "and trying again."
        }
    }

    /** Plan explanation followed by advice once automatic fixes are used up. */
    fun exhaustedMessage(plan: HealPlan, isRu: Boolean): String {
        // The tail is fixed. It is appended whatever the kind and whatever actions were taken.
        val tail = if (isRu) {
            "Мы уже пробовали сами. Смените сеть (LTE вместо Wi‑Fi), выключите другой VPN " +
                "и откройте журнал — «Отправить разработчику»."
        } else {
            "We already tried automatic fixes. Switch network (LTE instead of Wi‑Fi), " +
                "turn off any other VPN, and send the connection log."
        }
        // The explanation and the tail are joined by a blank line. Example: a TLS_HANDSHAKE plan
        // gives its TLS explanation, then an empty line, then the network-switching advice.
        return "${plan.explanation}\n\n$tail"
    }

    /**
     * Generic failure headline, independent of the problem kind. It pairs with exhaustedMessage
     * when retries are used up.
     */
    fun failedTitle(isRu: Boolean): String =
        if (isRu) "Не удалось подключиться" else "Could not connect"
}
