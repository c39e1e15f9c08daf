package world.invibe.ximera.shared.net.tun

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Обеспечение прав администратора на Windows для **системного** TUN-режима.
 *
 * [requestIfNeeded] проверяет текущий процесс и, если он не elevated,
 * перезапускает его самого через `ShellExecute("runas")` (окно UAC),
 * пробрасывая служебный флаг [FLAG_ELEVATED], чтобы повторный запуск
 * не зациклился.
 *
 * На не-Windows всё no-op.
 */
object WindowsElevation {

    /** Исход [requestIfNeeded]. */
    enum class Result {
        /** Не Windows — поднимать повышенные права не нужно. */
        NotWindows,

        /** Процесс уже elevated (или это наш же перезапущенный дочерний). */
        AlreadyPrivileged,

        /** UAC принят, перезапущена elevated-копия. */
        Relaunched,

        /** Пользователь отклонил UAC. */
        Declined,

        /** Не удалось перезапустить (другая ошибка). */
        Failed
    }

    /** Служебный флаг перезапущенной elevated-копии (защита от повторного прыжка). */
    const val FLAG_ELEVATED = "--ximera-elevated"

    /** `ERROR_CANCELLED`: пользователь нажал «Нет» в окне UAC. */
    const val ERROR_CANCELLED = 1223

    fun isWindows(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /**
     * Elevated ли текущий процесс. Читает токен процесса и спрашивает
     * `TokenElevation`. На не-Windows и при любой ошибке — false.
     */
    fun isCurrentProcessElevated(): Boolean {
        if (!isWindows()) return false
        return try {
            val token = WinNT.HANDLEByReference()
            val ok = Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(),
                WinNT.TOKEN_QUERY,
                token
            )
            if (!ok) return false
            try {
                val elevation = WinNT.TOKEN_ELEVATION()
                val needed = IntByReference()
                val got = Advapi32.INSTANCE.GetTokenInformation(
                    token.value,
                    WinNT.TOKEN_INFORMATION_CLASS.TokenElevation,
                    elevation,
                    elevation.size(),
                    needed
                )
                if (!got) false else {
                    // JNA fills native memory only, so read() must copy it into the fields before
                    // TokenIsElevated is checked.
                    elevation.read()
                    elevation.TokenIsElevated != 0
                }
            } finally {
                // Runs only after OpenProcessToken succeeded, and closes the handle even if the
                // query throws.
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Если процесс на Windows не elevated — поднимает окно UAC
     * (`ShellExecute "runas"`) и перезапускает приложение с повышенными правами.
     *
     * Перед запуском ставит `pendingElevatedConnect` в [VpnStateHolder] и снимает
     * его, если перезапуск не состоялся.
     */
    fun requestIfNeeded(): Result {
        if (!isWindows()) return Result.NotWindows
        if (isCurrentProcessElevated()) return Result.AlreadyPrivileged

        val argv = ProcessHandle.current().info().arguments().orElse(emptyArray())
        // The flag means this is already the relaunched copy, so even a non-elevated token counts
        // as privileged here to stop a second UAC loop.
        if (argv.any { it == FLAG_ELEVATED }) return Result.AlreadyPrivileged

        ConnectionLog.i("Для системного TUN нужны права администратора — запрос UAC")
        val spec = currentRelaunchSpec(extraFlags = extraElevationFlags(argv))
        if (spec == null) {
            ConnectionLog.w("Не удалось собрать команду перезапуска с повышением прав")
            return Result.Failed
        }
        // Set before the launch so the elevated copy can see it; it is cleared below when the
        // launch does not happen.
        VpnStateHolder.setPendingElevatedConnect(true)
        val launched = shellExecuteRunas(spec)
        if (launched) {
            ConnectionLog.i("UAC принят — перезапуск Ximera с правами администратора")
            return Result.Relaunched
        }

        VpnStateHolder.setPendingElevatedConnect(false)  // перезапуск не состоялся — флаг снимаем
        // Read the error right after ShellExecuteEx fails: any Win32 call placed in between would
        // overwrite the thread's last-error code.
        val err = Kernel32.INSTANCE.GetLastError()
        if (err == ERROR_CANCELLED) {
            ConnectionLog.w(
                "Повышение прав отклонено. Браузер идёт через SOCKS, Tabby/IDE — мимо VPN."
            )
            return Result.Declined
        }
        ConnectionLog.w("Не удалось запросить UAC (win32=$err). Остаётся только SOCKS-прокси.")
        return Result.Failed
    }

    /**
     * Какие флаги пробросить в elevated-копию: всегда [FLAG_ELEVATED]
     * (анти-цикл), дополнительно фоновый флаг, если он был у текущего процесса.
     */
    fun extraElevationFlags(argv: Array<String>): List<String> = buildList {
        add(FLAG_ELEVATED)
        // Only the background flag is carried over. Other arguments reach the copy only through
        // sun.java.command on the java path.
        if (argv.any { it == WindowsBackgroundService.FLAG_BACKGROUND }) add(WindowsBackgroundService.FLAG_BACKGROUND)
    }

    /**
     * Перезапустить текущую entry-point через `ShellExecute "runas"` с повышением
     * прав. Возвращает true, если запрос ушёл, false — если команду собрать не
     * удалось или запуск не удался.
     */
    fun launchElevated(
        extraFlags: List<String>,
        hide: Boolean = false,
    ): Boolean {
        val spec = currentRelaunchSpec(extraFlags) ?: return false
        return shellExecuteRunas(spec, hide = hide)
    }

    /** Исполняемый файл, параметры и рабочий каталог для `runas`. */
    data class RelaunchSpec(val file: String, val parameters: String, val directory: String)

    /**
     * Командная строка для перезапуска текущей entry-point с элевацией,
     * собранная из свойств текущего процесса (см. [buildRelaunchSpec]).
     */
    fun currentRelaunchSpec(extraFlags: List<String> = listOf(FLAG_ELEVATED)): RelaunchSpec? =
        buildRelaunchSpec(
            processCommand = ProcessHandle.current().info().command().orElse(null),
            javaHome = System.getProperty("java.home") ?: "",
            classPath = System.getProperty("java.class.path"),
            sunJavaCommand = System.getProperty("sun.java.command"),
            vmArgs = try {
                /**
                 * If the VM arguments can't be read, the copy is started without them.
                 */
                ManagementFactory.getRuntimeMXBean().inputArguments ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            },
            extraFlags = extraFlags,
            userDir = (System.getProperty("user.dir") ?: "").ifBlank { "." },
        )

    /**
     * Собрать exe/параметры/рабочий каталог для `runas`. Два случая:
     *  • запущены как `Ximera.exe` → перезапускаем сам EXE только с нашими флагами;
     *  • иначе → `java` + VM-аргументы + classpath + entry-point (или `-jar` + jar) + наши флаги.
     */
    fun buildRelaunchSpec(
        processCommand: String?,
        javaHome: String,
        classPath: String?,
        sunJavaCommand: String?,
        vmArgs: List<String>,
        extraFlags: List<String>,
        userDir: String,
    ): RelaunchSpec? {
        // The process's own command is tried first, then bin/java.exe under java.home; with
        // neither, no relaunch is possible and null is returned.
        val cmd = processCommand?.takeIf { it.isNotBlank() }
            ?: File(javaHome, "bin/java.exe").takeIf { it.isFile }?.absolutePath
            ?: return null
        // Не удваивать флаг, уже присутствующий в sun.java.command.
        val extras = extraFlags.filter { flag -> sunJavaCommand?.split(' ')?.contains(flag) != true }
        // The name is compared case-insensitively, so "ximera.exe" also takes the EXE branch and
        // gets only the extra flags.
        if (File(cmd).name.equals("Ximera.exe", ignoreCase = true)) {
            // Перезапускаем сам EXE без java/-cp; только наши флаги.
            return RelaunchSpec(cmd, extras.joinToString(" ") { quoteArg(it) }, File(cmd).parent ?: userDir)
        }
        // These two properties are dropped because the classpath is passed as -cp and the entry
        // point comes from sunParts.
        val vm = vmArgs.filterNot { it.startsWith("-Djava.class.path") || it.startsWith("-Dsun.java.command") }
        val cp = classPath?.takeIf { it.isNotBlank() }
        // With an empty or blank sun.java.command, the relaunch falls back to this fixed main
        // class.
        val sunParts = tokenize(sunJavaCommand).ifEmpty { listOf("world.invibe.ximera.MainKt") }
        val params = buildList {
            addAll(vm)
            // Started with -jar, sun.java.command begins with the jar, which -jar runs again.
            if (sunParts.first().endsWith(".jar", ignoreCase = true)) add("-jar") else if (cp != null) { add("-cp"); add(cp) }
            addAll(sunParts)
            addAll(extras)
        }
        return RelaunchSpec(cmd, params.joinToString(" ") { quoteArg(it) }, userDir)
    }

    /** Заключает аргумент в кавычки, если в нём есть пробельные/управляющие символы или кавычки. */
    fun quoteArg(arg: String): String =
        if (arg.isEmpty()) "\"\"" else if (arg.any { it.code <= 0x20 || it == '"' }) {
            "\"" + arg.replace("\"", "\\\"") + "\""
        } else {
            // Examples: empty gives "", `a b` gives "a b", and say "hi" gives "say \"hi\"" as a
            // single quoted argument.
            arg
        }

    /** Разбить `sun.java.command` по пробелам, с учётом кавычек — как один аргумент. */
    internal fun tokenize(command: String?): List<String> {
        if (command.isNullOrBlank()) return emptyList()
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQuotes = false
        // Quote characters are removed, not kept: `Main "a b" c` gives [Main, a b, c]. Only a
        // plain space splits, and a tab does not.
        for (ch in command.trim()) {
            when {
                ch == '"' -> inQuotes = !inQuotes
                // Runs of spaces yield no empty tokens, and neither does an empty "" pair.
                ch == ' ' && !inQuotes -> { if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() } }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** `ShellExecuteEx("runas", cmd, parameters, directory)`. true — запрос ушёл, false — UAC-отказ/ошибка. */
    private fun shellExecuteRunas(spec: RelaunchSpec, hide: Boolean = false): Boolean = try {
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            lpVerb = "runas"                 // вызывает окно UAC
            lpFile = spec.file
            lpParameters = spec.parameters
            lpDirectory = spec.directory
            nShow = if (hide) WinUser.SW_HIDE else WinUser.SW_SHOWNORMAL
        }
        // ShellExecuteEx requires cbSize to equal the structure size.
        info.cbSize = info.size()
        Shell32.INSTANCE.ShellExecuteEx(info)
    } catch (e: Exception) {
        ConnectionLog.w("ShellExecuteEx(runas) failed: ${e.message}")
        false
    }
}
