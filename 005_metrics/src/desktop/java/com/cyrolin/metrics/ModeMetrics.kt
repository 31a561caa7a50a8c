package com.cyrolin.metrics

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Mode Desktop SDK (JVM / Swing) entry point.
 */
object ModeMetrics : ModeFacade() {

    /**
     * Creates and loads the client. Returns null (silent no-op) when the client fails to load.
     * @param appId your app's reverse-DNS bundle id (e.g. "com.example.app")
     */
    fun setup(
        appId: String,
        key: String,
        options: ModeOptions,
    ): ModeClient? {
        // Repeat calls return the existing client and ignore the new arguments, so options can't
        // be changed without shutdown() first.
        if (client != null) return client
        val platform = DesktopPlatform(appId, options)
        val c = ModeClient(
            key = key,
            options = options,
            platform = platform,
            storage = options.storage ?: PreferencesStorage(appId),
            transport = options.transport ?: platformTransport(),
        )
        // A client that failed to load is never stored, so facade calls stay no-ops and setup()
        // can be retried.
        if (!c.loaded) return null
        client = c

        // collectors: exceptions, console
        if (c.autocaptureOn("exceptions")) installUncaughtHandler(c)
        if (c.consoleOn()) installConsoleCapture(c)

        if (c.detectInstall()) c.appInstalled()
        c.appForeground()

        // Fire the quit event and flush on JVM shutdown. Window close
        // alone fires no JVM shutdown hook, so trackWindow on each top frame too.
        val hook = Thread({ quit(c, 2000) }, "mode-metrics-quit")
        try {
            Runtime.getRuntime().addShutdownHook(hook)
            // drop the hook on manual shutdown so it doesn't run a second time at exit
            c.onShutdown { runCatching { Runtime.getRuntime().removeShutdownHook(hook) } }
        } catch (_: Throwable) { /* already shutting down */ }
        return c
    }

    /** Fire app_quit + flush, blocking only up to [timeoutMs]. Call from a
     *  WindowAdapter.windowClosing. No-op before [setup]. */
    fun quit(timeoutMs: Long = 2000) {
        val c = client ?: return
        quit(c, timeoutMs)
    }

    private fun quit(c: ModeClient, timeoutMs: Long) {
        // Window close and the shutdown hook can both reach here, and this flag keeps app_quit to
        // one send.
        synchronized(c) {
            if (c.quitting) return
            c.quitting = true
        }
        c.appQuitEvent()
        flushBlocking(c, timeoutMs)
    }

    /** Blocking flush capped at [timeoutMs], for the quit path. */
    fun flushBlocking(timeoutMs: Long = 2000) { val c = client ?: return; flushBlocking(c, timeoutMs) }
    private fun flushBlocking(c: ModeClient, timeoutMs: Long) {
        // A timeout yields null rather than throwing, and other errors are swallowed, so the quit
        // path never blocks past timeoutMs or throws.
        try { runBlocking { withTimeoutOrNull(timeoutMs) { c.flushNow() } } } catch (_: Throwable) {}
    }

    /** Attach to a top-level window to derive app_lifecycle window_open /
     *  window_focused / window_blurred / window_close. windowId defaults to the window's
     *  name or class simple name. */
    fun trackWindow(window: java.awt.Window, windowId: String = window.name ?: window.javaClass.simpleName) {
        fun title(): String? =
            (window as? java.awt.Frame)?.title ?: (window as? java.awt.Dialog)?.title
        val l = object : java.awt.event.WindowAdapter() {
            override fun windowOpened(e: java.awt.event.WindowEvent) { client?.windowOpened(windowId, title()) }
            override fun windowClosed(e: java.awt.event.WindowEvent) { client?.windowClosed(windowId) }
            override fun windowGainedFocus(e: java.awt.event.WindowEvent) { client?.windowFocused(windowId) }
            override fun windowLostFocus(e: java.awt.event.WindowEvent) { client?.windowBlurred(windowId) }
        }
        window.addWindowListener(l)
        // Focus gain and loss come only through the focus listener, so the same adapter is
        // registered twice.
        window.addWindowFocusListener(l)
        // A window that is already showing won't fire windowOpened, so the open is reported here.
        if (window.isShowing) client?.windowOpened(windowId, title())
    }

    /** Manual window/process lifecycle hooks for UI the Window-listener path
     *  can't see (tray menus, background processes). */
    fun windowOpened(windowId: String, title: String? = null) { client?.windowOpened(windowId, title) }
    fun windowClosed(windowId: String) { client?.windowClosed(windowId) }
    fun windowFocused(windowId: String) { client?.windowFocused(windowId) }
    fun windowBlurred(windowId: String) { client?.windowBlurred(windowId) }

    /** Reports a system event. */
    fun systemEvent(event: String) { client?.systemEvent(event) }

    /** Shut the client down (best-effort within [timeoutMs]). No-op before [setup].
     *  After this, the singleton is cleared and setup() can be called again. */
    fun shutdown(timeoutMs: Long = 2000) {
        val c = client ?: return
        // Cleared before shutting down, so facade calls made meanwhile become no-ops.
        client = null
        try { runBlocking { withTimeoutOrNull(timeoutMs) { c.shutdown() } } } catch (_: Throwable) {}
    }
}
