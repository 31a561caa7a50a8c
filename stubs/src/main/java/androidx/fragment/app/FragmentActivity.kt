/*
 * Stand-in for androidx.fragment's FragmentActivity (androidx.fragment:fragment, through
 * androidx.activity's ComponentActivity): an Activity with a FragmentManager, whose fragments
 * resume after the activity resumes, and which tells OnNewIntentProvider listeners of new Intents.
 */
package androidx.fragment.app

import android.app.Activity
import android.content.Intent
import androidx.core.app.OnNewIntentProvider
import androidx.core.util.Consumer
import java.util.concurrent.CopyOnWriteArrayList

open class FragmentActivity : Activity(), OnNewIntentProvider {
    val supportFragmentManager = FragmentManager(this)

    private val newIntentListeners = CopyOnWriteArrayList<Consumer<Intent>>()

    override fun onPostResume() {
        super.onPostResume()
        supportFragmentManager.resume()
    }

    override fun onPause() {
        supportFragmentManager.pause()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        for (l in newIntentListeners) l.accept(intent)
    }

    override fun addOnNewIntentListener(listener: Consumer<Intent>) {
        newIntentListeners.add(listener)
    }

    override fun removeOnNewIntentListener(listener: Consumer<Intent>) {
        newIntentListeners.remove(listener)
    }
}
