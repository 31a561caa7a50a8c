/*
 * Stand-in for androidx.lifecycle's ProcessLifecycleOwner (androidx.lifecycle:lifecycle-process,
 * an AAR started by androidx.startup), on the real lifecycle-common. It is the lifecycle of the
 * whole app: CREATED once the app runs, STARTED when its first activity starts, RESUMED when one
 * resumes; PAUSED and STOPPED are sent 700 ms after the last activity pauses or stops, so an
 * activity recreated for a configuration change sends nothing. Events arrive on the main thread
 * (a Robolectric test moves the main looper's clock past the delay). The owner belongs to the
 * running Application; a new Application (a new process) gets a new owner.
 */
package androidx.lifecycle

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class ProcessLifecycleOwner private constructor(private val app: Application) : LifecycleOwner {
    private val registry = ProcessLifecycle(this)
    override val lifecycle: Lifecycle get() = registry

    private val handler = Handler(Looper.getMainLooper())
    private var started = 0
    private var resumed = 0
    private var pauseSent = true
    private var stopSent = true
    private val delayedPause = Runnable {
        if (resumed == 0) { pauseSent = true; registry.move(Lifecycle.Event.ON_PAUSE) }
        stopIfNeeded()
    }

    private fun stopIfNeeded() {
        if (started == 0 && pauseSent) { stopSent = true; registry.move(Lifecycle.Event.ON_STOP) }
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (++started == 1 && stopSent) { stopSent = false; registry.move(Lifecycle.Event.ON_START) }
        }

        override fun onActivityResumed(activity: Activity) {
            if (++resumed != 1) return
            if (pauseSent) { pauseSent = false; registry.move(Lifecycle.Event.ON_RESUME) }
            else handler.removeCallbacks(delayedPause)
        }

        override fun onActivityPaused(activity: Activity) {
            if (--resumed == 0) handler.postDelayed(delayedPause, TIMEOUT_MS)
        }

        override fun onActivityStopped(activity: Activity) {
            started--
            stopIfNeeded()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun attach() {
        registry.move(Lifecycle.Event.ON_CREATE)
        app.registerActivityLifecycleCallbacks(callbacks)
    }

    companion object {
        private const val TIMEOUT_MS = 700L

        @Volatile
        private var current: ProcessLifecycleOwner? = null

        @JvmStatic
        fun get(): LifecycleOwner = synchronized(this) {
            val app = ActivityThread.currentApplication()
            current?.takeIf { it.app === app }
                ?: ProcessLifecycleOwner(app).also { current = it; it.attach() }
        }
    }
}

/** A lifecycle that moves by events; an observer added late first gets the events it missed. */
private class ProcessLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = LinkedHashMap<LifecycleObserver, LifecycleEventObserver>()

    @Volatile
    override var currentState: State = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleObserver) {
        val o = Lifecycling.lifecycleEventObserver(observer)
        synchronized(observers) { if (observers.putIfAbsent(observer, o) != null) return }
        var s = State.INITIALIZED
        while (s < currentState) {
            val e = Event.upFrom(s) ?: break
            o.onStateChanged(owner, e)
            s = e.targetState
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    fun move(event: Event) {
        currentState = event.targetState
        for (o in synchronized(observers) { observers.values.toList() }) o.onStateChanged(owner, event)
    }
}
