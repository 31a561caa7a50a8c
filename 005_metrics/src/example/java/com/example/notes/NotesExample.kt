package com.example.notes

import com.cyrolin.metrics.ModeMetrics
import com.cyrolin.metrics.ModeOptions
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/**
 * A small Swing notes window on the desktop SDK. Start the stand-in analytics server first, then
 * (from the repository root):
 *
 *   mvn -B -q -pl 005_metrics -Pexample test-compile exec:java
 *
 * `-Dmode.host=...` and `-Dmode.key=...` point it at another server or key.
 */
fun main() {
    val options = ModeOptions().apply {
        apiHost = System.getProperty("mode.host", "http://127.0.0.1:8787")
        flags = true
    }
    ModeMetrics.setup("com.example.notes", System.getProperty("mode.key", "demo-key"), options)

    SwingUtilities.invokeLater {
        val frame = JFrame("Notes")
        frame.name = "notes"
        val text = JTextArea("A first note", 8, 36)
        val flag = JLabel("pricing-page: (loading flags)")
        val save = JButton("Save note")
        save.addActionListener { ModeMetrics.capture("note_saved", mapOf("length" to text.text.length)) }
        val signIn = JButton("Sign in as user-42")
        signIn.addActionListener { ModeMetrics.identify("user-42", set = mapOf("plan" to "pro")) }
        // Runs now if flags are known, and again whenever they are reloaded (sign-in reloads them).
        ModeMetrics.onFeatureFlags {
            SwingUtilities.invokeLater { flag.text = "pricing-page: ${ModeMetrics.getFeatureFlag("pricing-page")}" }
        }

        val buttons = JPanel(FlowLayout()).apply { add(save); add(signIn) }
        frame.contentPane.add(JScrollPane(text), BorderLayout.CENTER)
        frame.contentPane.add(buttons, BorderLayout.SOUTH)
        frame.contentPane.add(flag, BorderLayout.NORTH)
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        ModeMetrics.trackWindow(frame)
        // Added after trackWindow, so `$window_closed` is queued before quit() sends `$app_quit` and flushes.
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = ModeMetrics.quit()
        })
        frame.pack()
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
    }
}
