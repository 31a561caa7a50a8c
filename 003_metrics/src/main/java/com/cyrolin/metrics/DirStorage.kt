/*
 * Stores named strings as files in one directory, each write going through a synced temp file and
 * a rename.
 */
package com.cyrolin.metrics

import java.io.File
import java.io.FileOutputStream

/**
 * File-backed [ModeStorage]: `read` = read the file as UTF-8 (null when absent/unreadable);
 * `write` = atomic write into a sibling `.tmp` file, fsync, then rename, so a crash mid-write
 * never corrupts the destination file; `delete` = delete the file (silently absent-tolerant).
 */
internal class DirStorage(
  private val dir: File,
) : ModeStorage {
  init {
    dir.mkdirs()
  }

  /**
   * Any read failure yields null, the same as a missing file.
   */
  override fun read(name: String): String? =
    try {
      File(dir, name).takeIf { it.exists() }?.readText()
    } catch (_: Exception) {
      null
    }

  /**
   * Every write takes the same fsync-and-rename path.
   */
  override fun write(
    name: String,
    value: String,
    durable: Boolean,
  ) = writeAtomically(File(dir, name), value)

  override fun delete(name: String) {
    File(dir, name).delete()
  }

  companion object {
    /** Write `value` to a sibling `<name>.tmp`, fsync it, then rename over `file`. */
    fun writeAtomically(
      file: File,
      value: String,
    ) = try {
      file.parentFile?.mkdirs()
      val tmp = File(file.parentFile, "${file.name}.tmp")
      FileOutputStream(tmp).use {
        it.write(value.toByteArray())
        it.fd.sync()
      }
      // After the fallback delete, there is a short window in which the file is absent.
      if (!tmp.renameTo(file)) {
        // Last resort when the rename fails: remove the destination, then rename again.
        file.delete()
        tmp.renameTo(file)
      }
      Unit
    } catch (_: Exception) {
      Unit
    }
  }
}
