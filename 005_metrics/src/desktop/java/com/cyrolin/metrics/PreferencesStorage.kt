package com.cyrolin.metrics

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Desktop [Storage]: one file per key in the user's application-data folder for [appId]
 * (`%APPDATA%` on Windows, `~/Library/Application Support` on macOS, `$XDG_DATA_HOME` or
 * `~/.local/share` elsewhere). Each write goes to a temp file that is then renamed over the old
 * one, so a crash never leaves half a value; [setNow] also forces the bytes to the disk first.
 */
public class PreferencesStorage(appId: String) : Storage {
    private val dir = File(dataHome(), appId)

    override fun get(key: String): String? = file(key).takeIf { it.isFile }?.readText()

    override fun set(key: String, value: String) = write(key, value, false)

    override fun setNow(key: String, value: String) = write(key, value, true)

    override fun remove(key: String) {
        Files.deleteIfExists(file(key).toPath())
    }

    // Keys hold the analytics key, so the name is percent-encoded to stay a plain file name.
    private fun file(key: String) = File(dir, encodeComponent(key))

    private fun write(key: String, value: String, sync: Boolean) {
        dir.mkdirs()
        val tmp = File.createTempFile("${encodeComponent(key)}.", ".tmp", dir)
        try {
            FileOutputStream(tmp).use { out ->
                out.write(value.encodeToByteArray())
                if (sync) out.fd.sync()
            }
            Files.move(tmp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            tmp.delete()
        }
    }

    private fun dataHome(): File {
        val home = System.getProperty("user.home") ?: "."
        return when (desktopPlatform()) {
            "windows" -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming")
            "macos" -> File(home, "Library/Application Support")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { File(it).isAbsolute }?.let { File(it) }
                ?: File(home, ".local/share")
        }
    }
}
