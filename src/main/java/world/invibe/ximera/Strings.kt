/*
 * Supplies the app's UI texts as functions that choose between a Russian and an English literal
 * from a Boolean flag. Callers turn a language tag into that flag with isRussian, then pass it to
 * each text function. The object holds no state beyond three read-only values. Some functions
 * build text from arguments such as counts, paths, regions, versions or server-issued IDs. The
 * Telegram bot label is delegated to TelegramLinks, and two success messages clean up a report ID
 * before appending it.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.TelegramLinks

/**
 * Has no mutable state and needs no setup call. Apart from telegramBot, which delegates, every
 * function computes its value only from its arguments, so the same arguments give the same text.
 */
object Strings {
    /**
     * A fixed value with no Russian variant, read directly rather than through an isRu function.
     * Changing it changes the value for both languages at once.
     */
    val encryptionValue: String = "ChaCha20"

    /**
     * Several sentences below, such as killSwitchHelpBody and shareRoutingSentApp, spell the name
     * out as literal text instead of referencing this value. Changing it here does not update
     * those sentences.
     */
    val appName: String = "Ximera"
    /**
     * Copies appName when the object is initialized. Kotlin runs object property initializers top
     * to bottom, so this line must stay below appName for the copied value to be set.
     */
    val brandMark: String = appName

    /**
     * The check is a case-sensitive prefix match. "ru", "ru-RU" and "ru_RU" give true; "en", "RU"
     * and the empty string give false. Called without an argument, it checks the default "en" and
     * returns false.
     */
    fun isRussian(lang: String = "en"): Boolean = lang.startsWith("ru")

    /**
     * From here on, most functions follow one shape: true selects the Russian literal and false
     * the English one. There is no third language and no fallback, so adding a locale means
     * changing every such function.
     */
    fun statusLabel(isRu: Boolean) = if (isRu) "Статус" else "Status"
    fun connected(isRu: Boolean) = if (isRu) "Подключено" else "Connected"
    fun connecting(isRu: Boolean) = if (isRu) "Подключение" else "Connecting"
    fun disconnected(isRu: Boolean) = if (isRu) "Не подключено" else "Not Connected"
    fun diagTitle(isRu: Boolean) = if (isRu) "Диагностика" else "Diagnostics"
    /**
     * Returns exactly the same pair as diagTitle. The two are separate functions, so editing one
     * leaves the other unchanged.
     */
    fun diagnosticsBtn(isRu: Boolean) = if (isRu) "Диагностика" else "Diagnostics"
    fun latencyLabel(isRu: Boolean) = if (isRu) "Задержка" else "Latency"
    fun encryptionLabel(isRu: Boolean) = if (isRu) "Шифрование" else "Encryption"
    fun locationLabel(isRu: Boolean) = if (isRu) "Локация" else "Location"
    fun changeBtn(isRu: Boolean) = if (isRu) "Изменить" else "Change"
    fun stealthMode(isRu: Boolean) = if (isRu) "Режим маскировки" else "Stealth Mode"
    fun relayMode(isRu: Boolean) = if (isRu) "Релей" else "Relay"
    fun smartRouting(isRu: Boolean) = if (isRu) "Умная маршрутизация" else "Smart Routing"
    // Заголовок секции приложений.
    fun protectedApps(isRu: Boolean) = if (isRu) "Приложения" else "Apps"
    fun bypassedDomains(isRu: Boolean) = if (isRu) "Исключённые узлы / IP" else "Excluded Nodes / IP"
    fun addPackageTitle(isRu: Boolean) = if (isRu) "Исключить приложение" else "Exclude App"
    fun addRouteTitle(isRu: Boolean) = if (isRu) "Исключить узел" else "Exclude Node"
    fun selectApps(isRu: Boolean) = if (isRu) "Выбрать" else "Select"
    // Метки маршрута в Smart Routing.
    fun routeDirect(isRu: Boolean) = if (isRu) "Напрямую" else "Direct"
    fun routeViaVpn(isRu: Boolean) = if (isRu) "Через VPN" else "Via VPN"
    /**
     * The count is inserted as given, with no plural forms and no range check. For example, count
     * 1 gives "1 direct" and count 0 gives "0 direct" in English.
     */
    fun directAppsSummary(isRu: Boolean, count: Int) =
        if (isRu) "$count напрямую" else "$count direct"
    /**
     * This is the short badge text. vpnAwareHint gives the longer explanation that the mark is
     * only a heuristic and moves no app by itself.
     */
    fun vpnAwareBadge(isRu: Boolean) = if (isRu) "Возможно проверяет VPN" else "May check VPN"
    fun vpnAwareHint(isRu: Boolean) = if (isRu)
        "Пометка «возможно проверяет VPN» — эвристика. В «Напрямую» приложения сами не переводятся."
    else
        "The “May check VPN” label is a heuristic. Apps are not switched to Direct automatically."
    /**
     * Ends in a single ellipsis character, like the other in-progress texts such as loadingApps
     * and speedTestRunning.
     */
    fun vpnAwareScanning(isRu: Boolean) = if (isRu)
        "Ищем приложения, которые возможно проверяют VPN…"
    else
        "Looking for apps that may check for a VPN…"
    fun searchAppsHint(isRu: Boolean) = if (isRu) "Поиск приложений…" else "Search apps…"
    fun loadingApps(isRu: Boolean) = if (isRu) "Загрузка списка…" else "Loading apps…"
    fun noAppsFound(isRu: Boolean) = if (isRu) "Приложения не найдены" else "No apps found"
    /**
     * The message says the app list is unavailable and offers manual package entry.
     * manualPackageHint and addPackageManuallyHint supply the wording for that manual entry.
     */
    fun appRoutingAndroidOnly(isRu: Boolean) = if (isRu)
        "Список приложений недоступен. Можно добавить package вручную."
    else
        "App list is unavailable. You can add a package manually."
    /**
     * Offers a manual .exe path instead of a package name. manualExeHint is the matching field
     * hint and invalidExePath the matching error text.
     */
    fun appRoutingDesktopManual(isRu: Boolean) = if (isRu)
        "Не удалось загрузить список программ. Можно указать путь к .exe вручную."
    else
        "Could not load installed programs. You can add an .exe path manually."
    /**
     * The example package name is identical in both branches; only the words around it are
     * translated.
     */
    fun manualPackageHint(isRu: Boolean) = if (isRu)
        "Package name (например, com.bank.app)"
    else
        "Package name (e.g. com.bank.app)"
    fun addPackageManuallyHint(isRu: Boolean) = if (isRu)
        "Нет в списке — введите package name вручную."
    else
        "Not in the list — enter the package name manually."
    /**
     * Each doubled backslash is a Kotlin string escape and yields one backslash, so the user sees
     * an ordinary Windows path.
     */
    fun manualExeHint(isRu: Boolean) = if (isRu)
        "Путь к .exe (например C:\\Program Files\\App\\app.exe)"
    else
        "Path to .exe (e.g. C:\\Program Files\\App\\app.exe)"
    fun browseFile(isRu: Boolean) = if (isRu) "Обзор" else "Browse"
    fun addExeAction(isRu: Boolean) = if (isRu) "Добавить" else "Add"
    fun invalidExePath(isRu: Boolean) = if (isRu)
        "Укажите существующий файл .exe"
    else
        "Choose an existing .exe file"
    /**
     * The embedded \n makes this a two-line text, so the widget showing it must allow more than
     * one line.
     */
    fun addRouteHelp(isRu: Boolean) = if (isRu)
        "Введите IP-адрес или подсеть (CIDR).\nНапример: 1.1.1.1 или 192.168.0.0/24"
    else
        "Enter IP address or subnet (CIDR).\nExample: 1.1.1.1 or 192.168.0.0/24"
    fun localNetwork(isRu: Boolean) = if (isRu) "Локальная сеть" else "Local Network"
    fun hwidLabel(isRu: Boolean) = if (isRu) "HWID устройства" else "Device HWID"
    fun saveAction(isRu: Boolean) = if (isRu) "Сохранить" else "Save"
    fun protocolInfo(isRu: Boolean) = if (isRu) "О протоколе" else "Protocol Info"
    fun faqSection(isRu: Boolean) = if (isRu) "Частые вопросы" else "FAQ"

    fun brandTagline(isRu: Boolean) = if (isRu) "Невидимая сеть" else "Invisible network"
    fun stealthProtocolLabel(isRu: Boolean) = if (isRu) "Приватная сеть нового поколения" else "Next-generation private network"

    // Текст экрана входа + поле токена.
    fun loginInfoCard(isRu: Boolean) = if (isRu) "Токен открывает доступ к частной высокоскоростной сети с обходом DPI." else "Your token unlocks a private high-speed network with built-in DPI bypass."
    fun tokenInputLabel(isRu: Boolean) = if (isRu) "Токен доступа" else "Access Token"
    fun tokenInputHint(isRu: Boolean) = if (isRu) "Вставьте токен" else "Paste your token"
    fun pasteBtn(isRu: Boolean) = if (isRu) "Вставить" else "Paste"
    fun authBtn(isRu: Boolean) = if (isRu) "Продолжить" else "Continue"

    // Подписи ссылок; подпись кнопки бота берётся из TelegramLinks.
    fun getToken(isRu: Boolean) = if (isRu) "Купить токен" else "Get Token"
    /**
     * Adds no text of its own; the label depends entirely on TelegramLinks.settingsButtonLabel.
     * When linked is omitted it is passed as false.
     */
    fun telegramBot(isRu: Boolean, hasToken: Boolean, linked: Boolean = false) =
        TelegramLinks.settingsButtonLabel(isRu, hasToken, linked)
    fun support(isRu: Boolean) = if (isRu) "Поддержка" else "Support"

    // Ссылка на веб-политику конфиденциальности.
    fun privacyPolicy(isRu: Boolean) = if (isRu) "Политика конфиденциальности" else "Privacy Policy"
    /**
     * Returns an address rather than a label and has an explicit String return type. The Russian
     * flag picks one page and any other value picks the English page.
     */
    fun privacyPolicyUrl(isRu: Boolean): String =
        if (isRu) "https://vpn-app.example/privacy/" else "https://vpn-app.example/privacy/en/"
    fun closeAction(isRu: Boolean) = if (isRu) "Закрыть" else "Close"
    // Меню значка в трее.
    fun trayShow(isRu: Boolean) = if (isRu) "Показать" else "Show"
    fun trayQuit(isRu: Boolean) = if (isRu) "Выход" else "Quit"
    fun languageLabel(isRu: Boolean) = if (isRu) "Язык" else "Language"

    // Server picker + кнопка Старт/Стоп.
    fun availableNodes(isRu: Boolean) = if (isRu) "Доступные серверы" else "Available Servers"
    fun autoSelect(isRu: Boolean) = if (isRu) "Автовыбор" else "Auto-select"
    fun autoSelectDesc(isRu: Boolean) = if (isRu) "Самый низкий пинг из доступных" else "Lowest ping among available servers"
    fun startBtnLabel(isRu: Boolean) = if (isRu) "Старт" else "Start"
    fun stopBtnLabel(isRu: Boolean) = if (isRu) "Стоп" else "Stop"
    fun serverOnline(isRu: Boolean) = if (isRu) "Онлайн" else "Online"
    fun serverOffline(isRu: Boolean) = if (isRu) "Оффлайн" else "Offline"
    /**
     * One of three server-state labels, along with serverOnline and serverOffline. It ends in an
     * ellipsis, like the other texts for work in progress.
     */
    fun serverPinging(isRu: Boolean) = if (isRu) "Проверка…" else "Checking…"
    fun pingLabel(isRu: Boolean) = if (isRu) "Пинг" else "Ping"
    /**
     * Both branches return the same dash, so the result does not depend on the flag.
     */
    fun pingUnavailable(isRu: Boolean) = if (isRu) "—" else "—"
    fun logoutBtn(isRu: Boolean) = if (isRu) "Выйти" else "Sign Out"
    fun testBtn(isRu: Boolean) = if (isRu) "Тест" else "Test"
    fun connectionLogTitle(isRu: Boolean) = if (isRu) "Журнал подключения" else "Connection Log"
    /**
     * The English text mentions the Start button by the same word that startBtnLabel returns. If
     * one is renamed, the other has to change too.
     */
    fun connectionLogEmpty(isRu: Boolean) =
        if (isRu) "Нажмите Старт — события появятся здесь" else "Press Start — events appear here"
    fun connectionLogExpand(isRu: Boolean) = if (isRu) "Ещё" else "More"
    fun connectionLogCopy(isRu: Boolean) = if (isRu) "Копировать" else "Copy"
    fun openLogsFolderAction(isRu: Boolean) = if (isRu) "Открыть папку" else "Open Folder"
    /**
     * The path is inserted unchanged after the colon. For example, a path of C:\logs gives "Could
     * not open the folder. Path: C:\logs".
     */
    fun openLogsFolderFailed(isRu: Boolean, path: String) = if (isRu)
        "Не удалось открыть проводник. Папка: $path"
    else
        "Could not open the folder. Path: $path"
    fun sendReportAction(isRu: Boolean) = if (isRu) "Отправить разработчику" else "Send to Developer"
    /**
     * The word "Live" stays in Latin letters in the Russian text as well.
     */
    fun sessionLive(isRu: Boolean) = if (isRu) "Текущая (Live)" else "Current (Live)"
    fun sessionsHistoryTitle(isRu: Boolean) = if (isRu) "Сессии" else "Sessions"
    fun deleteSessionAction(isRu: Boolean) = if (isRu) "Удалить" else "Delete"

    // Report Bug Modal
    fun bugReportTitle(isRu: Boolean) = if (isRu) "Отправить лог разработчику" else "Send Log to Developer"
    fun bugReportDesc(isRu: Boolean) = if (isRu) "Опишите возникшую проблему. Лог выбранной сессии и техническая информация будут прикреплены к отчету." else "Describe the problem. The selected session log and system information will be attached to the report."
    /**
     * The trailing asterisk marks the field as required in the label itself. bugReportContactLabel
     * instead writes out that its field is optional.
     */
    fun bugReportProblemLabel(isRu: Boolean) = if (isRu) "Описание проблемы *" else "Problem Description *"
    fun bugReportProblemPlaceholder(isRu: Boolean) = if (isRu) "Опишите, что пошло не так (например: ошибка тайм-аута, падает соединение...)" else "Describe what went wrong (e.g. timeout error, connection drops...)"
    fun bugReportContactLabel(isRu: Boolean) = if (isRu) "Контакт для связи (необязательно)" else "Contact info (optional)"
    fun bugReportContactPlaceholder(isRu: Boolean) = if (isRu) "@username в Telegram или email" else "Telegram @username or email"
    fun bugReportSendBtn(isRu: Boolean) = if (isRu) "Отправить отчет" else "Send Report"
    fun bugReportTelegramBtn(isRu: Boolean) = if (isRu) "Написать в Telegram" else "Open Telegram Support"
    fun bugReportSending(isRu: Boolean) = if (isRu) "Отправка отчета…" else "Sending report…"
    /**
     * Builds the success message from a base sentence and an optional short ID. When reportId is
     * null, blank or exactly "ok" after trimming, only the base sentence is returned.
     */
    fun bugReportSuccess(isRu: Boolean, reportId: String? = null): String {
        val base = if (isRu) "Отчет успешно отправлен! Спасибо за помощь в улучшении сервиса." else "Report sent successfully! Thank you for your feedback."
        // Trimming happens before the checks, so " ok " is filtered like "ok". The ok comparison
        // is case-sensitive, so "OK" counts as a real ID.
        val id = reportId?.trim()?.takeIf { it.isNotEmpty() && it != "ok" }
        // Only the first eight characters of the ID are shown. " a1b2c3d4e5 " trims to
        // "a1b2c3d4e5" and prints as "ID: a1b2c3d4", or "Номер: a1b2c3d4" in Russian. A shorter ID
        // is kept whole.
        return when {
            id == null -> base
            isRu -> "$base Номер: ${id.take(8)}"
            else -> "$base ID: ${id.take(8)}"
        }
    }
    fun bugReportRetry(isRu: Boolean) = if (isRu) "Повторить попытку" else "Retry"
    fun bugReportAttachedInfo(isRu: Boolean) = if (isRu) "Прикрепленные данные" else "Attached Information"
    fun bugReportCopied(isRu: Boolean) = if (isRu) "Текст отчета скопирован в буфер обмена!" else "Report text copied to clipboard!"
    // — Помощь через предложение правил (мини-PR обходов) —
    fun shareRoutingAction(isRu: Boolean) = if (isRu) "Поделиться правилами с разработчиками" else "Share rules with the developers"
    fun shareRoutingTitle(isRu: Boolean) = if (isRu) "Поделиться правилами" else "Share routing rules"
    fun shareRoutingDesc(isRu: Boolean) = if (isRu) "Отправьте разработчикам свои изменения в списках «Напрямую». Мы проверим их вручную и полезные добавим в общий набор региона. У других пользователей само ничего не поменяется." else "Send your changes to the Direct lists to the developers. We review them by hand and add the useful ones to the region's shared set. Nothing changes for other users on its own."
    fun shareRoutingRegion(isRu: Boolean) = if (isRu) "Регион" else "Region"
    /**
     * Region and version are inserted as given, with a "v" before the version. For example, region
     * "Test" and version 3 give "Compared with the Test set v3: only the differences are sent."
     */
    fun shareRoutingDiffBase(isRu: Boolean, region: String, version: Int) =
        if (isRu) "Сравнение с набором «$region» v$version: отправятся только отличия." else "Compared with the $region set v$version: only the differences are sent."
    /**
     * The text describes sending the rules in full when the region has no shared set. Only the
     * region name is inserted here; no version is shown.
     */
    fun shareRoutingFullBase(isRu: Boolean, region: String) =
        if (isRu) "Для региона «$region» общего набора пока нет: ваши правила отправятся целиком, отдельным набором." else "$region has no shared set yet: your rules are sent in full, as a separate set."
    fun shareRoutingNoChanges(isRu: Boolean) = if (isRu) "Ваши списки совпадают с набором — отправлять нечего." else "Your lists match the set — there is nothing to send."
    fun shareRoutingNoOwnRules(isRu: Boolean) = if (isRu) "В списках нет ваших правил — отправлять нечего." else "Your lists have no rules of your own — there is nothing to send."
    /**
     * This and the next three counters put the count in parentheses. A zero count still produces a
     * full line, so hiding empty sections is up to the caller.
     */
    fun shareRoutingAppsAdded(isRu: Boolean, count: Int) = if (isRu) "Приложения напрямую — добавлены ($count)" else "Direct apps added ($count)"
    fun shareRoutingAppsRemoved(isRu: Boolean, count: Int) = if (isRu) "Приложения — убраны из набора ($count)" else "Apps removed from the set ($count)"
    fun shareRoutingRoutesAdded(isRu: Boolean, count: Int) = if (isRu) "Адреса напрямую — добавлены ($count)" else "Direct addresses added ($count)"
    fun shareRoutingRoutesRemoved(isRu: Boolean, count: Int) = if (isRu) "Адреса — убраны из набора ($count)" else "Addresses removed from the set ($count)"
    /**
     * Ends with a colon, so the text expects a list of the skipped entries right after it.
     */
    fun shareRoutingSkipped(isRu: Boolean, count: Int) = if (isRu) "Не отправятся, это не правило маршрутизации ($count):" else "Not sent, not a routing rule ($count):"
    /**
     * The same max appears twice. For example, max 200 gives "A list has more than 200 entries —
     * only the first 200 are sent."
     */
    fun shareRoutingTruncated(isRu: Boolean, max: Int) = if (isRu) "В списке больше $max записей — отправятся первые $max." else "A list has more than $max entries — only the first $max are sent."
    fun shareRoutingSentData(isRu: Boolean) = if (isRu) "Что отправится" else "What is sent"
    fun shareRoutingSentRules(isRu: Boolean) = if (isRu) "Регион и правила выше" else "The region and the rules above"
    /**
     * Platform and version are inserted unchanged, and the app name is written literally rather
     * than read from appName.
     */
    fun shareRoutingSentApp(isRu: Boolean, platform: String, version: String) =
        if (isRu) "Платформа: $platform, версия Ximera: $version" else "Platform: $platform, Ximera version: $version"
    /**
     * A null set switches the tail to "no set" or "без набора". Otherwise the set value follows
     * the word "set" or "набор". For example, format 2 with set "a" gives "Suggestion format v2,
     * set a".
     */
    fun shareRoutingSentFormat(isRu: Boolean, format: Int, set: String?) =
        if (isRu) "Формат предложения v$format, ${if (set != null) "набор $set" else "без набора"}" else "Suggestion format v$format, ${if (set != null) "set $set" else "no set"}"
    fun shareRoutingNotSent(isRu: Boolean) = if (isRu) "Не отправляются: токен, HWID, контакты, логи и история посещений." else "Not sent: token, HWID, contacts, logs or browsing history."
    fun shareRoutingSendBtn(isRu: Boolean) = if (isRu) "Отправить" else "Send"
    fun shareRoutingCancel(isRu: Boolean) = if (isRu) "Отмена" else "Cancel"
    fun shareRoutingSending(isRu: Boolean) = if (isRu) "Отправка…" else "Sending…"
    /**
     * Unlike bugReportSuccess, the ID here is non-null and the literal "ok" gets no special case.
     */
    fun shareRoutingSuccess(isRu: Boolean, reportId: String): String {
        val base = if (isRu) "Спасибо! Предложение отправлено разработчикам." else "Thank you! Your suggestion was sent to the developers."
        // The ID is trimmed and then cut to eight characters, and only then checked for emptiness.
        // A blank ID gives the base sentence alone. Spaces inside are kept, so " ab cd " shows as
        // "ab cd".
        val id = reportId.trim().take(8)
        return when {
            id.isEmpty() -> base
            isRu -> "$base Номер: $id"
            else -> "$base ID: $id"
        }
    }
    /**
     * The message is inserted raw after the colon, so whatever text the caller passes, including
     * technical detail, reaches the user as is.
     */
    fun shareRoutingError(isRu: Boolean, message: String) = if (isRu) "Не удалось отправить: $message" else "Could not send: $message"

    // Sidebar & Settings fields
    fun settingsSection(isRu: Boolean) = if (isRu) "Параметры" else "Settings"
    fun inboxTitle(isRu: Boolean) = if (isRu) "Уведомления" else "Inbox"
    fun inboxEmpty(isRu: Boolean) = if (isRu) "Пока нет уведомлений" else "No notifications yet"
    fun inboxMarkAll(isRu: Boolean) = if (isRu) "Прочитать все" else "Mark all read"
    /**
     * Takes no language flag because the output is digits. Values above 9 collapse to "9+", so 10
     * and 250 both give "9+", while 9 gives "9". Zero gives "0" and negative numbers print as is,
     * so hiding the badge is left to the caller.
     */
    fun inboxUnreadBadge(count: Int) = if (count > 9) "9+" else count.toString()

    // Вкладка «Устройства» в Settings: список устройств, активных на
    // текущем токене.
    fun devicesTitle(isRu: Boolean) = if (isRu) "Устройства" else "Devices"
    fun devicesSubtitle(isRu: Boolean) = if (isRu) "Где используется этот токен" else "Where this token is used"
    fun devicesEmpty(isRu: Boolean) = if (isRu) "Пока нет устройств. Они появятся после входа с этим токеном." else "No devices yet. They appear after signing in with this token."
    fun devicesLoadError(isRu: Boolean) = if (isRu) "Не удалось загрузить список устройств" else "Could not load the device list"
    fun devicesThisDevice(isRu: Boolean) = if (isRu) "Это устройство" else "This device"
    fun devicesOnline(isRu: Boolean) = if (isRu) "онлайн" else "online"
    fun devicesOffline(isRu: Boolean) = if (isRu) "оффлайн" else "offline"
    /**
     * Returns the same pair as devicesEditNote. The two can be edited independently.
     */
    fun devicesNoteLabel(isRu: Boolean) = if (isRu) "Заметка" else "Note"
    fun devicesNoteHint(isRu: Boolean) = if (isRu) "Телефон, ноутбук…" else "Phone, laptop…"
    fun devicesNoteSave(isRu: Boolean) = if (isRu) "Сохранить заметку" else "Save note"
    // whenLabel — уже отформатированная строка (например, "2 мин. назад").
    fun devicesLastSeen(isRu: Boolean, whenLabel: String) = if (isRu) "Был в сети: $whenLabel" else "Last seen: $whenLabel"
    /**
     * The location is inserted unchanged after the word "Node" or "Нода".
     */
    fun devicesNode(isRu: Boolean, location: String) = if (isRu) "Нода: $location" else "Node: $location"
    /**
     * Lower-case in both languages, unlike most labels here.
     */
    fun devicesNoNote(isRu: Boolean) = if (isRu) "без заметки" else "no note"
    fun devicesEditNote(isRu: Boolean) = if (isRu) "Заметка" else "Note"
    fun devicesRetry(isRu: Boolean) = if (isRu) "Повторить" else "Retry"
    fun toolsSection(isRu: Boolean) = if (isRu) "Инструменты" else "Tools"
    fun aboutSection(isRu: Boolean) = if (isRu) "О приложении" else "About"
    fun versionLabel(isRu: Boolean) = if (isRu) "Версия" else "Version"

    // Traffic + actions in Settings
    fun trafficSection(isRu: Boolean) = if (isRu) "Трафик" else "Traffic"
    fun trafficUsed(isRu: Boolean) = if (isRu) "Использовано" else "Used"
    fun trafficRemaining(isRu: Boolean) = if (isRu) "Осталось" else "Remaining"
    fun trafficLimit(isRu: Boolean) = if (isRu) "Лимит" else "Limit"
    fun trafficUnlimited(isRu: Boolean) = if (isRu) "Безлимит" else "Unlimited"
    fun trafficSession(isRu: Boolean) = if (isRu) "Сессия" else "Session"
    fun trafficUnknown(isRu: Boolean) = if (isRu) "Нет данных" else "No data"
    fun backAction(isRu: Boolean) = if (isRu) "Назад" else "Back"
    fun openLog(isRu: Boolean) = if (isRu) "Открыть журнал" else "Open Log"
    fun themeLabel(isRu: Boolean) = if (isRu) "Тема оформления" else "App Theme"
    fun themeDark(isRu: Boolean) = if (isRu) "Тёмная" else "Dark"
    fun themeLight(isRu: Boolean) = if (isRu) "Светлая" else "Light"
    fun themeSystem(isRu: Boolean) = if (isRu) "Системная" else "System"
    fun stealthModeDesc(isRu: Boolean) = if (isRu) "Трафик маскируется под обычный HTTPS, затрудняя обнаружение VPN." else "Obfuscates traffic to look like regular HTTPS, making VPN detection harder."
    fun relayModeDesc(isRu: Boolean) = if (isRu) "L4-релей (TCP :443). Без релея — прямой UDP (часто блокируется)." else "L4 relay (TCP :443). Without relay, direct UDP is used (often blocked)."
    fun smartRoutingDesc(isRu: Boolean) = if (isRu) "Позволяет выбрать приложения и сайты, которые будут работать без VPN. Приложения с пометкой «возможно проверяет VPN» в «Напрямую» сами не ставятся." else "Allows selecting apps and websites that will bypass the VPN connection. Apps marked “May check VPN” are not switched to Direct automatically."
    fun useFragmentationDesc(isRu: Boolean) = if (isRu) "Разбивает пакеты на части для обхода глубокого анализа трафика (DPI)." else "Splits packets into fragments to bypass Deep Packet Inspection (DPI)."
    fun preferredIpTypeDesc(isRu: Boolean) = if (isRu) "Выбор протокола IP для подключения к серверам." else "Select the IP protocol version for connecting to servers."
    fun themeDesc(isRu: Boolean) = if (isRu) "Выберите визуальный стиль интерфейса приложения." else "Select the visual style for the application interface."
    fun customDnsLabel(isRu: Boolean) = if (isRu) "Свой DNS" else "Custom DNS"
    fun customDnsPlaceholder(isRu: Boolean) = if (isRu) "Напр. 1.1.1.1" else "e.g. 1.1.1.1"
    fun qsTileLabel(isRu: Boolean) = if (isRu) "Плитка в шторке" else "Quick Settings Tile"
    fun qsTileDesc(isRu: Boolean) = if (isRu) "Показывать кнопку быстрого доступа в панели уведомлений." else "Show a quick access button in the notification panel."
    /**
     * The day count is part of the literal. A different range needs new text here, and the same
     * applies to trafficHistoryTwoWeeks, trafficHistoryWeek and trafficHistoryMonth.
     */
    fun trafficLast7Days(isRu: Boolean) = if (isRu) "Последние 7 дней" else "Last 7 days"
    fun trafficHistoryTwoWeeks(isRu: Boolean) = if (isRu) "14 дней" else "14 days"
    fun liveSpeedTitle(isRu: Boolean) = if (isRu) "Скорость в сети" else "Live Speed"
    fun speedTestShort(isRu: Boolean) = if (isRu) "Тест скорости" else "Speed Test"
    /**
     * The Russian text matches trafficSession, while the English texts differ ("Duration" and
     * "Session").
     */
    fun connectionDuration(isRu: Boolean) = if (isRu) "Сессия" else "Duration"
    fun quickActionsSection(isRu: Boolean) = if (isRu) "Быстрые действия" else "Quick Actions"
    fun useFragmentation(isRu: Boolean) = if (isRu) "Использовать фрагментирование" else "Use Fragmentation"
    fun preferredIpType(isRu: Boolean) = if (isRu) "Предпочтительный тип IP" else "Preferred IP Type"
    fun ipTypeAuto(isRu: Boolean) = if (isRu) "Авто" else "Auto"
    /**
     * Ignores isRu; the parameter keeps the signature the same as the other labels. ipTypeIpv6
     * below does the same.
     */
    fun ipTypeIpv4(isRu: Boolean) = "IPv4"
    fun ipTypeIpv6(isRu: Boolean) = "IPv6"
    // Секции Settings.
    fun connectionSettingsSection(isRu: Boolean) = if (isRu) "Соединение" else "Connection"
    fun protectionSection(isRu: Boolean) = if (isRu) "Защита" else "Protection"
    // Kill Switch: полноценная блокировка только на Android; на остальных
    // платформах — подсказка.
    fun killSwitch(isRu: Boolean) = if (isRu) "Kill Switch" else "Kill Switch"
    fun killSwitchDesc(isRu: Boolean) = if (isRu) "Блокирует интернет при обрыве VPN, чтобы не утекал реальный IP." else "Blocks internet if the VPN drops, preventing real IP leaks."
    fun killSwitchHelpTitle(isRu: Boolean) = if (isRu) "Полная защита на Android" else "Full protection on Android"
    /**
     * The body describes a fixed order: connect first, then open the system VPN settings. The
     * alwaysOnVpnConnectFirst label below describes the same order.
     */
    fun killSwitchHelpBody(isRu: Boolean) = if (isRu)
        "В приложении включён блокирующий режим туннеля. Android показывает Ximera в списке VPN только после первого подключения. Сначала подключимся, затем откроются системные настройки — включите «VPN всегда включён» и «Блокировать соединения без VPN»."
    else
        "In-app blocking is enabled for the tunnel. Android lists Ximera only after the first VPN connection. We will connect first, then open system VPN settings so you can enable Always-on VPN and Block connections without VPN."
    fun killSwitchOpenSettings(isRu: Boolean) = if (isRu) "Открыть настройки VPN" else "Open VPN settings"
    fun killSwitchHomeOn(isRu: Boolean) = if (isRu) "Kill Switch включён" else "Kill Switch is on"
    fun killSwitchHomeBlocking(isRu: Boolean) = if (isRu) "Kill Switch включён — интернет без VPN заблокирован" else "Kill Switch is on — internet is blocked without VPN"
    fun killSwitchUnblock(isRu: Boolean) = if (isRu) "Разблокировать" else "Unblock"
    fun autoConnect(isRu: Boolean) = if (isRu) "Авто-подключение" else "Auto-connect"
    fun autoConnectDesc(isRu: Boolean) = if (isRu) "Подключать VPN при запуске приложения." else "Connect VPN when the app starts."
    fun autoConnectOnBoot(isRu: Boolean) = if (isRu) "При загрузке устройства" else "On device boot"
    /**
     * Tells the user that starting on boot alone does not keep the tunnel running. It points to
     * the Always-on setting described by alwaysOnVpn.
     */
    fun autoConnectOnBootDesc(isRu: Boolean) = if (isRu)
        "Поднимать VPN после перезагрузки. Чтобы туннель жил в фоне, включите ещё «VPN всегда включён» в системе."
    else
        "Start VPN after reboot. To keep it alive in the background, also enable Always-on VPN in system settings."
    fun alwaysOnVpn(isRu: Boolean) = if (isRu) "VPN всегда включён" else "Always-on VPN"
    /**
     * Explains why the user must connect before enabling Always-on: the app name appears in the
     * system list only after a first connection.
     */
    fun alwaysOnVpnDesc(isRu: Boolean) = if (isRu)
        "Системная служба Android. Сначала подключите VPN — иначе Ximera не появится в списке, и нельзя включить «всегда включён»."
    else
        "Android system service. Connect VPN first — otherwise Ximera will not appear in the list, and Always-on cannot be enabled."
    fun alwaysOnVpnHelpTitle(isRu: Boolean) = if (isRu) "Фон на Android" else "Background on Android"
    fun alwaysOnVpnHelpBody(isRu: Boolean) = if (isRu)
        "Android показывает Ximera в настройках VPN только после первого соединения. Сначала подключимся, затем откроется меню — выберите Ximera и включите «VPN всегда включён» и «Блокировать соединения без VPN». На некоторых телефонах также нужно исключение из оптимизации батареи."
    else
        "Android lists Ximera in VPN settings only after the first connection. We will connect first, then open the menu so you can choose Ximera and enable Always-on VPN and Block connections without VPN. On some phones also exempt the app from battery optimization."
    fun alwaysOnVpnConnectFirst(isRu: Boolean) = if (isRu) "Подключить и открыть настройки" else "Connect and open settings"
    fun alwaysOnVpnConnecting(isRu: Boolean) = if (isRu) "Подключение…" else "Connecting…"

    // Windows: запуск VPN фоновой службой при входе в Windows.
    fun windowsBackgroundService(isRu: Boolean) = if (isRu) "Служба Windows" else "Windows service"
    /**
     * Describes both start at sign-in and hide-to-tray on close. The tray menu labels come from
     * trayShow and trayQuit.
     */
    fun windowsBackgroundServiceDesc(isRu: Boolean) = if (isRu)
        "Запускать VPN в фоне при входе в Windows. Крестик скрывает окно в трей, туннель не разрывается."
    else
        "Start the VPN in the background at Windows sign-in. Closing the window hides to the tray; the tunnel stays up."

    fun reportsSection(isRu: Boolean) = if (isRu) "Отчёты" else "Reports"
    fun autoSendCrashReports(isRu: Boolean) = if (isRu) "Автоотправка отчетов при сбоях подключения" else "Auto-send reports on connection failures"
    /**
     * The text promises the session log up to the failure and a few seconds after it. No duration
     * is set in this function.
     */
    fun autoSendCrashReportsDesc(isRu: Boolean) = if (isRu) "При ошибке подключения журнал сессии (всё до сбоя и несколько секунд после) отправится разработчикам." else "On a connection failure, send the session log (everything before the failure and a few seconds after) to the developers."
    fun customDns(isRu: Boolean) = if (isRu) "DNS-серверы" else "DNS servers"
    /**
     * The default DNS address is part of both literals; nothing here reads it from a setting.
     */
    fun customDnsDesc(isRu: Boolean) = if (isRu) "DNS внутри VPN вместо стандартного 8.8.8.8." else "DNS used inside the VPN instead of the default 8.8.8.8."
    fun dohLabel(isRu: Boolean) = if (isRu) "DNS через HTTPS" else "DNS over HTTPS"
    fun dohDesc(isRu: Boolean) = if (isRu) "Вкл — DNS через HTTPS внутри туннеля. Выкл — DNS по TCP/53 через туннель. UDP/53 на NL/PL режется, без TCP сайты не откроются." else "On — DNS over HTTPS inside the tunnel. Off — DNS over TCP/53 inside the tunnel. UDP/53 is dropped on NL/PL, so sites need TCP DNS."
    /**
     * The hint asks for a comma-separated list. Parsing that list is not done in this object.
     */
    fun customDnsHint(isRu: Boolean) = if (isRu) "Свой DNS (через запятую)" else "Custom DNS (comma-separated)"
    /**
     * The four preset functions return fixed names regardless of isRu.
     */
    fun dnsPresetGoogle(isRu: Boolean) = "Google"
    fun dnsPresetCloudflare(isRu: Boolean) = "Cloudflare"
    fun dnsPresetAdGuard(isRu: Boolean) = "AdGuard"
    fun dnsPresetQuad9(isRu: Boolean) = "Quad9"
    fun searchServersHint(isRu: Boolean) = if (isRu) "Поиск по стране или адресу…" else "Search by country or address…"
    fun noServersFound(isRu: Boolean) = if (isRu) "Серверы не найдены" else "No servers found"
    /**
     * The English text contains a non-breaking hyphen in "IPv4-only", and the Russian text has one
     * in "из‑за". Replacing it with a plain hyphen changes how the line may wrap.
     */
    fun preferredIpStealthHint(isRu: Boolean) = if (isRu)
        "В режиме маскировки доступен только IPv4 (IPv6 отключён из‑за DPI)."
    else
        "Stealth mode is IPv4-only (IPv6 disabled due to DPI)."
    fun batteryOptimization(isRu: Boolean) = if (isRu) "Исключение из оптимизации батареи" else "Battery optimization exemption"
    fun batteryOptimizationDesc(isRu: Boolean) = if (isRu) "Разрешите работу в фоне, чтобы Android не останавливал VPN-службу." else "Allow unrestricted background work so Android does not kill the VPN service."
    fun batteryOptimizationGranted(isRu: Boolean) = if (isRu) "Уже разрешено" else "Already allowed"
    fun batteryPromptTitle(isRu: Boolean) = if (isRu) "Работа в фоне" else "Background activity"
    fun batteryPromptBody(isRu: Boolean) = if (isRu) "Android может останавливать VPN в режиме экономии энергии. Разрешите приложению работать без ограничений батареи." else "Android may stop the VPN under battery saver. Allow the app to run without battery restrictions."
    fun batteryPromptAllow(isRu: Boolean) = if (isRu) "Разрешить" else "Allow"
    fun batteryPromptLater(isRu: Boolean) = if (isRu) "Позже" else "Later"
    fun trafficHistoryTitle(isRu: Boolean) = if (isRu) "История трафика" else "Traffic history"
    fun trafficHistoryWeek(isRu: Boolean) = if (isRu) "7 дней" else "7 days"
    fun trafficHistoryMonth(isRu: Boolean) = if (isRu) "30 дней" else "30 days"
    fun trafficPeriodTotal(isRu: Boolean) = if (isRu) "За период" else "Period total"
    /**
     * This is the longer title. speedTestShort returns a shorter label in English ("Speed Test")
     * and a different Russian wording.
     */
    fun speedTest(isRu: Boolean) = if (isRu) "Проверка скорости" else "Speed test"
    fun speedTestDesc(isRu: Boolean) = if (isRu) "Измеряет реальную пропускную способность через текущее соединение." else "Measures real throughput over the current connection."
    fun speedTestDownload(isRu: Boolean) = if (isRu) "Загрузка" else "Download"
    fun speedTestUpload(isRu: Boolean) = if (isRu) "Отдача" else "Upload"
    /**
     * Returns the same pair as latencyLabel, kept as a separate function.
     */
    fun speedTestLatency(isRu: Boolean) = if (isRu) "Задержка" else "Latency"
    fun speedTestRunning(isRu: Boolean) = if (isRu) "Идёт измерение…" else "Measuring…"
    /**
     * This and the next two texts name the test phases in the order latency, download, upload.
     * Each ends in an ellipsis.
     */
    fun speedTestPing(isRu: Boolean) = if (isRu) "Измерение задержки…" else "Testing latency…"
    fun speedTestTestingDownload(isRu: Boolean) = if (isRu) "Тест скорости загрузки…" else "Testing download speed…"
    fun speedTestTestingUpload(isRu: Boolean) = if (isRu) "Тест скорости отдачи…" else "Testing upload speed…"
    fun speedTestStart(isRu: Boolean) = if (isRu) "Запустить" else "Start"
    /**
     * The counterpart to the Android texts above: on other platforms the setting only shows this
     * hint.
     */
    fun killSwitchDesktopHint(isRu: Boolean) = if (isRu)
        "Kill Switch доступен на Android (системный VPN-туннель)."
    else
        "Kill Switch is available on Android (system VPN tunnel)."

    // Diagnostics checks
    fun diagCpTitle(isRu: Boolean) = if (isRu) "Связь с узлами управления" else "Control Plane Reachability"
    fun diagCpDesc(isRu: Boolean) = if (isRu) "Проверка подключения к нашим центральным узлам." else "Checking connection to our central nodes."
    fun diagCpError(isRu: Boolean) = if (isRu) "Наша инфраструктура может быть заблокирована или у вас нет интернета. Попробуйте мобильную сеть или другой Wi-Fi." else "Our infrastructure might be blocked or your internet is down. Try switching to mobile data or another Wi-Fi."
    fun diagAuthTitle(isRu: Boolean) = if (isRu) "Проверка авторизации" else "Server Authentication"
    fun diagAuthDesc(isRu: Boolean) = if (isRu) "Проверка вашего токена доступа." else "Verifying your access token."
    fun diagAuthError(isRu: Boolean) = if (isRu) "Токен может быть просрочен или введен неверно. Попробуйте перезайти в аккаунт." else "Your token might have expired or was typed incorrectly. Try logging out and in again."
    fun diagDpTitle(isRu: Boolean) = if (isRu) "Связь с сервером данных" else "Data Plane TCP Reachability"
    fun diagDpDesc(isRu: Boolean) = if (isRu) "Тестирование прямого соединения с выбранным сервером." else "Testing connection to the selected server."
    fun diagDpError(isRu: Boolean) = if (isRu) "Соединение с этим конкретным сервером заблокировано. Попробуйте выбрать другую локацию." else "The connection to this specific server is blocked. Try selecting a different location."
}
