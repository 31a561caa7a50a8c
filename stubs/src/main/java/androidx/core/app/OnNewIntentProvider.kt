/*
 * Stand-in for androidx.core's OnNewIntentProvider (androidx.core:core): an activity that tells
 * listeners of each new Intent it gets (the stand-in FragmentActivity is one).
 */
package androidx.core.app

import android.content.Intent
import androidx.core.util.Consumer

interface OnNewIntentProvider {
    fun addOnNewIntentListener(listener: Consumer<Intent>)
    fun removeOnNewIntentListener(listener: Consumer<Intent>)
}
