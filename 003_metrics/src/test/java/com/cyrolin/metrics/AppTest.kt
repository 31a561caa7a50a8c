/*
 * Checks what Mode records by itself in a Robolectric app: deep links, FCM messages and tokens,
 * manual and scanned purchases, activity, fragment and navigation screens, view and Compose taps,
 * exceptions, ANRs, crashes kept from earlier processes, and install and update. Tests drive the
 * app through activity controllers, the messaging service and Mode's own calls, then find each
 * event with sent and, after flushed, count what Server kept. Mode, PlayStore and
 * PlayStoreReferrer are shared between tests, so shutdown stops Mode and empties the stubs after
 * each one. Some tests stop Mode and set it up again to act as a new process on the same files.
 */
@file:Suppress("UNCHECKED_CAST")

package com.cyrolin.metrics

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.installreferrer.api.PlayStoreReferrer
import com.android.installreferrer.api.ReferrerDetails
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File
import java.time.Duration

/** What Mode records by itself once the app has set it up: links, push, purchases, screens, taps, crashes, lifecycle. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class AppTest {
    /**
     * The Application that Robolectric created from TestApp, read again on each use.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so the stub products, purchases and referrer do not leak into the
     * next test.
     */
    @After fun shutdown() {
        Mode.shutdown()
        PlayStore.owned.clear()
        PlayStore.catalogue.clear()
        PlayStoreReferrer.details = null
    }

    private fun <T : Activity> toBackgroundAndBack(c: ActivityController<T>) {
        c.pause().stop()
        // 700 ms on the main looper gives the stop time to be reported as a background before the
        // activity starts again, so the return counts as a new open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        c.start().resume()
    }

    private fun tap(a: Activity, v: View, dx: Float = 5f, dy: Float = 5f) {
        // Window coordinates of the view's top left corner, offset by dx and dy; the default 5 px
        // lands just inside the view.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + dx
        val y = at[1] + dy
        val t = SystemClock.uptimeMillis()
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Up 50 ms after down at the same spot: a quick press with no movement, which is recorded
        // as a tap.
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test fun deepLinks() {
        // The same link twice: only one $deep_link_opened for host product reaches Server, as the
        // last assertion checks.
        Mode.deepLinkOpened("myapp://product/42?utm_source=mail&token=secret")
        Mode.deepLinkOpened("myapp://product/42?utm_source=mail&token=secret")
        val call = sent("\$deep_link_opened")
        // The url comes back without its token parameter while utm_source stays, and scheme, host
        // and path are split out of it.
        assertEquals(mapOf("url" to "myapp://product/42?utm_source=mail", "scheme" to "myapp", "host" to "product",
            "path" to "/42", "cold_start" to false), props(call).filterKeys { it in setOf("url", "scheme", "host", "path", "cold_start") })
        // The link's utm_source becomes the utm part of $last_touch.
        assertEquals("mail", ((props(call)["\$last_touch"] as Map<String, Any?>)["utm"] as Map<String, Any?>)["utm_source"])

        // a VIEW intent that starts the app: a cold open
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com/sale?utm_campaign=spring"))).setup()
        // Launching with a VIEW intent is a cold start, and the resulting $app_opened carries the
        // same url.
        val view = sent("\$deep_link_opened") { props(it)["host"] == "shop.example.com" }
        assertEquals(true, props(view)["cold_start"])
        assertEquals("https://shop.example.com/sale?utm_campaign=spring", props(sent("\$app_opened"))["url"])

        // a new intent into a running activity
        Robolectric.buildActivity(ShopActivity::class.java).setup().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://cart")))
        // newIntent reaches an activity that is already running, so this link is not a cold start.
        assertEquals(false, props(sent("\$deep_link_opened") { props(it)["host"] == "cart" })["cold_start"])
        assertEquals(1, Server.events("\$deep_link_opened").count { props(it)["host"] == "product" })
    }

    @Test fun push() {
        val message = Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("google.message_id", "m-1")
            .putExtra("mode_campaign", "spring").putExtra("gcm.n.android_channel_id", "news")
        // Starting the service with a RECEIVE intent delivers the message; mode_campaign becomes
        // campaign, gcm.n.android_channel_id becomes channel_id, and with no activity started yet
        // foreground is false.
        Robolectric.buildService(ModeMessagingService::class.java, message).create().startCommand(0, 1)
        val received = props(sent("\$push_received"))
        assertEquals(listOf("m-1", "spring", "news", false, false),
            listOf(received["message_id"], received["campaign"], received["channel_id"], received["silent"], received["foreground"]))
        val token = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1")
        // The same token arrives twice, yet Server ends with a single $push_registered, and that
        // event has no token property.
        repeat(2) { Robolectric.buildService(ModeMessagingService::class.java, token).create().startCommand(0, 1) }
        assertEquals("granted", props(sent("\$permission_change"))["state"])

        // pushOpenedIntent puts the mode_ data on an intent for MainActivity; opening it gives
        // $push_opened with action default and marks the $app_opened as a push.
        val open = Mode.pushOpenedIntent(Intent(app, MainActivity::class.java), mapOf("mode_message_id" to "m-2", "mode_campaign" to "summer"))
        val c = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val opened = props(sent("\$push_opened"))
        assertEquals(listOf("m-2", "summer", "default"), listOf(opened["message_id"], opened["campaign"], opened["action"]))
        assertEquals(true, props(sent("\$app_opened"))["push"])

        // With notifications now off, the trip to the background and back is enough for the change
        // to be reported as denied.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        toBackgroundAndBack(c)
        sent("\$permission_change") { props(it)["state"] == "denied" }
        val registered = Server.events("\$push_registered").single()
        assertEquals("fcm", props(registered)["provider"])
        assertFalse("token" in props(registered))
    }

    @Test fun purchases() {
        // A Play Billing receipt built from JSON with quantity 2; state defaults to 0, and the
        // GPA.2 receipt with state 4 never appears on Server.
        fun receipt(order: String, product: String, state: Int = 0) = Purchase("""{"orderId":"$order","purchaseToken":"t-$order",
            "productIds":["$product"],"quantity":2,"purchaseTime":1700000000000,"purchaseState":$state}""", "sig")
        // the store holds nothing the user paid for; the app hands over what its own billing flow got
        Mode.capturePurchase(receipt("GPA.1", "pro"))
        // A repeat of GPA.1 adds no second $purchase.
        Mode.capturePurchase(receipt("GPA.1", "pro"))
        Mode.capturePurchase(receipt("GPA.2", "pro", state = 4))
        val bought = props(sent("\$purchase"))
        // quantity is read from the receipt as a Long, and a manual capture is typed one_time.
        assertEquals(listOf("GPA.1", "pro", 2L, "one_time"),
            listOf(bought["transaction_id"], bought["product_id"], bought["quantity"], bought["product_type"]))
        // No catalogue entry exists yet, so no price is known and value is left out.
        assertFalse("value" in bought)

        // a purchase made elsewhere is found by the scan when the app comes back
        PlayStore.catalogue.add(ProductDetails("""{"productId":"coins","type":"inapp",
            "oneTimePurchaseOfferDetails":{"priceAmountMicros":4990000,"priceCurrencyCode":"EUR"}}"""))
        // The owned list repeats GPA.1, which is not recorded again, and adds GPA.3, which the
        // scan finds.
        PlayStore.owned[BillingClient.ProductType.INAPP] = mutableListOf(receipt("GPA.1", "pro"), receipt("GPA.3", "coins"))
        toBackgroundAndBack(Robolectric.buildActivity(MainActivity::class.java).setup())
        val scanned = props(sent("\$purchase") { props(it)["transaction_id"] == "GPA.3" })
        // Worked example: 4990000 micros is 4.99 EUR, and times quantity 2 that gives 9.98.
        assertEquals(listOf(9.98, "EUR"), listOf(scanned["value"], scanned["currency"]))
        flushed()
        // After the flush each transaction id appears once, in the order it was recorded.
        assertEquals(listOf("GPA.1", "GPA.3"), Server.events("\$purchase").map { props(it)["transaction_id"] })
    }

    @Test fun screens() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val main = props(sent("\$screen"))
        // MainActivity is reported with the screen name Main and its full class name as
        // $screen_class.
        assertEquals(listOf("Main", "MainActivity"), listOf(main["\$screen_name"], main["\$screen_class"]))

        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        shop.supportFragmentManager.beginTransaction().add(ShopActivity.CONTAINER, DetailFragment()).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The fragment's screen Detail follows Main; ShopActivity adds no $screen of its own, as
        // the final list shows.
        assertEquals("Main", props(sent("\$screen") { props(it)["\$screen_name"] == "Detail" })["\$previous_screen"])

        val nav = NavController(shop)
        Mode.trackNavController(nav)
        // Setting the graph shows the start destination home as a screen.
        nav.graph = NavGraph().apply {
            addDestination(NavDestination("composable").apply { route = "home" })
            // The dotted prefix is dropped, so this route is reported as Profile/{id}.
            addDestination(NavDestination("composable").apply { route = "com.example.Profile/{id}" })
            // An activity destination gives no $screen: checkout is absent from the final list.
            addDestination(NavDestination("activity").apply { route = "checkout" })
            setStartDestination("home")
        }
        nav.navigate("com.example.Profile/{id}")
        nav.navigate("checkout")
        sent("\$screen") { props(it)["\$screen_name"] == "Profile/{id}" }
        flushed()
        assertEquals(listOf("Main", "Detail", "home", "Profile/{id}"), Server.events("\$screen").map { props(it)["\$screen_name"] })
    }

    @Test fun tapsOnViewsAndCompose() {
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        tap(shop, shop.buy)
        // The hidden view gives no $click: Server ends with two clicks, the button and the Compose
        // element.
        tap(shop, shop.hidden)
        // 20 px into the Compose view, on the element whose role, id, text and selector are
        // checked below.
        tap(shop, shop.compose, 20f, 20f)
        val view = props(sent("\$click"))["el"] as Map<String, Any?>
        assertEquals(listOf("Button", "button", "Buy now"), listOf(view["tag"], view["role"], view["text"]))
        val compose = props(sent("\$click") { (props(it)["el"] as Map<String, Any?>)["tag"] == "Compose.Button" })["el"] as Map<String, Any?>
        assertEquals(listOf("button", "subscribe", "Subscribe"), listOf(compose["role"], compose["id"], compose["text"]))
        assertTrue((compose["selector"] as String).endsWith("ComposeScreen > Compose.Button"))

        // Three taps on the decor view at 250, 60 give a $rage_click counting 3 but add no $click,
        // since the total stays at two.
        repeat(3) { tap(shop, shop.window.decorView, 250f, 60f) }
        assertEquals(3L, props(sent("\$rage_click"))["clicks"])
        flushed()
        assertEquals(2, Server.events("\$click").size)
    }

    @Test fun crashes() {
        // A manual capture is marked handled, keeps the exception class and message, and merges
        // the extra map into its properties.
        Mode.captureException(IllegalStateException("bad state"), mapOf("where" to "checkout"))
        val manual = props(sent("\$exception"))
        assertEquals(listOf("java.lang.IllegalStateException", "bad state", true, "manual", "checkout"),
            listOf(manual["type"], manual["message"], manual["handled"], manual["mechanism"], manual["where"]))

        // the app is in front and its main thread stops answering
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // (the main looper is not run meanwhile; sending needs no main thread)
        val end = System.currentTimeMillis() + 30_000
        // Flushes every 200 ms until an anr $exception is on Server or 30 s pass, after which the
        // assertion below fails.
        while (Server.events("\$exception").none { props(it)["mechanism"] == "anr" } && System.currentTimeMillis() < end) {
            Mode.flush()
            Thread.sleep(200)
        }
        assertEquals("ANR", props(sent("\$exception") { props(it)["mechanism"] == "anr" })["type"])

        // a crash on a worker thread is written to the queue file at once
        val worker = Thread({ throw RuntimeException("boom") }, "worker")
        worker.start()
        // join returns once the thread has died, and its uncaught exception has been handled on
        // that thread by then.
        worker.join()
        // The queue file sits in a folder named by the first 16 hex characters of the SHA-256 of
        // the key.
        val queue = File(app.filesDir, "mode_metrics/${Wire.sha256Hex("test-key").take(16)}/queue.json")
        assertTrue(queue.readText().contains("boom"))
        // and the system kept a native crash of an earlier process
        val id = Mode.distinctId
        // A native crash record for this package with the description SIGSEGV, of the kind the
        // system keeps for a previous process.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName).setPid(4242).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
            .setTimestamp(System.currentTimeMillis()).setDescription("SIGSEGV").build())

        // the next start sends both
        Mode.shutdown()
        // Setting up again acts as the next start: the stored uncaught crash and the exit record
        // are both sent.
        Mode.setup(app, TestApp.config().build())
        val uncaught = props(sent("\$exception") { props(it)["mechanism"] == "uncaught" })
        assertEquals(listOf("boom", "worker", true), listOf(uncaught["message"], uncaught["thread"], uncaught["fatal"]))
        val native = sent("\$exception") { props(it)["mechanism"] == "exit_info" }
        assertEquals(listOf("NativeCrash", "SIGSEGV"), listOf(props(native)["type"], props(native)["message"]))
        // The exit record goes out under the distinct id read before the restart.
        assertEquals(id, native["distinct_id"])
    }

    @Test fun appLifecycle() {
        // Stopped first so that setup can run again with a new key and a set version.
        Mode.shutdown()
        // Version 1.0 goes into the package info before setup reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        // A referrer with a click time but no install-begin time.
        PlayStoreReferrer.details = ReferrerDetails(Bundle().apply {
            putString(ReferrerDetails.KEY_INSTALL_REFERRER, "utm_source=google&utm_campaign=launch")
            putLong(ReferrerDetails.KEY_REFERRER_CLICK_TIMESTAMP, 1_700_000_000)
        })
        // a key with nothing stored yet: the first run of this install
        Mode.setup(app, TestApp.config("fresh").build())
        val installed = props(sent("\$app_installed"))
        // Install properties: the raw referrer, the package name, the click time in seconds as a
        // Long, and the version name.
        assertEquals(listOf("utm_source=google&utm_campaign=launch", app.packageName, 1_700_000_000L, "1.0"),
            listOf(installed["referrer"], installed["app_id"], installed["referrer_click_ts"], installed["version"]))
        assertEquals("launch", ((installed["\$last_touch"] as Map<String, Any?>)["utm"] as Map<String, Any?>)["utm_campaign"])

        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first open after setup is not from the background.
        assertEquals(false, props(sent("\$app_opened"))["from_background"])
        toBackgroundAndBack(c)
        // Leaving records how long the app was in front, and coming back records how long it was
        // away, as a Long.
        assertNotNull(props(sent("\$app_backgrounded"))["foreground_ms"])
        val back = props(sent("\$app_opened") { props(it)["from_background"] == true })
        assertTrue(back["background_ms"] is Long)

        Mode.shutdown()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        // The same key with version 2.0: the stored 1.0 turns this start into $app_updated, and no
        // install is reported for 2.0.
        Mode.setup(app, TestApp.config("fresh").build())
        val updated = props(sent("\$app_updated"))
        assertEquals(listOf("2.0", "1.0"), listOf(updated["version"], updated["previous_version"]))
        assertTrue(Server.events("\$app_installed").none { props(it)["version"] == "2.0" })
    }
}
