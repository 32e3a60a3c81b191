/*
 * The example host: plays the part of the Unity game under Robolectric. Its activity attaches
 * itself to the SDK, sets a bridge callback that prints each callback, starts the SDK through
 * SayKitBridge.initIfNeeded, with the local server standing in for the SDK's servers, and hands the
 * SDK each intent it gets; it is opened from a deep link. Its assets hold the game's default (en)
 * localization. Once the start is Done it makes a few bridge calls and prints what they answer.
 * Started by main (see the README), not by the test suite.
 */
package example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.bridge.unity.SayKitBridge
import pellevan.bridge.unity.SayKitBridgeCallback
import pellevan.saykit.SayKit
import stubs.server.LocalServer

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SayKit.attachActivity(this)
        SayKitBridge.setCallback(PrintingCallback)
        SayKitBridge.initIfNeeded(
            """{"attributionConfigUpdate":true,"enableSmartInterstitials":true,"disableBilling":false}""",
            """{"engine":"unity","engine_version":"6000.0"}""",
        )
        SayKit.handleActivityIntent(intent, true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SayKit.handleActivityIntent(intent, false)
    }
}

/** What the game hears from the SDK, printed as it comes. */
object PrintingCallback : SayKitBridgeCallback {
    private fun print(line: String) = println("[game] $line")

    override fun onInterstitialClosed() = print("onInterstitialClosed")
    override fun onRewardedClosed(rewarded: Boolean) = print("onRewardedClosed rewarded=$rewarded")
    override fun onSayCatalogueShown(shown: Boolean) = print("onSayCatalogueShown shown=$shown")
    override fun onInitStateChanged(number: Int, progress: Float) = print("onInitStateChanged $number $progress")
    override fun onNotificationTokenReceived(token: String) = print("onNotificationTokenReceived $token")
    override fun onRemoteConfigUpdated(path: String) = print("onRemoteConfigUpdated $path")
    override fun onDeepLinkReceived(link: String) = print("onDeepLinkReceived $link")
    override fun onNonConfirmedPurchaseReceived() = print("onNonConfirmedPurchaseReceived")
    override fun onOfferwallRewardReceived(data: String) = print("onOfferwallRewardReceived $data")
    override fun onAdDisplayed(type: String, json: String) = print("onAdDisplayed $type $json")
    override fun onAdRevenuePaid(type: String, json: String) = print("onAdRevenuePaid $type $json")
    override fun onAdShown(type: String, time: String, networkName: String, creativeId: String) =
        print("onAdShown $type $time $networkName $creativeId")
    override fun onLocalizationsUpdated(json: String) = print("onLocalizationsUpdated $json")
    override fun onSupportResult(success: Boolean) = print("onSupportResult $success")
    override fun onInAppProductChecked(result: String) = print("onInAppProductChecked $result")
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /** Lets the main thread run what the SDK posted to it until condition holds, or 20 s pass. */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val server = LocalServer.start()
        try {
            // The game is opened from a deep link.
            Robolectric.buildActivity(ExampleActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("example://reward?coins=50"))).setup()
            runUntil { SayKitBridge.isInitialized() }
            println("[game] initialized=${SayKitBridge.isInitialized()} config=${SayKitBridge.getRequestConfigTimestamp()}")
            println("[game] runtime info ${SayKitBridge.getRuntimeInfo()}")
            println("[game] attribution ${SayKitBridge.getAttributionData()}")
            println("[game] languages ${SayKitBridge.getPrioritizedLanguages()}")

            var live: String? = "(waiting)"
            SayKitBridge.requestLiveServer("daily_event", """{"level":3}""") { live = it }
            runUntil { live != "(waiting)" }
            println("[game] live daily_event: $live")

            // The game asks for a config update at least 15 s after the start.
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(16))
            println("[game] requestRemoteConfigUpdate=${SayKitBridge.requestRemoteConfigUpdate()}")
            runUntil { server.received.count { it.path.startsWith("config/") } > 1 }
            shadowOf(Looper.getMainLooper()).idle()

            // The start goes on after Done: the ads start, then the attribution is reported.
            runUntil { server.received.any { it.path == "live/attribution" } }
            println("[game] isRewardedPlacementAvailable(shop_bonus)=${SayKitBridge.isRewardedPlacementAvailable("shop_bonus")}")
            println("[game] showInterstitial(level_end)=${SayKitBridge.showInterstitial("level_end", 0)}")
            // The catalogue's page opens on the main thread, then the game hears of it there.
            SayKitBridge.showSayCatalogue("menu", """{"level":3}""")
            repeat(2) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop()
            println("[server] ${server.received.size} requests: " + server.received.joinToString { "${it.host}/${it.path}" })
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
