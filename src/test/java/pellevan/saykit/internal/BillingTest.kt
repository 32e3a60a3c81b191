package pellevan.saykit.internal

import android.os.Looper
import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The purchase calls as the facade hands them to the billing request handler, against the Play
 * Billing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * The micro amount 1_990_000 reaches the game as an amount of 1.99 in fetchProducts, so the
     * fetched amount is this value divided by a million, while "€1.99" passes through unchanged as
     * the localized text.
     */
    private val gems = ProductDetails(
        "gems", BillingClient.ProductType.INAPP, "Gems", "A bag of gems",
        ProductDetails.OneTimePurchaseOfferDetails("€1.99", 1_990_000, "EUR"),
    )
    private val noAds = ProductDetails(
        "no_ads", BillingClient.ProductType.INAPP, "No ads", "No more ads",
        ProductDetails.OneTimePurchaseOfferDetails("€4.99", 4_990_000, "EUR"),
    )
    /**
     * Both are getters, so they read ServiceLocator on every use; the casts give access to
     * launchRequest, start and onNonConfirmedPurchaseReceived on the implementations.
     */
    private val handler get() = ServiceLocator.billingRequestHandler as BillingRequestHandlerImpl
    private val manager get() = ServiceLocator.billingManager as BillingManagerImpl

    @Before
    fun start() {
        startAnalytics()
        // An activity is built, set up and attached to the tracker before each test, so the
        // purchase calls have a current activity available.
        ServiceLocator.activityTracker.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    }

    @After
    fun stop() {
        BillingStandIn.reset()
        stopAnalytics()
    }

    /** The answer that the request gives its callback on the main thread. */
    private fun <T> answer(request: suspend BillingRequestHandlerImpl.() -> T): T {
        // A Result wrapper is used so that a request whose value is itself null still ends the
        // wait, because the wrapper is non-null even then.
        var answer: Result<T>? = null
        handler.launchRequest({ answer = Result.success(it) }) { handler.request() }
        // The wait is capped at 5 s of wall time, and the main looper is idled every 5 ms because
        // the callback runs on it; if the deadline passes with no answer, answer!! throws instead
        // of the test hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer!!.getOrThrow()
    }

    /**
     * The localizedPrice of "x" is not what comes back: the fetchProducts test gets "€1.99", which
     * comes from the store's details.
     */
    private fun product(id: String, kind: String) = """{"productId":"$id","productKind":"$kind","localizedPrice":"x","currencyCode":"EUR"}"""

    @Test
    fun theStoreStandsInUnpaid() {
        // No checkout is set here, so the purchase fails with an error that starts with "Purchase
        // failed [code:1", and the purchased and waiting lists both stay empty.
        BillingStandIn.products += gems
        manager.start()

        val purchase = JsonParser.parseString(answer { purchaseProduct(null, null, "shop", product("gems", "Consumable")) }).asJsonObject
        assertTrue(purchase["error"].asString.startsWith("Purchase failed [code:1"))
        assertEquals("""{"inAppProductIds":[],"subscriptions":[]}""", answer { getPurchasedProducts() })
        assertEquals("[]", answer { getNonConfirmedProducts() })
    }

    @Test
    fun withoutBillingEveryCallAnswersDisconnected() {
        // With disableBilling set, start leaves billing unconnected, and both the purchase and the
        // purchased-products query answer googleServiceDisconnected.
        ServiceLocator.localConfig.config = pellevan.saykit.SayKitConfig(disableBilling = true)
        manager.start()

        assertEquals("""{"error":"googleServiceDisconnected"}""", answer { purchaseProduct(null, null, null, product("gems", "Consumable")) })
        assertEquals("""{"error":"googleServiceDisconnected"}""", answer { getPurchasedProducts() })
    }

    @Test
    fun fetchProducts() {
        // Both products are in the store but only gems is requested, so the array holds exactly
        // one entry.
        BillingStandIn.products += listOf(gems, noAds)
        manager.start()

        val products = JsonParser.parseString(answer { fetchProducts("[${product("gems", "Consumable")}]") }).asJsonArray
        assertEquals(1, products.size())
        val gems = products[0].asJsonObject
        // The type echoes the productKind given in the request, and the name is the store's title
        // "Gems".
        assertEquals(listOf("gems", "Consumable", "Gems"), listOf("id", "type", "name").map { gems[it].asString })
        assertEquals(1.99f, gems["price"].asJsonObject["amount"].asFloat)
        assertEquals("€1.99", gems["price"].asJsonObject["localized"].asString)
    }

    @Test
    fun fetchBeforeBillingConnectsOrOfUnreadableJsonAnswersAnError() {
        BillingStandIn.products += gems
        // As at Done: billing connects after it.
        assertEquals("""{"error":"googleServiceDisconnected"}""", answer { fetchProducts("[${product("gems", "Consumable")}]") })
        // Billing starts only now, so each error below comes from parsing the input rather than
        // from the connection.
        manager.start()

        // Each malformed input answers invalidParam: JSON cut short at "[", a product that carries
        // only productId, and a purchase given an empty object.
        val invalid = """{"error":"invalidParam"}"""
        assertEquals(invalid, answer { fetchProducts("[") })
        assertEquals(invalid, answer { fetchProducts("""[{"productId":"gems"}]""") })
        assertEquals(invalid, answer { purchaseProduct(null, null, null, "{}") })
    }

    @Test
    fun paidPurchaseWaitsForTheGameToAcceptIt() {
        BillingStandIn.products += listOf(gems, noAds)
        // Counting checkouts gives each purchase its own order id and token: gems gets GPA.0000-1
        // and token-1, and no_ads gets GPA.0000-2 and token-2.
        var orders = 0
        // Only this test pays: its checkout buys the product.
        BillingStandIn.checkout = { context, details ->
            val order = ++orders
            Purchase(
                JSONObject()
                    .put("orderId", "GPA.0000-$order")
                    .put("packageName", context.packageName)
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-$order")
                    .put("acknowledged", false)
                    .toString(),
                "signature-$order",
            )
        }
        manager.start()

        val bought = JsonParser.parseString(answer { purchaseProduct(null, null, "shop", product("gems", "Consumable")) }).asJsonObject
        assertEquals(listOf("gems", "Consumable", "€1.99", "EUR"), listOf("productId", "productType", "localizedPrice", "currency").map { bought[it].asString })
        assertTrue(bought["transactionId"].asString.isNotEmpty())
        answer { purchaseProduct(null, null, "shop", product("no_ads", "NonConsumable")) }
        // Both products are already listed as purchased even though the game has accepted neither
        // of them.
        assertEquals("""{"inAppProductIds":["gems","no_ads"],"subscriptions":[]}""", answer { getPurchasedProducts() })

        // Until accepted, both wait; each is reported again on the next start of billing.
        val waiting = JsonParser.parseString(answer { getNonConfirmedProducts() }).asJsonArray
        assertEquals(listOf("gems", "no_ads"), waiting.map { it.asJsonObject["productId"].asString })
        // The callback counts reports; starting again with two purchases waiting makes it fire
        // once, not once for each purchase.
        var reported = 0
        manager.onNonConfirmedPurchaseReceived = { reported++ }
        manager.start()
        // The empty request only waits for a round trip through the handler and the main looper,
        // which gives the restart time to report.
        answer { }
        assertEquals(1, reported)

        // The consumable is used up, the other kept and acknowledged.
        answer { acceptProduct(product("gems", "Consumable")) }
        answer { acceptProduct(product("no_ads", "NonConsumable")) }
        // Reads the sk_iap_accepted events from every batch sent so far and keeps each extra1;
        // await polls until both have been sent.
        val accepted = { sentBatches().flatten().filter { it.text("event") == "sk_iap_accepted" }.map { it.text("extra1") } }
        await { accepted().size == 2 }
        assertEquals(listOf("gems", "no_ads"), accepted())
        assertEquals("[]", answer { getNonConfirmedProducts() })
        // Only no_ads is restored, because gems was consumed when it was accepted; the restore
        // event reports a reward of 1 and the same id list.
        assertEquals("""{"inAppProductIds":["no_ads"],"subscriptions":[]}""", answer { restoreProducts() })
        val restore = awaitEvent("sk_iap_restore")
        assertEquals("1", restore.text("reward"))
        assertEquals("""["no_ads"]""", restore.text("products_ids"))
    }

    @Test
    fun checkInAppProductTracksTheRevenueOfAVerifiedPurchase() {
        // The adjust attribution makes the verified revenue go to Adjust, which the log check
        // below reads; the attribution is set back to an empty string at the end.
        AttributionStore.selectedAttribution = "adjust"
        val purchase = """{"price":1.99,"currency":"EUR","transactionId":"GPA.1"}"""
        // Registers GPA.1 as a verified transaction on the test server.
        server.verifiedTransactions += "GPA.1"

        assertEquals("""{"success":1,"adjustIapToken":"iap123"}""", answer { checkInAppProduct(purchase) })
        // The input JSON is posted unchanged as the body of a request whose path starts with
        // iap/verify/.
        assertEquals(purchase, server.received.last { it.path.startsWith("iap/verify/") }.body)
        assertEquals(listOf("1", "Success"), awaitEvent("iap_sdk_check").let { listOf(it.text("int1"), it.text("extra1")) })
        assertEquals("""{"currency":"EUR","price":1.99}""", awaitEvent("iap_sdk_event").text("extra1"))
        // The regex allows extra digits after 1.99 in the logged revenue.
        assertTrue(ShadowLog.getLogsForTag("Adjust").any { it.msg.matches(Regex("trackEvent token=iap123 orderId=GPA.1 revenue=1.99[0-9]* EUR")) })
        AttributionStore.selectedAttribution = ""
    }

    @Test
    fun checkInAppProductAnswersEmptyForWhatIsNotVerified() {
        // A purchase with no transactionId answers an empty string, and the iap_sdk_check event
        // reports int1 of 0.
        assertEquals("", answer { checkInAppProduct("""{"price":1.99,"currency":"EUR"}""") })
        assertEquals(listOf("0", "Response isn't success"), awaitEvent("iap_sdk_check").let { listOf(it.text("int1"), it.text("extra1")) })
        // A null input and an unreadable "[" both answer an empty string, and each logs its own
        // error text.
        assertEquals("", answer { checkInAppProduct(null) })
        assertEquals("Input json is null or blank", awaitEvent("iap_sdk_error").text("extra1"))
        assertEquals("", answer { checkInAppProduct("[") })
        await { sentBatches().flatten().any { it.text("extra1") == "Failed to deserialize input json" } }
    }
}
