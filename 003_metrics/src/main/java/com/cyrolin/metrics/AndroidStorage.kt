/*
 * Stores named values for one app key, sending "queue.json" to a file and every other name to a
 * private SharedPreferences store. The prefs name and the directory are both derived from the same
 * truncated hash, so one key always maps to the same pair.
 */
package com.cyrolin.metrics

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * SharedPreferences, namespaced by a hash of the app key so two Mode
 * instances never read each other's data. The occurrence queue is kept as a
 * file under `filesDir` instead of a preference. Durable writes use
 * `commit()`, others `apply()`.
 */
internal class AndroidStorage(context: Context, key: String) : ModeStorage {
    /**
     * The first 16 characters of the key's hash name both stores.
     */
    private val hash = Wire.sha256Hex(key).substring(0, 16)
    private val prefs = context.getSharedPreferences("mode_metrics_$hash", Context.MODE_PRIVATE)
    private val dir = File(File(context.filesDir, "mode_metrics"), hash)

    private fun isFile(name: String) = name == "queue.json"

    /**
     * A missing file and a failed read both return null, so callers cannot tell the two cases
     * apart.
     */
    override fun read(name: String): String? = if (isFile(name)) {
        try {
            File(dir, name).takeIf { it.exists() }?.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    } else {
        prefs.getString(name, null)
    }

    @SuppressLint("ApplySharedPref")
    override fun write(name: String, value: String, durable: Boolean) {
        if (isFile(name)) {
            // The durable flag is not consulted here; every queue write goes through
            // DirStorage.writeAtomically.
            DirStorage.writeAtomically(File(dir, name), value)
            return
        }
        val e = prefs.edit().putString(name, value)
        // commit blocks until the value is written to disk, while apply returns at once and writes
        // in the background.
        if (durable) e.commit() else e.apply()
    }

    override fun delete(name: String) {
        // Deleting a file that doesn't exist just returns false, and that result is ignored.
        if (isFile(name)) File(dir, name).delete()
        else prefs.edit().remove(name).apply()
    }
}
