/*
 * Reports three kinds of failure as `$exception` events: uncaught throwables through a
 * process-wide default handler chained in front of the previous one, main-thread hangs through a
 * daemon watchdog that posts probes to the main handler, and native crashes or ANRs of earlier
 * runs read from ApplicationExitInfo on the next launch. The handler and watchdog read the
 * volatile `client` and `watchdog` fields, so `stop` can detach them. Two install keys link the
 * paths: `exit_ts` marks the newest exit record already handled, and `anr_pid` lets the next
 * launch skip an ANR the watchdog already reported.
 */
package com.cyrolin.metrics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Looper
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/** Crash detection across the three ways an install dies. Very best-effort: a Throwable in here must never reach the host. */
internal object Crashes {
  @Volatile private var installed = false

  /** The client the default handler reports to. The handler is process-wide and outlives any one client, so it reads this instead of capturing one and pinning it. */
  @Volatile private var client: ModeClient? = null

  // ---- Uncaught exceptions

  fun install(c: ModeClient, app: Context) {
    client = c
    // Later calls only swap the client. Without the flag, a second call would capture this handler
    // as `previous` and report each crash twice.
    if (installed) return
    installed = true
    // The previous handler is kept so the platform's or another library's crash handling still
    // runs after recording.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        client?.let { record(it, thread, error) }
      } catch (_: Throwable) {
        // Never displace the original crash
      }
      // The previous handler ends the process; with none, the process is killed directly, and
      // `exitProcess(10)` only runs if the kill returns.
      if (previous != null) previous.uncaughtException(thread, error)
      else {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
    }
  }

  /** Releases the client reference and stops the watchdog. The default handler stays installed and reports nothing while no client is set. */
  fun stop() {
    client = null
    stopWatchdog()
  }

  private fun record(
    c: ModeClient,
    thread: Thread,
    error: Throwable,
  ) {
    // The switch is read at crash time, so with capture off nothing is recorded but the chain to
    // `previous` still runs.
    if (!c.config.captureCrashes) return
    val p = Errors.properties(error, thread.name)
    p["handled"] = false
    p["fatal"] = true
    p["mechanism"] = "uncaught"
    p["release"] = release(c)
    // Written from a dying process: block briefly so the capture reaches the queue on disk.
    c.syncWithin(2_000) {
      // Breadcrumbs are read inside the block, when the event is captured, not when the properties
      // were built.
      p["breadcrumbs"] = c.previousRun.breadcrumbs
      c.capture("\$exception", p)
      c.persistQueue()
    }
  }

  /**
   * Without a configured release, appVersion "2.3" and appBuild "41" give "2.3+41".
   */
  private fun release(c: ModeClient): String = c.config.release ?: "${c.device.appVersion}+${c.device.appBuild}"

  // ---- Caught errors (manual capture)

  fun capture(
    c: ModeClient,
    error: Throwable,
    properties: Map<String, Any>,
  ) {
    // The caller's map is copied first, so the error fields and flags overwrite caller keys of the
    // same name.
    val p = properties.toMutableMap()
    p.putAll(Errors.properties(error, Thread.currentThread().name))
    p["handled"] = true
    p["fatal"] = false
    p["mechanism"] = "manual"
    p["release"] = release(c)
    c.async {
      p["breadcrumbs"] = c.previousRun.breadcrumbs
      c.capture("\$exception", p)
    }
  }

  // ---- ANRs (watchdog)

  @Volatile private var watchdog: Thread? = null

  fun startWatchdog(
    c: ModeClient,
    hooks: AppHooks,
  ) {
    // Only one watchdog runs; a second call is ignored even with another client or hooks.
    if (watchdog != null) return
    val t = Thread({ watch(c, hooks) }, "mode-metrics-anr")
    // As a daemon it never keeps the process alive.
    t.isDaemon = true
    watchdog = t
    t.start()
  }

  /** Only interrupts, without joining: the sleeping watchdog wakes with `InterruptedException` and exits. */
  fun stopWatchdog() {
    watchdog?.interrupt()
    watchdog = null
  }

  private fun watch(
    c: ModeClient,
    hooks: AppHooks,
  ) {
    val answered = AtomicBoolean(true)
    var reported = false
    try {
      // `stopWatchdog` nulls the field, so the loop also ends if the interrupt lands while not
      // sleeping, and an old thread exits once a newer one replaces it.
      while (watchdog === Thread.currentThread()) {
        // A paused app or an attached debugger stops the main thread for reasons that are not hangs.
        if (!hooks.foreground || Debug.isDebuggerConnected()) {
          Thread.sleep(1_000)
          continue
        }
        // The flag is cleared and a probe posted; if the main looper hasn't run it by the end of
        // the 5 s sleep, the cycle counts as a hang. A 12 s block fails two cycles but reports
        // once; the next answered cycle re-arms `reported`.
        answered.set(false)
        Mode.mainHandler.post { answered.set(true) }
        Thread.sleep(5_000)
        if (answered.get()) {
          reported = false
          continue
        }
        // Report a hang once. A process that stays hung is the same incident, not a new one every 5s.
        if (!reported && hooks.foreground) {
          reported = true
          hang(c)
        }
      }
    } catch (_: InterruptedException) {
    }
  }

  private fun hang(c: ModeClient) {
    // The main thread's frames are taken from the watchdog thread while the main thread is still
    // stuck. The event is non-fatal because the process keeps running.
    val main = Looper.getMainLooper().thread
    val p =
      mutableMapOf<String, Any>(
        "type" to "ANR",
        "message" to "The main thread did not respond for 5 seconds",
        "stack" to Errors.stack(main.stackTrace),
        "thread" to main.name,
        "handled" to true,
        "fatal" to false,
        "mechanism" to "anr",
        "release" to release(c),
      )
    val pid = Process.myPid().toLong()
    c.async {
      // An ANR also produces an exit record carrying the native trace the system kept.
      // Remember it, or we would describe the same incident twice.
      c.install["anr_pid"] = pid
      c.saveInstall()
      p["breadcrumbs"] = c.previousRun.breadcrumbs
      c.capture("\$exception", p)
      c.persistQueue()
    }
  }

  // ---- Last run: native crashes and OS kills (ApplicationExitInfo)

  fun reportPrevious(
    c: ModeClient,
    app: Context,
    previous: ModeClient.Run,
  ) {
    // `getHistoricalProcessExitReasons` exists from API 30.
    if (Build.VERSION.SDK_INT < 30) return
    // The filesystem and the platform service are hostile. Crash reporting must never crash the host.
    try {
      exits(c, app, previous)
    } catch (_: Throwable) {
    }
  }

  private fun exits(
    c: ModeClient,
    app: Context,
    previous: ModeClient.Run,
  ) {
    if (Build.VERSION.SDK_INT < 30) return
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
    // Pid 0 asks for records of every process of the package, at most 16.
    val infos = am.getHistoricalProcessExitReasons(app.packageName, 0, 16)
    // An empty history gives 0.
    val newest = infos.maxOfOrNull { it.timestamp } ?: 0L

    val last = (c.install["exit_ts"] as? Number)?.toLong()
    if (last == null) {
      // First install with the SDK: do not back-fill the history.
      c.install["exit_ts"] = newest
      c.saveInstall()
      return
    }
    val reportedPid = (c.install["anr_pid"] as? Number)?.toLong()
    val myPid = Process.myPid()

    for (info in infos.sortedBy { it.timestamp }) {
      // Records at or before the mark were handled by an earlier launch; the current process's own
      // record is skipped.
      if (info.timestamp <= last || info.pid == myPid) continue
      val nativeCrash = info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
      val anr = info.reason == ApplicationExitInfo.REASON_ANR
      // Only native crashes and ANRs are reported; other exit reasons are passed over.
      if (!nativeCrash && !anr) continue
      // An ANR was already reported from inside the process, with breadcrumbs this one cannot have.
      if (anr && reportedPid != null && reportedPid == info.pid.toLong()) continue

      val p =
        mutableMapOf<String, Any>(
          "type" to if (nativeCrash) "NativeCrash" else "ANR",
          "message" to Errors.cut(info.description ?: "", 1_000),
          "stack" to if (anr) trace(info) else "",
          "handled" to false,
          "fatal" to true,
          "mechanism" to "exit_info",
          "release" to release(c),
          "breadcrumbs" to previous.breadcrumbs,
        )
      // The event keeps the exit time and the previous run's user and session, and doesn't extend
      // the current session.
      c.capture(
        "\$exception",
        p,
        ModeClient.Options(date = info.timestamp, distinctId = previous.distinctId, sessionId = previous.sessionId, passive = true),
      )
    }
    // `maxOf` keeps the mark from moving back: with last 500 and an empty history (newest 0) it
    // stays 500.
    c.install["exit_ts"] = maxOf(last, newest)
    c.saveInstall()
  }

  private fun trace(info: ApplicationExitInfo): String =
    if (Build.VERSION.SDK_INT < 30) {
      ""
    } else {
      try {
        // There is no trace stream when the system kept none.
        val input = info.traceInputStream ?: return ""
        val text =
          input.use { s ->
            // Cap the read at 256 KiB.
            val buf = ByteArray(256 * 1024)
            var n = 0
            // `read` can return fewer bytes than asked, so it repeats until EOF or 256 KiB.
            while (n < buf.size) {
              val r = s.read(buf, n, buf.size - n)
              if (r < 0) break
              n += r
            }
            String(buf, 0, n)
          }
        // Keeps the block from the first `"main"` up to the next blank line, or from the start
        // when no main thread appears. With "main" at 120 and a blank line at 900, chars 120 to
        // 900 are kept, capped at 8,000.
        val start = text.indexOf("\"main\"").let { if (it >= 0) it else 0 }
        val end = text.indexOf("\n\n", start).let { if (it > start) it else text.length }
        Errors.cut(text.substring(start, end), 8_000)
      } catch (_: Exception) {
        ""
      }
    }
}
