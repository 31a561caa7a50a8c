package com.cyrolin.metrics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The app under test (robolectric.properties): its Application starts the SDK the documented way. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Server.events.clear()
        ModeMetrics.setup(this, "test-key", ModeOptions().apply { apiHost = Server.origin; flushMs = 20 })
    }
}

class MainActivity : Activity() {
    lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply { text = "Buy now"; setOnClickListener {} }
        setContentView(FrameLayout(this).apply { addView(button, FrameLayout.LayoutParams(200, 100)) })
    }
}

/** The analytics service: a local HttpServer keeping every event posted to /batch. */
object Server {
    val events = CopyOnWriteArrayList<JsonObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val path = ex.requestURI.path
            if (path == "/batch") Json.parseToJsonElement(body).jsonObject["batch"]!!.jsonArray.forEach { events += it.jsonObject }
            // No remote config or flags here: the client keeps its defaults.
            ex.sendResponseHeaders(if (path == "/batch" || path == "/i") 200 else 404, -1)
            ex.close()
        }
        start()
    }
    val origin: String get() = "http://127.0.0.1:${http.address.port}"
}
