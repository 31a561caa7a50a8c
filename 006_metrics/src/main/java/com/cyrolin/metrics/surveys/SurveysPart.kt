/*
 * Decides when to show a survey and shows it. Every host trigger leads to check. check fetches the
 * list once per session id and keeps only non-api surveys whose questions can all be drawn. It
 * then picks the first eligible survey and schedules it on the main handler after its delay. When
 * the delay fires, eligibility is checked again and the show count is recorded and persisted. A
 * SurveyView then draws a SurveyRun whose events go to host.capture. Losing consent clears all of
 * this through hide.
 */
package com.cyrolin.metrics.surveys

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cyrolin.metrics.ModePart
import com.cyrolin.metrics.ModePartHost
import com.cyrolin.metrics.ModePartListener
import com.cyrolin.metrics.ModeSurvey

/**
 * Shows surveys. Fetches the surveys for the current session from the host,
 * waits out each survey's delay, and draws it on the current activity.
 * Surveys of type `api` are filtered out and never shown here.
 */
class SurveysPart : ModePart, ModePartListener {

    /**
     * Assigned in start; stop checks isInitialized before touching it.
     */
    internal lateinit var host: ModePartHost
        private set
    private val main = Handler(Looper.getMainLooper())

    private var list: List<ModeSurvey> = emptyList()
    /**
     * The session id the current list belongs to. A different session id makes check fetch again.
     */
    private var loadedFor: String? = null
    /**
     * Keeps check from starting a second fetch while one is in flight.
     */
    private var loading = false
    /**
     * Id of the survey whose delayed show is pending, so repeated checks do not schedule it twice.
     */
    private var due: String? = null
    /**
     * While non-null, check does nothing, so only one survey is drawn at a time.
     */
    private var showing: SurveyView? = null
    private var memory = SurveyMemory()

    override fun start(host: ModePartHost) {
        this.host = host
        current = this
        memory = readMemory()
        if (!host.surveysEnabled) return
        host.addListener(this)
        check()
    }

    override fun stop() {
        if (::host.isInitialized) host.removeListener(this)
        hide()
        if (current === this) current = null
    }

    // -- Triggers. The host calls these; the module never hooks lifecycle itself. --

    override fun onScreen(name: String) = check()
    override fun onActivityResumed(activity: Activity) = check()

    override fun onForeground(foreground: Boolean) {
        if (foreground) check()
    }

    override fun onStateChanged() {
        // hide also drops the list and loadedFor, so regaining consent triggers a fresh fetch.
        if (!allowed()) hide() else check()
    }

    // -- consent -------------------------------------------------------------

    private fun allowed(): Boolean {
        val s = host.state()
        return s.granted && !s.optedOut && !s.overCap
    }

    private fun targets(): List<String> {
        val s = host.state()
        // A null screen becomes an empty string, so the list always has a screen entry; link is
        // added only when non-null.
        return listOfNotNull(s.screen ?: "", s.link)
    }

    /**
     * Synchronized with mark and iterationOf so eligibility reads memory consistently.
     */
    @Synchronized
    internal fun fits(s: ModeSurvey): Boolean =
        SurveyLogic.eligible(s.raw, targets(), host::flag, memory, System.currentTimeMillis())

    // -- over the wire -------------------------------------------------------

    internal fun fetch(done: (List<ModeSurvey>) -> Unit) {
        if (!allowed()) {
            done(emptyList())
            return
        }
        val s = host.state()
        val body = linkedMapOf(
            "key" to host.key,
            "distinct_id" to s.distinctId,
            "anonymous_id" to s.anonymousId,
        )
        // A non-200 code, a missing body, undecodable JSON or a missing surveys list all yield an
        // empty list. Entries that parse to null are dropped.
        host.post(PATH, body, false) { code, data ->
            if (code == 200 && data != null) {
                val r = try {
                    host.decodeJson(String(data)) as? Map<*, *>
                } catch (e: Exception) {
                    null
                }
                val raw = r?.get("surveys") as? List<*>
                if (raw != null) done(raw.mapNotNull { SurveyLogic.parse(it) })
                else done(emptyList())
            } else done(emptyList())
        }
    }

    // -- memory --------------------------------------------------------------

    @Synchronized
    internal fun mark(id: String): Long {
        // Example: a survey shown twice before gets count 3. The cap stops the count from growing
        // past that bound.
        val n = (memory.count(id) + 1L).coerceAtMost(SurveyLogic.MAX_COUNT)
        memory.times[id] = n
        val t = System.currentTimeMillis()
        memory.seen[id] = t
        memory.last = t
        // A failed write is ignored, and the in-memory counts stay updated for this process.
        try {
            host.write(
                MEMORY, host.encodeJson(
                    mapOf("seen" to memory.seen, "last" to memory.last, "times" to memory.times),
                )
            )
        } catch (e: Exception) {
        }
        return n
    }

    @Synchronized
    internal fun iterationOf(survey: ModeSurvey, iteration: Long? = null): Long =
        SurveyLogic.positiveInteger(iteration) ?: memory.count(survey.id).coerceAtLeast(1L)

    private fun readMemory(): SurveyMemory {
        // Keeps only string keys with positive integer counts.
        fun counts(raw: Any?): MutableMap<String, Long> {
            val values = HashMap<String, Long>()
            (raw as? Map<*, *>)?.forEach { (id, count) ->
                if (id is String) SurveyLogic.positiveInteger(count)?.let { values[id] = it }
            }
            return values
        }

        val r = try {
            host.read(MEMORY)?.let { host.decodeJson(it) } as? Map<*, *>
        } catch (e: Exception) {
            null
        } ?: return SurveyMemory()
        return SurveyMemory(
            seen = counts(r["seen"]),
            last = SurveyLogic.positiveInteger(r["last"]) ?: 0L,
            times = counts(r["times"]),
        )
    }

    // -- Remote config -------------------------------------------------------

    private fun remoteWants(): Boolean {
        // With remote config off, surveys are wanted. With it on, a missing modules map means no,
        // and a surveys entry that is present and not false means yes.
        if (!host.remoteConfigEnabled) return true
        val modules = host.remoteConfig()?.get("modules") as? Map<*, *> ?: return false
        val v = modules["surveys"]
        return v != null && v != false
    }

    // -- Deciding ------------------------------------------------------------

    private fun check() {
        if (!host.surveysEnabled || !host.foreground || showing != null || !allowed()) return
        val sid = host.state().sessionId ?: return

        if (loadedFor != sid) {
            if (!loading && remoteWants()) {
                loading = true
                // The callback runs on main, records the session, then calls check again so
                // selection proceeds with the new list. One that hide overtook is dropped.
                fetch { got ->
                    SurveyLogic.onMain {
                        if (!loading) return@onMain
                        loading = false
                        loadedFor = sid
                        list = got.filter { s ->
                            s.type != "api" &&
                                s.questions.isNotEmpty() &&
                                s.questions.all { SurveyLogic.DRAWN.contains(it.type) }
                        }
                        check()
                    }
                }
            }
            // Nothing is picked until the list matches this session.
            return
        }

        val s = list.firstOrNull { fits(it) } ?: return
        if (due == s.id) return
        due = s.id
        // Example: delay_seconds 2.5 posts after 2500 ms; a missing or negative value posts
        // immediately.
        val delay = ((s.raw["delay_seconds"] as? Number)?.toDouble() ?: 0.0).coerceAtLeast(0.0)
        main.postDelayed({
            due = null
            val a = host.currentActivity
            if (a == null || a.isFinishing || showing != null) return@postDelayed
            // State may have changed during the delay, so consent, foreground and eligibility are
            // checked again.
            if (!host.foreground || !allowed() || !fits(s)) return@postDelayed
            // Recording first means the run's iteration is the new show count.
            val iteration = mark(s.id)
            val sink = object : SurveySink {
                override fun capture(event: String, properties: Map<String, Any?>) {
                    host.capture(event, properties)
                }
            }
            // Clearing showing on close lets the next check pick another survey.
            val run = SurveyRun(s, sink, iteration) { showing = null }
            showing = SurveyView.show(a, run)
        }, (delay * 1000).toLong())
    }

    private fun hide() {
        // Cancels every pending delayed show posted on this handler.
        main.removeCallbacksAndMessages(null)
        due = null
        list = emptyList()
        loadedFor = null
        loading = false
        showing?.remove()
        showing = null
    }

    override fun flush(done: () -> Unit) {
        super.flush(done)
    }

    companion object {
        const val PATH = "surveys"
        const val MEMORY = "surveys"

        @Volatile
        var current: SurveysPart? = null
    }
}
