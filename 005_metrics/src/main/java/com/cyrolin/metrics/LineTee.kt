/*
 * Forwards every byte to the target stream and also gathers each line, passing it to the callback
 * when its newline arrives. Writes are synchronized. A per-thread flag stops the callback from
 * running again if it writes to this same stream.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** OutputStream that forwards writes to a delegate and invokes [line] per complete `\n`-terminated line. */
internal class LineTee(private val target: OutputStream, private val line: (String) -> Unit) : OutputStream() {
    private val buf = ByteArrayOutputStream()
    private val busy = ThreadLocal<Boolean?>()   // reentrancy guard

    @Synchronized override fun write(b: Int) {
        target.write(b)
        // Bytes beyond 4096 in one line are still forwarded but not kept, so the reported line is
        // cut there.
        if (b == '\n'.code) emit() else if (buf.size() < 4096) buf.write(b)
    }
    @Synchronized override fun write(b: ByteArray, off: Int, len: Int) {
        target.write(b, off, len)
        for (i in off until off + len) {
            val c = b[i].toInt()
            if (c == '\n'.code) emit() else if (buf.size() < 4096) buf.write(c)
        }
    }
    override fun flush() = target.flush()

    private fun emit() {
        // A trailing carriage return is removed, so CRLF lines read the same; empty lines are not
        // reported, and callback errors are swallowed.
        val s = buf.toString("UTF-8").trimEnd('\r')
        buf.reset()
        if (s.isNotEmpty() && busy.get() != true) {
            busy.set(true)
            try { line(s) } catch (_: Throwable) {} finally { busy.set(false) }
        }
    }
}
